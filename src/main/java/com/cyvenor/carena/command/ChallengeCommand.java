/*
 * Thin command handlers resolve the sending player, and for a challenge also the player given in
 * the target argument. They pass these to the shared DuelManager and return its value unchanged as
 * the command result. init must supply the manager first. getPlayerOrException and
 * EntityArgument.getPlayer throw CommandSyntaxException when the sender is not a player or no
 * player matches, and Brigadier reports that to the sender.
 */
package com.cyvenor.carena.command;

import com.cyvenor.carena.duel.DuelManager;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public final class ChallengeCommand {

    private static DuelManager duelManager;

    private ChallengeCommand() {
    }

    public static void init(DuelManager manager) {
        duelManager = manager;
    }

    public static int challenge(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer challenger = ctx.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
        return duelManager.createChallenge(challenger, target);
    }

    public static int accept(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer acceptor = ctx.getSource().getPlayerOrException();
        return duelManager.acceptChallenge(acceptor);
    }

    public static int decline(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer decliner = ctx.getSource().getPlayerOrException();
        return duelManager.declineChallenge(decliner);
    }
}
