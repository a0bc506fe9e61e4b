/*
 * Static handlers for ban-list commands that view, add or remove entries through the
 * TournamentManager and report each outcome as a localized chat message. Each returns 1 on success
 * and 0 on failure, the usual Brigadier result.
 */
package com.cyvenor.carena.tournament.command;

import com.cyvenor.carena.i18n.CarenaLang;
import com.cyvenor.carena.tournament.TournamentManager;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;

public class BanListCommand {

    private BanListCommand() {}

    /**
     * Sends one message when the list is empty, otherwise a header followed by one line per entry;
     * it always returns 1.
     */
    public static int view(CommandContext<CommandSourceStack> ctx, TournamentManager tm) {
        List<String> bans = tm.getBanList();
        if (bans.isEmpty()) {
            ctx.getSource().sendSuccess(
                () -> CarenaLang.msg("carena.tournament.banlist_empty"), false);
        } else {
            ctx.getSource().sendSuccess(
                () -> CarenaLang.msg("carena.tournament.banlist_header"), false);
            for (String ban : bans) {
                ctx.getSource().sendSuccess(
                    () -> CarenaLang.msg("carena.tournament.banlist_entry", ban), false);
            }
        }
        return 1;
    }

    public static int add(CommandContext<CommandSourceStack> ctx, TournamentManager tm) {
        String pokemon = StringArgumentType.getString(ctx, "pokemon");
        // addBan returning false is reported as the entry already existing.
        boolean added = tm.addBan(pokemon);
        if (added) {
            // The true flag lets Minecraft broadcast the change to other operators; viewing passes
            // false.
            ctx.getSource().sendSuccess(
                () -> CarenaLang.msg("carena.tournament.ban_added", pokemon), true);
        } else {
            ctx.getSource().sendFailure(
                CarenaLang.msg("carena.tournament.ban_already_exists", pokemon));
        }
        return added ? 1 : 0;
    }

    public static int remove(CommandContext<CommandSourceStack> ctx, TournamentManager tm) {
        String pokemon = StringArgumentType.getString(ctx, "pokemon");
        // removeBan returning false is reported as the entry not being found.
        boolean removed = tm.removeBan(pokemon);
        if (removed) {
            ctx.getSource().sendSuccess(
                () -> CarenaLang.msg("carena.tournament.ban_removed", pokemon), true);
        } else {
            ctx.getSource().sendFailure(
                CarenaLang.msg("carena.tournament.ban_not_found", pokemon));
        }
        return removed ? 1 : 0;
    }
}
