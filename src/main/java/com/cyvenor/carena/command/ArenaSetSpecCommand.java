/*
 * Stores the calling player's block position as the spectator point of a named arena, then has the
 * manager save the arenas. The arena must exist, and the player must stand strictly outside its
 * horizontal radius. Either failure sends a red message and returns 0 without changing anything.
 */
package com.cyvenor.carena.command;

import com.cyvenor.carena.arena.ArenaData;
import com.cyvenor.carena.arena.ArenaManager;
import com.cyvenor.carena.i18n.CarenaLang;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Handles the /arena setspec subcommand:
 *   /arena setspec <arena>
 *
 * Sets the spectator teleport point to the player's current position.
 * The player MUST be OUTSIDE the arena radius to set it.
 */
public final class ArenaSetSpecCommand {

    private ArenaSetSpecCommand() {}

    public static int setSpec(CommandContext<CommandSourceStack> ctx, ArenaManager arenaManager) throws CommandSyntaxException {
        String arenaName = StringArgumentType.getString(ctx, "arena");
        ServerPlayer player = ctx.getSource().getPlayerOrException();

        ArenaData arena = arenaManager.getArena(arenaName);
        if (arena == null) {
            ctx.getSource().sendFailure(
                    CarenaLang.msg("carena.arena.not_found", arenaName).withStyle(ChatFormatting.RED));
            return 0;
        }

        // Validate: player must be OUTSIDE the arena radius
        BlockPos playerPos = player.blockPosition();
        BlockPos center = arena.getCenter();
        // Only X and Z are compared, so height is ignored and the check is against a vertical
        // cylinder around the center.
        double dx = playerPos.getX() - center.getX();
        double dz = playerPos.getZ() - center.getZ();
        double distSq = dx * dx + dz * dz;
        // Squared distances avoid a square root, and casting to double before multiplying keeps a
        // large radius from overflowing int. Example: radius 10 and offset (6, 8) gives 100 <=
        // 100, which counts as inside and is rejected; offset (7, 8) gives 113 and passes.
        double radiusSq = (double) arena.getRadius() * arena.getRadius();
        if (distSq <= radiusSq) {
            ctx.getSource().sendFailure(
                    CarenaLang.msg("carena.spec_set.outside_radius").withStyle(ChatFormatting.RED));
            return 0;
        }

        arena.setSpecPoint(playerPos);
        arenaManager.saveArenas();

        ctx.getSource().sendSuccess(() ->
                CarenaLang.msg("carena.spec_set.success", arenaName, playerPos.toString()), true);

        return 1;
    }
}
