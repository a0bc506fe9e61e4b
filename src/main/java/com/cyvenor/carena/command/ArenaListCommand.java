/*
 * Answers the arena list command by reading every arena from the manager and sending the caller a
 * gold header with the count, then one line per arena. Each line is built from the arena's name,
 * center, radius and spectator point, plus whether the manager reports it occupied. An empty list
 * gets a single yellow message instead. Every reply goes through sendSuccess with broadcast off,
 * so only the caller sees it, and the command returns 1 even when no arenas exist.
 */
package com.cyvenor.carena.command;

import com.cyvenor.carena.arena.ArenaData;
import com.cyvenor.carena.arena.ArenaManager;
import com.cyvenor.carena.i18n.CarenaLang;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Handles the /arena list subcommand:
 *   /arena list
 *
 * Lists all registered arenas with position, radius, spectator point, and status.
 */
public final class ArenaListCommand {

    private ArenaListCommand() {}

    public static int list(CommandContext<CommandSourceStack> ctx, ArenaManager arenaManager) {
        List<ArenaData> arenas = arenaManager.getAllArenas();

        if (arenas.isEmpty()) {
            ctx.getSource().sendSuccess(() ->
                    CarenaLang.msg("carena.arena.no_arenas").withStyle(ChatFormatting.YELLOW), false);
            return 1;
        }

        ctx.getSource().sendSuccess(() ->
                CarenaLang.msg("carena.arena.list_header", arenas.size()).withStyle(ChatFormatting.GOLD), false);

        for (ArenaData arena : arenas) {
            BlockPos center = arena.getCenter();
            // A missing spectator point shows the localized none text instead of coordinates;
            // otherwise it reads as bracketed coordinates, e.g. [10, 64, -3].
            String specStr = arena.getSpecPoint() != null
                    ? "[" + arena.getSpecPoint().getX() + ", " + arena.getSpecPoint().getY() + ", " + arena.getSpecPoint().getZ() + "]"
                    : CarenaLang.get("carena.arena.spec_none");
            String statusStr = arenaManager.isOccupied(arena.getName())
                    ? CarenaLang.get("carena.arena.status_active")
                    : CarenaLang.get("carena.arena.status_free");
            // Occupied arenas render red and free ones green, matching the status text chosen just
            // above.
            ChatFormatting statusColor = arenaManager.isOccupied(arena.getName())
                    ? ChatFormatting.RED : ChatFormatting.GREEN;

            // Each entry is a grey dash, the name in green, the localized entry text with center
            // coordinates, radius and spectator text in grey, then the colored status.
            ctx.getSource().sendSuccess(() ->
                    Component.literal("  - ").withStyle(ChatFormatting.GRAY)
                            .append(Component.literal(arena.getName()).withStyle(ChatFormatting.GREEN))
                            .append(Component.literal(CarenaLang.get("carena.arena.list_entry",
                                    center.getX(), center.getY(), center.getZ(), arena.getRadius(), specStr))
                                    .withStyle(ChatFormatting.GRAY))
                            .append(Component.literal(statusStr).withStyle(statusColor))
                , false);
        }

        return 1;
    }
}
