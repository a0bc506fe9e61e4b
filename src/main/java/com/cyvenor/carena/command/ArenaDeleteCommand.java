package com.cyvenor.carena.command;

import com.cyvenor.carena.arena.ArenaManager;
import com.cyvenor.carena.config.CarenaConfig;
import com.cyvenor.carena.discord.DiscordWebhookClient;
import com.cyvenor.carena.i18n.CarenaLang;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;

/**
 * Handles the /arena delete subcommand:
 *   /arena delete <name>
 *
 * Deletes an arena from the manager. The arena must not be occupied by an active duel.
 */
public final class ArenaDeleteCommand {

    private ArenaDeleteCommand() {}

    public static int delete(CommandContext<CommandSourceStack> ctx, ArenaManager arenaManager, DiscordWebhookClient wh) throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, "name");

        // Existence is checked before occupancy so a missing arena gets its own message.
        if (arenaManager.getArena(name) == null) {
            ctx.getSource().sendFailure(
                    CarenaLang.msg("carena.arena.not_found", name).withStyle(ChatFormatting.RED));
            return 0;
        }

        // An arena hosting a running duel cannot be deleted.
        if (arenaManager.isOccupied(name)) {
            ctx.getSource().sendFailure(
                    CarenaLang.msg("carena.arena.active_duel").withStyle(ChatFormatting.RED));
            return 0;
        }

        arenaManager.removeArena(name);
        // Passing true also broadcasts the deletion to other operators.
        ctx.getSource().sendSuccess(() -> CarenaLang.msg("carena.arena.deleted", name), true);

        // The webhook fires only when the webhook_url client exists and arena-change notifications
        // are enabled in config.
        if (wh != null && CarenaConfig.CONFIG.webhookArenaChange.get()) {
            String executor = ctx.getSource().getTextName();
            wh.sendEmbed(
                "Arena Deletada",
                "**" + name + "** removida por " + executor,
                15158332,
                "CobblemonArena — Admin"
            );
        }

        // Returns 1 on success and 0 on every rejected path.
        return 1;
    }
}
