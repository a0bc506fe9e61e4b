/*
 * Brigadier handlers that let a player start, check or remove the link between their Minecraft
 * account and a Discord user. All link state lives in the passed LinkManager, and every reply is
 * built with CarenaLang.msg and sent to the player as a system message. Each handler first
 * requires the command source to be a ServerPlayer. link only issues a code when the player is not
 * yet linked, while unlink needs an existing link and a JDA instance to revoke the role.
 */
package com.cyvenor.carena.link;

import com.cyvenor.carena.i18n.CarenaLang;
import com.cyvenor.carena.shadow.jda.api.JDA;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * Handlers for the account link subcommands.
 *
 * <p>Each handler takes a {@link CommandContext} and returns an {@code int}
 * (1 = success, 0 = failure/ignored).
 */
public final class LinkCommand {

    private LinkCommand() {}

    /**
     * Generates (or returns the existing) 6-digit code for the player.
     * Already-linked players get a "use unlink first" message instead
     * (no re-binding).
     */
    public static int link(
            CommandContext<CommandSourceStack> ctx,
            LinkManager linkManager
    ) {
        // Sources without a ServerPlayer entity, such as the server console, return 0 with no
        // reply, since there is no player to message.
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) return 0;

        // Block re-binding: player already has a Discord associated
        if (linkManager.isLinked(player.getUUID())) {
            // isLinked just confirmed the key, so this lookup yields the stored snowflake, which
            // is passed as a format argument to the translation.
            String linkedDiscordId = linkManager.getDiscordId(player.getUUID());
            player.sendSystemMessage(
                    CarenaLang.msg("carena.link.already_linked", linkedDiscordId)
                            .withStyle(ChatFormatting.YELLOW)
            );
            player.sendSystemMessage(
                    CarenaLang.msg("carena.link.use_unlink")
                            .withStyle(ChatFormatting.GRAY)
            );
            return 0;
        }

        // generateCode returns any non-expired pending code for this UUID, so running the command
        // again shows the same code instead of issuing a new one.
        String code = linkManager.generateCode(player.getUUID());

        player.sendSystemMessage(
                CarenaLang.msg("carena.link.code_generated")
                        .withStyle(ChatFormatting.GREEN)
        );
        // withStyle here adds formats to the prefix component, so GOLD replaces its green and the
        // appended text inherits the colour and bold.
        player.sendSystemMessage(
                CarenaLang.msg("carena.link.code_value", code)
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
        );
        player.sendSystemMessage(
                CarenaLang.msg("carena.link.instructions")
                        .withStyle(ChatFormatting.AQUA)
        );
        player.sendSystemMessage(
                CarenaLang.msg("carena.link.expires")
                        .withStyle(ChatFormatting.GRAY)
        );
        return 1;
    }

    /**
     * Removes the link and revokes the Discord role.
     */
    public static int unlink(
            CommandContext<CommandSourceStack> ctx,
            LinkManager linkManager,
            JDA jda
    ) {
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) return 0;

        if (!linkManager.isLinked(player.getUUID())) {
            player.sendSystemMessage(
                    CarenaLang.msg("carena.link.not_linked")
                            .withStyle(ChatFormatting.RED)
            );
            return 0;
        }

        // The link is removed and saved before the Discord role removal is queued, so the success
        // message is sent even if role removal later fails.
        linkManager.unlinkWithRole(player.getUUID(), jda);

        player.sendSystemMessage(
                CarenaLang.msg("carena.link.unlinked")
                        .withStyle(ChatFormatting.GREEN)
        );
        return 1;
    }

    /**
     * Shows the player's link state.
     */
    public static int status(
            CommandContext<CommandSourceStack> ctx,
            LinkManager linkManager
    ) {
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) return 0;

        if (linkManager.isLinked(player.getUUID())) {
            String linkedDiscordId = linkManager.getDiscordId(player.getUUID());
            player.sendSystemMessage(
                    CarenaLang.msg("carena.link.status_linked", linkedDiscordId)
                            .withStyle(ChatFormatting.GREEN)
            );
        } else {
            player.sendSystemMessage(
                    CarenaLang.msg("carena.link.status_not_linked")
                            .withStyle(ChatFormatting.YELLOW)
            );
        }
        // Both the linked and unlinked states count as success; only a non-player source returns
        // 0.
        return 1;
    }

}
