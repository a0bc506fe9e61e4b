/*
 * Brigadier command handlers let admins start, stop and inspect a boss raid and let players or
 * admins join it. Each handler turns a result from the shared static BossRaidManager into a
 * localized chat message. init must run before any handler, because every handler reads the static
 * manager without a null check. Raid Dens mode changes the flow: start refuses to run while it is
 * on, and join teleports the player to the boss location instead of calling the manager's join.
 * Handlers return 1 on success and 0 on failure, the usual Brigadier success count.
 */
package com.cyvenor.carena.command;

import com.cyvenor.carena.bossraid.BossRaidManager;
import com.cyvenor.carena.i18n.CarenaLang;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Comandos do Boss Raid: start, stop, status, join e join de administrador.
 */
public final class BossRaidCommand {

    /**
     * Shared by every handler. It is set through init, and no handler assigns it.
     */
    private static BossRaidManager bossRaidManager;

    private BossRaidCommand() {}

    public static void init(BossRaidManager manager) {
        bossRaidManager = manager;
    }

    /** Inicia um raid com os argumentos "pokemon" e "level". */
    public static int start(CommandContext<CommandSourceStack> ctx) {
        String pokemon = StringArgumentType.getString(ctx, "pokemon");
        int level = IntegerArgumentType.getInteger(ctx, "level");

        // Checked before startRaid so a manual raid cannot be started while Raid Dens mode is on;
        // in that case the manager is never asked to start anything.
        if (bossRaidManager.isRaidDensMode()) {
            ctx.getSource().sendFailure(
                    CarenaLang.msg("carena.bossraid.admin.raiddens_active").withStyle(ChatFormatting.RED));
            return 0;
        }

        BossRaidManager.StartResult result = bossRaidManager.startRaid(pokemon, level);
        // Each StartResult maps to one message. Only SUCCESS goes through sendSuccess, whose true
        // flag also relays the feedback to other operators; the failure messages go to the sender
        // alone.
        switch (result) {
            case SUCCESS -> ctx.getSource().sendSuccess(
                    () -> CarenaLang.msg("carena.bossraid.admin.started", pokemon, level)
                            .withStyle(ChatFormatting.GREEN), true);
            case ALREADY_ACTIVE -> ctx.getSource().sendFailure(
                    CarenaLang.msg("carena.bossraid.admin.already_active").withStyle(ChatFormatting.RED));
            case INVALID_POKEMON -> ctx.getSource().sendFailure(
                    CarenaLang.msg("carena.bossraid.admin.invalid_pokemon", pokemon).withStyle(ChatFormatting.RED));
            case SPAWN_FAILED -> ctx.getSource().sendFailure(
                    CarenaLang.msg("carena.bossraid.admin.spawn_failed").withStyle(ChatFormatting.RED));
        }
        // Every result except SUCCESS, ALREADY_ACTIVE included, yields 0, so callers such as
        // /execute see a failure.
        return result == BossRaidManager.StartResult.SUCCESS ? 1 : 0;
    }

