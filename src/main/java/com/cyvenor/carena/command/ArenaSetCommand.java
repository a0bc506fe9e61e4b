/*
 * Creates an arena named by the caller, centered on the calling player's block position in that
 * player's dimension, with the radius taken from config. A name already known to the manager is
 * refused with return 0, and nothing is added. After adding, the success message is broadcast to
 * operators. If a webhook client exists and arena-change notifications are enabled, an embed also
 * announces the creator, position and radius.
 */
package com.cyvenor.carena.command;

import com.cyvenor.carena.arena.ArenaData;
import com.cyvenor.carena.arena.ArenaManager;
import com.cyvenor.carena.config.CarenaConfig;
import com.cyvenor.carena.discord.DiscordWebhookClient;
import com.cyvenor.carena.i18n.CarenaLang;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * Handles the /arena set subcommand:
 *   /arena set <name>
 *
 * Creates an arena at the player's current position with the default radius from config.
 */
public final class ArenaSetCommand {

    private ArenaSetCommand() {}

    public static int set(CommandContext<CommandSourceStack> ctx, ArenaManager arenaManager, DiscordWebhookClient wh) throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, "name");
        // getPlayerOrException throws a CommandSyntaxException when the source is not a player,
        // e.g. the server console, so only players can create arenas.
        ServerPlayer player = ctx.getSource().getPlayerOrException();

        if (arenaManager.getArena(name) != null) {
            ctx.getSource().sendFailure(
                    CarenaLang.msg("carena.arena.already_exists", name).withStyle(ChatFormatting.RED));
            return 0;
        }

        // The radius is read from config at the moment of creation and handed to the new arena as
        // a plain int.
        int radius = CarenaConfig.CONFIG.defaultRadius.get();
        ArenaData arena = new ArenaData(name, player.blockPosition(), radius, player.level().dimension());
        arenaManager.addArena(arena);

        ctx.getSource().sendSuccess(() ->
                CarenaLang.msg("carena.arena.created", name, player.blockPosition().toString(), radius), true);

        if (wh != null && CarenaConfig.CONFIG.webhookArenaChange.get()) {
            wh.sendEmbed(
                "Arena Criada",
                "**" + name + "** criada por " + player.getName().getString()
                    + "\nLocal: " + player.blockPosition() + "\nRaio: " + radius + " blocos",
                3066993,
                "CobblemonArena — Admin"
            );
        }

        return 1;
    }
}
