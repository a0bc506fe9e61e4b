package com.cyvenor.carena.command;

import com.cyvenor.carena.arena.ArenaData;
import com.cyvenor.carena.arena.ArenaManager;
import com.cyvenor.carena.duel.DuelManager;
import com.cyvenor.carena.i18n.CarenaLang;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Handles the /arena spec subcommand:
 *   /arena spec [arena]
 *
 * If an arena name is provided, teleports the player to that arena's spectator point.
 * If no arena name is provided, auto-detects among active duels.
 * Multiple active duels -> shows clickable selection message.
 * Stores spectator origin for restoration when the player stops spectating.
 */
public final class ArenaSpecCommand {

    private ArenaSpecCommand() {}

    public static int spec(CommandContext<CommandSourceStack> ctx, ArenaManager arenaManager, DuelManager duelManager, @Nullable String arenaName) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();

        // Check if player is busy (busy check takes priority over specific arena validation)
        if (duelManager.isPlayerBusy(player.getUUID())) {
            player.sendSystemMessage(CarenaLang.msg("carena.spec.busy").withStyle(ChatFormatting.RED));
            return 0;
        }

        String resolvedName;
        if (arenaName != null) {
            // Arena specified — validate it exists and has an active duel
            ArenaData arena = arenaManager.getArena(arenaName);
            if (arena == null) {
                player.sendSystemMessage(
                        CarenaLang.msg("carena.arena.not_found", arenaName).withStyle(ChatFormatting.RED));
                return 0;
            }
            // A named arena must both exist and currently host a duel.
            if (!arenaManager.isOccupied(arenaName)) {
                player.sendSystemMessage(
                        CarenaLang.msg("carena.spec.no_active_duel", arenaName).withStyle(ChatFormatting.RED));
                return 0;
            }
            resolvedName = arenaName;
        } else {
            // No arena specified — auto-detect
            List<String> occupied = arenaManager.getOccupiedArenaNames();
            if (occupied.isEmpty()) {
                player.sendSystemMessage(CarenaLang.msg("carena.spec.no_active_duels").withStyle(ChatFormatting.YELLOW));
                return 0;
            }

            // The empty case has already returned, so this branch means two or more duels.
            if (occupied.size() != 1) {
                // Multiple active duels — show clickable selection
                player.sendSystemMessage(CarenaLang.msg("carena.spec.active_duels_header").withStyle(ChatFormatting.GOLD));
                for (String name : occupied) {
                    MutableComponent entry = Component.literal("  > " + name)
                            .withStyle(style -> style
                                    .withColor(ChatFormatting.GREEN)
                                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/arena spec " + name))
                                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(CarenaLang.get("carena.spec.click_to_watch")))));
                    // Each entry runs /arena spec <name>, which re-enters this method through the
                    // named-arena path.
                    player.sendSystemMessage(entry);
                }
                // Returns 0 because nothing was teleported; the player must pick an arena.
                return 0;
            }

            // Exactly one active duel, so it is chosen automatically.
            resolvedName = occupied.get(0);
        }

        // The arena is fetched again because the auto-detect path only has a name.
        ArenaData arena = arenaManager.getArena(resolvedName);
        if (arena == null) {
            player.sendSystemMessage(
                    CarenaLang.msg("carena.arena.not_found", resolvedName).withStyle(ChatFormatting.RED));
            return 0;
        }

        // Without a spectator point there is nowhere to send the player, so nothing is recorded.
        if (arena.getSpecPoint() == null) {
            player.sendSystemMessage(
                    CarenaLang.msg("carena.spec.no_spec_point", resolvedName).withStyle(ChatFormatting.RED));
            return 0;
        }

        // Save spectator origin BEFORE teleporting
        duelManager.saveSpectatorOrigin(player.getUUID(), player.blockPosition(), player.level().dimension());

        // Add to spectators map before teleporting
        arenaManager.addSpectator(resolvedName, player.getUUID());

        // Teleport player to spectator point
        BlockPos specPoint = arena.getSpecPoint();

        // Get the level of the arena's dimension
        ServerLevel level = ctx.getSource().getServer().getLevel(arena.getDimension());
        // At this point the origin and spectator entry have already been stored, so they are dropped again.
        if (level == null) {
            duelManager.clearSpectatorOrigin(player.getUUID());
            arenaManager.removeSpectator(player.getUUID());
            player.sendSystemMessage(
                    CarenaLang.msg("carena.spec.dimension_not_found").withStyle(ChatFormatting.RED));
            return 0;
        }

        // Teleport to the block center, one block above the spectator point
        player.teleportTo(level, specPoint.getX() + 0.5, specPoint.getY() + 1, specPoint.getZ() + 0.5, Set.of(), player.getYRot(), player.getXRot());

        player.sendSystemMessage(
                CarenaLang.msg("carena.spec.watching", resolvedName));

        return 1;
    }
}
