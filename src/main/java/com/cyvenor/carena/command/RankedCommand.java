/*
 * Puts the sending player into DuelManager's ranked queue and returns the manager's value as the
 * command result. init must run first, and a console sender makes getPlayerOrException throw.
 */
package com.cyvenor.carena.command;

import com.cyvenor.carena.duel.DuelManager;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class RankedCommand {

    private static DuelManager duelManager;

    private RankedCommand() {
    }

    public static void init(DuelManager manager) {
        duelManager = manager;
    }

    public static int join(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        return duelManager.joinRankedQueue(player);
    }
}
