/*
 * Removes the sending player from whichever duel queue DuelManager holds them in and returns the
 * manager's result. init must run first, and a non-player sender makes getPlayerOrException throw.
 */
package com.cyvenor.carena.command;

import com.cyvenor.carena.duel.DuelManager;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class LeaveCommand {

    private static DuelManager duelManager;

    private LeaveCommand() {
    }

    public static void init(DuelManager manager) {
        duelManager = manager;
    }

    public static int leave(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        return duelManager.leaveAnyQueue(player);
    }
}
