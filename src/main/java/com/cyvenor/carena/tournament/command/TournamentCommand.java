/*
 * Static handlers that report the tournament status, start the polls on demand, or cancel the
 * running tournament, each delegating to TournamentManager and replying with localized messages.
 * Handlers return 1 on success and 0 otherwise.
 */
package com.cyvenor.carena.tournament.command;

import com.cyvenor.carena.i18n.CarenaLang;
import com.cyvenor.carena.tournament.TournamentManager;
import com.cyvenor.carena.tournament.TournamentRecord;
import com.cyvenor.carena.tournament.TournamentState;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;

public class TournamentCommand {

    private TournamentCommand() {}

    public static int status(CommandContext<CommandSourceStack> ctx, TournamentManager tm) {
        TournamentRecord record = tm.getRecord();
        // A missing record reuses the no-active-tournament message.
        if (record == null) {
            ctx.getSource().sendFailure(CarenaLang.msg("carena.tournament.cancel_no_active"));
            return 0;
        }
        // Exhaustive switch: the poll, suggestion-thread and ban-poll states share one status
        // message.
        String key = switch (record.getStatus()) {
            case IDLE -> "carena.tournament.status_idle";
            case POLLS_OPEN, SUGGESTION_THREAD_OPEN, BAN_POLL_OPEN -> "carena.tournament.status_polls_open";
            case AWAITING_ADMIN -> "carena.tournament.status_awaiting_admin";
            case ANNOUNCED -> "carena.tournament.status_announced";
        };
        // Only the announced status fills in the scheduled date and time as message arguments.
        if (record.getStatus() == TournamentState.ANNOUNCED) {
            ctx.getSource().sendSuccess(
                () -> CarenaLang.msg(key, record.getScheduledDate(), record.getScheduledTime()), false);
        } else {
            ctx.getSource().sendSuccess(() -> CarenaLang.msg(key), false);
        }
        return 1;
    }

    public static int force(CommandContext<CommandSourceStack> ctx, TournamentManager tm) {
        if (tm.getRecord() == null) {
            ctx.getSource().sendFailure(CarenaLang.msg("carena.tournament.cancel_no_active"));
            return 0;
        }
        // Polls can be forced only from IDLE, so a cycle already in progress is never restarted.
        if (tm.getRecord().getStatus() != TournamentState.IDLE) {
            ctx.getSource().sendFailure(CarenaLang.msg("carena.tournament.force_not_idle"));
            return 0;
        }
        // Starts the poll phase through the manager right away; the success message is sent after
        // it returns.
        tm.runSaturdayPolls();
        ctx.getSource().sendSuccess(
            () -> CarenaLang.msg("carena.tournament.force_sent"), true);
        return 1;
    }

    public static int cancel(CommandContext<CommandSourceStack> ctx, TournamentManager tm) {
        // Success depends only on what cancelTournament reports; false maps to the no-active
        // message.
        boolean cancelled = tm.cancelTournament();
        if (cancelled) {
            ctx.getSource().sendSuccess(
                () -> CarenaLang.msg("carena.tournament.cancelled"), true);
        } else {
            ctx.getSource().sendFailure(CarenaLang.msg("carena.tournament.cancel_no_active"));
        }
        return cancelled ? 1 : 0;
    }
}