    /** Encerra o raid ativo. */
    public static int stop(CommandContext<CommandSourceStack> ctx) {
        // Guard so endRaid is only reached with an active raid; status uses the same not_active
        // text.
        if (!bossRaidManager.isActive()) {
            ctx.getSource().sendFailure(
                    CarenaLang.msg("carena.bossraid.admin.not_active").withStyle(ChatFormatting.RED));
            return 0;
        }
        // A manual stop passes false to endRaid, then broadcasts the stopped message to operators
        // through the true flag.
        bossRaidManager.endRaid(false);
        ctx.getSource().sendSuccess(
                () -> CarenaLang.msg("carena.bossraid.admin.stopped").withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

    /** Mostra o estado do raid ativo. */
    public static int status(CommandContext<CommandSourceStack> ctx) {
        if (!bossRaidManager.isActive()) {
            ctx.getSource().sendFailure(
                    CarenaLang.msg("carena.bossraid.admin.not_active").withStyle(ChatFormatting.RED));
            return 0;
        }

        BlockPos loc = bossRaidManager.getBossLocation();
        // The arguments must stay in this order for the status text: species, level, current HP,
        // max HP, x, y, z, then queue size. The false flag keeps the report to the sender only.
        ctx.getSource().sendSuccess(() -> CarenaLang.msg(
                "carena.bossraid.admin.status",
                bossRaidManager.getBossSpeciesName(),
                bossRaidManager.getBossLevel(),
                bossRaidManager.getBossCurrentHp(),
                bossRaidManager.getBossMaxHp(),
                loc.getX(), loc.getY(), loc.getZ(),
                bossRaidManager.getQueueSize()
        ).withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    // -------------------------------------------------------------------------
    // Comandos de jogador
    // -------------------------------------------------------------------------

    /** Jogador entra no raid ativo. */
    public static int join(CommandContext<CommandSourceStack> ctx) {
        // A console or other non-player source gets 0 with no message, unlike the duel commands,
        // which throw through getPlayerOrException.
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) return 0;

        if (!bossRaidManager.isActive()) {
            ctx.getSource().sendFailure(
                    CarenaLang.msg("carena.bossraid.no_raid").withStyle(ChatFormatting.RED));
            return 0;
        }

        // Raid Dens: teletransportar para o overworld sem colocar na fila
        if (bossRaidManager.isRaidDensMode()) {
            BlockPos loc = bossRaidManager.getBossLocation();
            // A null location falls through to the no_raid message below, even though isActive was
            // true.
            if (loc != null) {
                // The target is always the overworld, whatever dimension the player is currently
                // in.
                ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
                // If the overworld level is not found the teleport is skipped, yet the success
                // message is still sent and 1 returned.
                if (overworld != null) {
                    // Centres the player on the block and one block above it: a location of (10,
                    // 64, -3) gives (10.5, 65, -2.5), keeping the player's current facing.
                    player.teleportTo(overworld, loc.getX() + 0.5, loc.getY() + 1, loc.getZ() + 0.5,
                            player.getYRot(), player.getXRot());
                }
                ctx.getSource().sendSuccess(() -> CarenaLang.msg(
                        "carena.bossraid.joined_raiddens",
                        bossRaidManager.getBossSpeciesName(),
                        loc.getX(), loc.getY(), loc.getZ()
                ).withStyle(ChatFormatting.GREEN), false);
                return 1;
            }
            // fallback
            ctx.getSource().sendFailure(
                    CarenaLang.msg("carena.bossraid.no_raid").withStyle(ChatFormatting.RED));
            return 0;
        }

        // Outside Raid Dens mode the manager decides; ALREADY_IN_QUEUE rejects a player who has
        // already joined.
        BossRaidManager.JoinResult result = bossRaidManager.joinRaid(player);
        switch (result) {
            case JOINED -> {
                BlockPos loc = bossRaidManager.getBossLocation();
                // HP and location are read after joinRaid returns, so the message shows the boss
                // state at the moment of joining.
                ctx.getSource().sendSuccess(() -> CarenaLang.msg(
                        "carena.bossraid.joined",
                        bossRaidManager.getBossSpeciesName(),
                        bossRaidManager.getBossCurrentHp(),
                        bossRaidManager.getBossMaxHp(),
                        loc.getX(), loc.getY(), loc.getZ()
                ).withStyle(ChatFormatting.GREEN), false);
            }
            case NO_RAID -> ctx.getSource().sendFailure(
                    CarenaLang.msg("carena.bossraid.no_raid").withStyle(ChatFormatting.RED));
            case ALREADY_IN_QUEUE -> ctx.getSource().sendFailure(
                    CarenaLang.msg("carena.bossraid.already_in_queue").withStyle(ChatFormatting.RED));
        }
        // Only JOINED counts as success; NO_RAID can still arrive here if the raid ended between
        // the isActive check and joinRaid.
        return result == BossRaidManager.JoinResult.JOINED ? 1 : 0;
    }

    // -------------------------------------------------------------------------
    // Admin
    // -------------------------------------------------------------------------

    /** Admin entra no raid ativo. */
    public static int adminJoin(CommandContext<CommandSourceStack> ctx) {
        // Skips the isActive check; a missing raid is reported only through adminJoinRaid
        // returning NO_RAID.
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) return 0;
        // Raid Dens mode has no boss NPC to queue for: the admin is taken to the den as in join.
        if (bossRaidManager.isRaidDensMode()) return join(ctx);

        // adminJoinRaid replaces joinRaid here. Its NO_RAID is shown with the admin not_active
        // text rather than the player no_raid text.
        BossRaidManager.JoinResult result = bossRaidManager.adminJoinRaid(player);
        switch (result) {
            case JOINED -> {
                BlockPos loc = bossRaidManager.getBossLocation();
                // Admin joins are broadcast to operators with the true flag and shown in yellow,
                // unlike the private green message of a player join.
                ctx.getSource().sendSuccess(() -> CarenaLang.msg(
                        "carena.bossraid.admin.joined",
                        bossRaidManager.getBossSpeciesName(),
                        bossRaidManager.getBossCurrentHp(),
                        bossRaidManager.getBossMaxHp(),
                        loc.getX(), loc.getY(), loc.getZ()
                ).withStyle(ChatFormatting.YELLOW), true);
            }
            case NO_RAID -> ctx.getSource().sendFailure(
                    CarenaLang.msg("carena.bossraid.admin.not_active").withStyle(ChatFormatting.RED));
            case ALREADY_IN_QUEUE -> ctx.getSource().sendFailure(
                    CarenaLang.msg("carena.bossraid.already_in_queue").withStyle(ChatFormatting.RED));
        }
        return result == BossRaidManager.JoinResult.JOINED ? 1 : 0;
    }
}
