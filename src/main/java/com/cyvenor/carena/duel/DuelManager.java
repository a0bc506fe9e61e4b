/*
 * Coordinates one-on-one Cobblemon duels, from pairing through arena allocation, teleport, battle
 * start and timeout, to recording the result and sending players back. Players are paired by a
 * challenge, the normal queue, the ranked queue with an accept window, or a tournament, and every
 * pairing ends in startDuel, which either takes an arena or parks the session in a FIFO list.
 * Duels end through finalizeDuel, rollbackDuel or cleanupSession, and both finalizeDuel and
 * rollbackDuel pass the freed arena to the next waiting session. The busyPlayers set is shared by
 * all these flows and is the check that stops a player joining a second one. onServerTick drives
 * timers, expiry, boss bars, matchmaking and boundary checks, and does nothing until init has
 * supplied the server.
 */
package com.cyvenor.carena.duel;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.battles.BattleBuilder;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cyvenor.carena.Permissions;
import com.cyvenor.carena.arena.ArenaData;
import com.cyvenor.carena.arena.ArenaManager;
import com.cyvenor.carena.config.CarenaConfig;
import com.cyvenor.carena.discord.DiscordWebhookClient;
import com.cyvenor.carena.i18n.CarenaLang;
import com.cyvenor.carena.ranking.Division;
import com.cyvenor.carena.ranking.DivisionManager;
import com.cyvenor.carena.ranking.EloResult;
import com.cyvenor.carena.ranking.PlayerRecord;
import com.cyvenor.carena.ranking.RankingManager;
import com.cyvenor.carena.web.ReplayCollector;
import com.cyvenor.carena.web.ReplayPayload;
import com.cyvenor.carena.web.WebApiClient;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DuelManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("CArena");

    /**
     * Keyed by the challenged player's UUID, so a target can hold at most one pending challenge;
     * the challenger is the session's player1.
     */
    private final Map<UUID, DuelSession> pendingChallenges = new HashMap<>();
    /**
     * Each running duel is stored twice, once under each player's UUID, so either side can look it
     * up; code that walks values() must deduplicate, as onServerTick does with a LinkedHashSet.
     */
    private final Map<UUID, DuelSession> activeDuels = new HashMap<>();
    /**
     * Holds players who are queued, have an outgoing challenge, have accepted one, sit in a ranked
     * accept window, wait for an arena or are in a duel; the join, challenge and accept methods
     * refuse anyone listed here.
     */
    private final Set<UUID> busyPlayers = new HashSet<>();

    private final MatchmakingQueue normalQueue = new MatchmakingQueue();
    private final MatchmakingQueue rankedQueue = new MatchmakingQueue();
    /**
     * A player has at most one bar, because createQueueBossBar removes any existing bar before
     * adding a new one.
     */
    private final Map<UUID, ServerBossEvent> queueBossBars = new HashMap<>();
    /**
     * Ticks left before a green match-found bar is taken down; signalMatchFound sets 60 and
     * onServerTick subtracts one per tick, about three seconds at the standard 20 ticks per
     * second.
     */
    private final Map<UUID, Integer> matchFoundBarCountdown = new HashMap<>();
    /**
     * Drives the once-per-second boss bar refresh (every 20 ticks) and the web retry (every 600
     * ticks).
     */
    private int tickCounter = 0;
    /**
     * Separate counter used only to run checkBoundaries every 10 ticks.
     */
    private int boundaryTickCounter = 0;
    /**
     * Used as a FIFO: processWaitingForArena always takes index 0, so the oldest waiting session
     * gets the next free arena.
     */
    private final List<DuelSession> waitingForArena = new ArrayList<>();
    /**
     * Keyed by the tournament session's player1; finalizeDuel also tries player2 when looking the
     * callback up.
     */
    private final Map<UUID, BiConsumer<UUID, UUID>> tournamentCallbacks = new HashMap<>();

    /**
     * Declared volatile, so a write from another thread is seen by the tick loop and the join
     * methods without locking.
     */
    private volatile boolean tournamentLock = false;

    /**
     * One ranked pairing that waits for both players to accept; the same instance is stored in
     * pendingMatches under each player's UUID.
     */
    private static final class PendingMatch {
        final DuelSession session;
        final UUID player1;
        final UUID player2;
        boolean p1Accepted = false;
        boolean p2Accepted = false;
        /**
         * 400 ticks is 20 seconds at the standard 20 ticks per second; onServerTick counts it down
         * once per tick.
         */
        int ticksRemaining = 400;

        PendingMatch(DuelSession session) {
            this.session = session;
            this.player1 = session.getPlayer1();
            this.player2 = session.getPlayer2();
        }

        boolean bothAccepted() { return p1Accepted && p2Accepted; }

        /** Returns true if expired. */
        boolean tick() {
            ticksRemaining--;
            return ticksRemaining <= 0;
        }
    }

    /**
     * Two keys per PendingMatch, one for each player; cleanupPendingMatch removes both, which is
     * what ends the accept window.
     */
    private final Map<UUID, PendingMatch> pendingMatches = new HashMap<>();

    /**
     * Called after both players accept a ranked match. Only the proceed callback starts the duel,
     * and until it runs both players remain in busyPlayers.
     */
    @FunctionalInterface
    public interface PreMatchHook {
        void prepare(DuelSession session, Runnable proceed);
    }

    /**
     * The default runs proceed at once, so the duel starts inside the second player's accept call.
     */
    private PreMatchHook preMatchHook = (session, proceed) -> proceed.run();

    public void setPreMatchHook(PreMatchHook hook) {
        this.preMatchHook = hook;
    }

    /**
     * Where a spectator stood before entering an arena; finalizeDuel uses it to send them back
     * when the duel there ends.
     */
    private static final class SpectatorOrigin {
        final BlockPos pos;
        final ResourceKey<Level> dimension;

        SpectatorOrigin(BlockPos pos, ResourceKey<Level> dimension) {
            this.pos = pos;
            this.dimension = dimension;
        }
    }

    /**
     * Entries come from saveSpectatorOrigin and are removed when finalizeDuel returns the
     * spectator or when that player logs out.
     */
    private final Map<UUID, SpectatorOrigin> spectatorOrigins = new HashMap<>();

    private ArenaManager arenaManager;
    private RankingManager rankingManager;
    private MinecraftServer server;
    private DiscordWebhookClient webhookClient;
    private WebApiClient webApiClient;

    /**
     * Must run before events arrive: onServerTick and onPlayerLogout return early while server is
     * null, but the command-facing methods use server and arenaManager without a check.
     */
    public void init(MinecraftServer server, ArenaManager arenaManager, RankingManager rankingManager) {
        this.server = server;
        this.arenaManager = arenaManager;
        this.rankingManager = rankingManager;
        LOGGER.info("[CArena] DuelManager initialized");
    }

    /**
     * Optional: every use of webhookClient is guarded by a null check, so leaving it unset turns
     * off Discord notices.
     */
    public void setWebhookClient(DiscordWebhookClient client) {
        this.webhookClient = client;
    }

    /**
     * Optional: with no web client, forceSyncRanking returns -1 and ranked results are not
     * uploaded.
     */
    public void setWebApiClient(WebApiClient client) {
        this.webApiClient = client;
    }

    /**
     * Força o envio de todas as estatísticas atuais para a API web.
     * Envia um único payload com timestamp atual.
     * 
     * @return quantidade de jogadores sincronizados
     */
    public int forceSyncRanking() {
        // Returns -1 when no web client is set, which keeps "not configured" apart from 0, meaning
        // there are no records.
        if (webApiClient == null) return -1;

        List<ReplayPayload.PlayerSnapshot> snapshot = new ArrayList<>();
        // One snapshot per stored record; the division name is worked out from the current ELO
        // each time.
        rankingManager.getAllRecords().forEach((uuid, record) -> {
            String pName = getPlayerName(uuid);
            snapshot.add(new ReplayPayload.PlayerSnapshot(
                uuid.toString(),
                pName,
                record.getElo(),
                record.getWins(),
                record.getLosses(),
                DivisionManager.getDivision(record.getElo()).name(),
                record.isPlacementComplete()
            ));
        });

        if (snapshot.isEmpty()) return 0;

        // Reuses the replay payload shape: the id is "sync-" plus the current milliseconds, the
        // start time is in epoch seconds, players and ELO fields are empty or zero, the replay log
        // is empty and only the snapshot carries data.
        ReplayPayload payload = new ReplayPayload(
            "sync-" + System.currentTimeMillis(), null, "SYNC", "FORCE_SYNC", 
            System.currentTimeMillis() / 1000L, 0L, 
            null, null, null, null, 
            0, 0, 0, 0, 0, 0, 
            "UNRANKED", "UNRANKED", 
            Collections.emptyList(), 
            snapshot
        );
        
        webApiClient.enqueueAndSend(payload);
        return snapshot.size();
    }

    /**
     * Linear scan over activeDuels; each session is reachable twice, but the first match is
     * returned.
     */
    public DuelSession getSessionByBattleId(UUID battleId) {
        if (battleId == null) return null;
        for (DuelSession session : activeDuels.values()) {
            if (battleId.equals(session.getBattleId())) {
                return session;
            }
        }
        return null;
    }

    public boolean isTournamentLocked() {
        return tournamentLock;
    }

    /**
     * Turning the lock on also empties both queues and tells queued players why; turning it off
     * only clears the flag.
     */
    public void setTournamentLock(boolean locked) {
        this.tournamentLock = locked;
        if (locked) {
            cancelAllQueues();
        }
    }

    /**
     * Changes only the flag, so players already in a queue stay there.
     */
    public void setTournamentLockSilent(boolean locked) {
        this.tournamentLock = locked;
    }

    private void cancelAllQueues() {
        // Entries are copied before the queues are cleared so their players can still be freed and
        // notified afterwards.
        List<QueueEntry> allEntries = new ArrayList<>();
        allEntries.addAll(normalQueue.getAll());
        allEntries.addAll(rankedQueue.getAll());

        normalQueue.clear();
        rankedQueue.clear();

        for (QueueEntry e : allEntries) {
            busyPlayers.remove(e.playerUuid);
            removeBossBar(e.playerUuid);
            ServerPlayer sp = server.getPlayerList().getPlayer(e.playerUuid);
            if (sp != null) {
                sp.sendSystemMessage(CarenaLang.msg("carena.tournament.queue_locked")
                        .withStyle(ChatFormatting.RED));
            }
        }
    }

    /**
     * Inicia um duelo de torneio com callback opcional.
     * O callback recebe (winnerUuid, loserUuid) apos o resultado final.
     */
    public void startTournamentDuel(UUID player1, UUID player2,
            BiConsumer<UUID, UUID> onComplete) {
        // Tournament duels skip the lock, busy and queue checks that the other entry points make;
        // the players are marked busy here directly.
        DuelSession session = new DuelSession(player1, player2, DuelType.TOURNAMENT);

        busyPlayers.add(player1);
        busyPlayers.add(player2);

        // Registra callback — sera invocado no finalizeDuel
        if (onComplete != null) {
            // With a null callback, finalizeDuel finds nothing to call for this duel and only
            // records and broadcasts it.
            tournamentCallbacks.put(player1, onComplete);
        }

        startDuel(session);
    }

    /**
     * Returns 1 on success and 0 on refusal; refusals are reported to the challenger only.
     */
    public int createChallenge(ServerPlayer challenger, ServerPlayer target) {
        UUID challengerUuid = challenger.getUUID();
        UUID targetUuid = target.getUUID();

        // The checks run in this order and the first failure decides the message: challenging
        // oneself, the challenger being busy, the target being busy, then a challenge already
        // pending on the target.
        if (challengerUuid.equals(targetUuid)) {
            challenger.sendSystemMessage(CarenaLang.msg("carena.challenge.self").withStyle(ChatFormatting.RED));
            return 0;
        }
        if (busyPlayers.contains(challengerUuid)) {
            challenger.sendSystemMessage(CarenaLang.msg("carena.challenge.busy").withStyle(ChatFormatting.RED));
            return 0;
        }
        if (busyPlayers.contains(targetUuid)) {
            challenger.sendSystemMessage(CarenaLang.msg("carena.challenge.target_busy", target.getName().getString()).withStyle(ChatFormatting.RED));
            return 0;
        }
        if (pendingChallenges.containsKey(targetUuid)) {
            challenger.sendSystemMessage(CarenaLang.msg("carena.challenge.target_pending", target.getName().getString()).withStyle(ChatFormatting.RED));
            return 0;
        }

        DuelSession session = new DuelSession(challengerUuid, targetUuid, DuelType.CHALLENGE);
        // Only the challenger is marked busy; the target stays free until they accept, and
        // acceptChallenge refuses them if they have become busy in the meantime.
        pendingChallenges.put(targetUuid, session);
        busyPlayers.add(challengerUuid);

        challenger.sendSystemMessage(CarenaLang.msg("carena.challenge.sent", target.getName().getString()));
        sendChallengeNotification(target, challenger.getName().getString());

        LOGGER.info("[CArena] Challenge created: {} -> {}", challenger.getName().getString(), target.getName().getString());
        return 1;
    }

    public int acceptChallenge(ServerPlayer acceptor) {
        UUID acceptorUuid = acceptor.getUUID();
        DuelSession session = pendingChallenges.get(acceptorUuid);

        if (session == null) {
            acceptor.sendSystemMessage(CarenaLang.msg("carena.challenge.none_pending").withStyle(ChatFormatting.RED));
            return 0;
        }

        // The challenger is the session's player1 and must still be online to accept.
        ServerPlayer challenger = server.getPlayerList().getPlayer(session.getPlayer1());
        if (challenger == null) {
            // A challenge whose challenger has left is dropped and the challenger's busy flag
            // cleared, so the target is not left holding it.
            pendingChallenges.remove(acceptorUuid);
            busyPlayers.remove(session.getPlayer1());
            acceptor.sendSystemMessage(CarenaLang.msg("carena.challenge.challenger_left").withStyle(ChatFormatting.RED));
            return 0;
        }

        if (activeDuels.containsKey(session.getPlayer1())) {
            pendingChallenges.remove(acceptorUuid);
            busyPlayers.remove(session.getPlayer1());
            acceptor.sendSystemMessage(CarenaLang.msg("carena.challenge.challenger_in_duel").withStyle(ChatFormatting.RED));
            return 0;
        }

        // Here the challenge stays pending, so the acceptor can try again after leaving whatever
        // made them busy, until the challenge expires.
        if (busyPlayers.contains(acceptorUuid)) {
            acceptor.sendSystemMessage(CarenaLang.msg("carena.challenge.busy").withStyle(ChatFormatting.RED));
            return 0;
        }

        // The acceptor is marked busy and the challenge removed before startDuel, so a second
        // accept finds nothing pending.
        busyPlayers.add(acceptorUuid);
        pendingChallenges.remove(acceptorUuid);

        acceptor.sendSystemMessage(CarenaLang.msg("carena.challenge.accepted"));
        challenger.sendSystemMessage(CarenaLang.msg("carena.challenge.accepted_by", acceptor.getName().getString()));

        startDuel(session);
        return 1;
    }

    public int declineChallenge(ServerPlayer decliner) {
        UUID declinerUuid = decliner.getUUID();
        // remove both fetches and clears the challenge in one step.
        DuelSession session = pendingChallenges.remove(declinerUuid);

        if (session == null) {
            decliner.sendSystemMessage(CarenaLang.msg("carena.challenge.none_pending").withStyle(ChatFormatting.RED));
            return 0;
        }

        // Clears the challenger's busy flag, the only lock the challenge held.
        busyPlayers.remove(session.getPlayer1());

        ServerPlayer challenger = server.getPlayerList().getPlayer(session.getPlayer1());
        if (challenger != null) {
            challenger.sendSystemMessage(CarenaLang.msg("carena.challenge.declined_by", decliner.getName().getString()).withStyle(ChatFormatting.RED));
        }
        decliner.sendSystemMessage(CarenaLang.msg("carena.challenge.declined").withStyle(ChatFormatting.YELLOW));

        return 1;
    }

    public int joinNormalQueue(ServerPlayer player) {
        UUID uuid = player.getUUID();
        if (tournamentLock) {
            player.sendSystemMessage(CarenaLang.msg("carena.tournament.queue_locked")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        if (busyPlayers.contains(uuid)) {
            player.sendSystemMessage(CarenaLang.msg("carena.challenge.busy").withStyle(ChatFormatting.RED));
            return 0;
        }
        if (normalQueue.contains(uuid) || rankedQueue.contains(uuid)) {
            player.sendSystemMessage(CarenaLang.msg("carena.queue.already_in_queue").withStyle(ChatFormatting.RED));
            return 0;
        }

        // getOrCreateRecord gives a first-time player a record, so there is always an ELO to put
        // in the queue entry.
        PlayerRecord record = rankingManager.getOrCreateRecord(uuid);
        normalQueue.add(new QueueEntry(uuid, record.getElo()));
        busyPlayers.add(uuid);

        // The bar starts blue with a placeholder title; onServerTick refreshes it on the next
        // 20-tick boundary.
        createQueueBossBar(player, BossEvent.BossBarColor.BLUE, "Normal");
        player.sendSystemMessage(CarenaLang.msg("carena.queue.normal.joined", normalQueue.size()));

        if (webhookClient != null && CarenaConfig.CONFIG.webhookQueueActivity.get()) {
            webhookClient.sendEmbed("Fila Normal",
                "**" + player.getName().getString() + "** entrou na fila casual. (" + normalQueue.size()
                    + " na fila)",
                0x3498DB, "CobblemonArena — Queue");
        }

        // Matching is tried at once, so a second joiner can be paired within their own join call
        // instead of waiting for a tick.
        tryMatchFromNormalQueue();
        return 1;
    }

    public int joinRankedQueue(ServerPlayer player) {
        UUID uuid = player.getUUID();
        if (tournamentLock) {
            player.sendSystemMessage(CarenaLang.msg("carena.tournament.queue_locked")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        if (busyPlayers.contains(uuid)) {
            player.sendSystemMessage(CarenaLang.msg("carena.challenge.busy").withStyle(ChatFormatting.RED));
            return 0;
        }
        if (normalQueue.contains(uuid) || rankedQueue.contains(uuid)) {
            player.sendSystemMessage(CarenaLang.msg("carena.queue.already_in_queue").withStyle(ChatFormatting.RED));
            return 0;
        }

        // Party and PC together must hold at least 10 Pokémon; since countAllPokemon returns 0 on
        // any error, a failed count also blocks the join.
        int pokemonCount = countAllPokemon(player);
        if (pokemonCount < 10) {
            player.sendSystemMessage(CarenaLang.msg("carena.queue.ranked.not_enough_pokemon", pokemonCount)
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        PlayerRecord record = rankingManager.getOrCreateRecord(uuid);
        // The entry stores the ELO at join time; later changes reach the queue only through a new
        // entry.
        rankedQueue.add(new QueueEntry(uuid, record.getElo()));
        busyPlayers.add(uuid);

        createQueueBossBar(player, BossEvent.BossBarColor.RED, "Ranked");
        player.sendSystemMessage(CarenaLang.msg("carena.queue.ranked.joined", record.getElo(), rankedQueue.size()));

        if (webhookClient != null && CarenaConfig.CONFIG.webhookQueueActivity.get()) {
            webhookClient.sendEmbed("Fila Ranked",
                "**" + player.getName().getString() + "** entrou na fila ranked. (ELO: " + record.getElo()
                    + ", " + rankedQueue.size() + " na fila)",
                0xE74C3C, "CobblemonArena — Queue");
        }

        tryMatchFromRankedQueue();
        return 1;
    }

    /**
     * Removes the player from both queues, whichever holds them, and clears their busy flag and
     * bar.
     */
    public int leaveAnyQueue(ServerPlayer player) {
        UUID uuid = player.getUUID();
        if (!normalQueue.contains(uuid) && !rankedQueue.contains(uuid)) {
            player.sendSystemMessage(CarenaLang.msg("carena.queue.not_in_queue").withStyle(ChatFormatting.RED));
            return 0;
        }

        normalQueue.remove(uuid);
        rankedQueue.remove(uuid);
        busyPlayers.remove(uuid);
        removeBossBar(uuid);

        player.sendSystemMessage(CarenaLang.msg("carena.queue.left").withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    /**
     * Counts the non-null Pokémon in the party and in the PC; a null store adds nothing. Example:
     * 4 in the party and 7 in the PC give 11, enough for ranked.
     */
    private int countAllPokemon(ServerPlayer player) {
        try {
            int count = 0;
            PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
            if (party != null) {
                for (Pokemon p : party) {
                    if (p != null) count++;
                }
            }
            PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(player);
            if (pc != null) {
                for (Pokemon p : pc) {
                    if (p != null) count++;
                }
            }
            return count;
        } catch (Exception e) {
            LOGGER.warn("[CArena] Could not count Pokemon for {}: {}", player.getName().getString(), e.getMessage());
            return 0;
        }
    }

    private void tryMatchFromNormalQueue() {
        // tryMatchClosest returns a two-entry array, or null when no pair can be formed.
        QueueEntry[] match = normalQueue.tryMatchClosest();
        if (match == null) return;

        DuelSession session = new DuelSession(match[0].playerUuid, match[1].playerUuid, DuelType.QUEUE_NORMAL);
        ServerPlayer p1 = server.getPlayerList().getPlayer(match[0].playerUuid);
        ServerPlayer p2 = server.getPlayerList().getPlayer(match[1].playerUuid);
        if (p1 != null) {
            // "???" stands in for an offline opponent; startDuel still runs, and teleportToDuel
            // then aborts the session because a player is missing.
            String opponentName = p2 != null ? p2.getName().getString() : "???";
            p1.sendSystemMessage(CarenaLang.msg("carena.queue.opponent_found", opponentName));
        }
        if (p2 != null) {
            String opponentName = p1 != null ? p1.getName().getString() : "???";
            p2.sendSystemMessage(CarenaLang.msg("carena.queue.opponent_found", opponentName));
        }
        // Normal matches have no accept step: the bar turns green and the duel starts in the same
        // call.
        signalMatchFound(match[0].playerUuid, match[1].playerUuid);
        startDuel(session);
    }

    private void tryMatchFromRankedQueue() {
        // Ranked pairs are checked again and then must be accepted by both players before a duel
        // starts.
        QueueEntry[] match = rankedQueue.tryMatchRanked();
        if (match == null) return;

        QueueEntry e1 = match[0];
        QueueEntry e2 = match[1];

        ServerPlayer p1 = server.getPlayerList().getPlayer(e1.playerUuid);
        ServerPlayer p2 = server.getPlayerList().getPlayer(e2.playerUuid);

        // Checked again at pairing time because a player may have gone offline or moved Pokémon
        // out since joining.
        boolean p1Valid = p1 != null && countAllPokemon(p1) >= 10;
        boolean p2Valid = p2 != null && countAllPokemon(p2) >= 10;

        if (p1Valid && p2Valid) {
            DuelSession session = new DuelSession(e1.playerUuid, e2.playerUuid, DuelType.QUEUE_RANKED);
            PendingMatch pending = new PendingMatch(session);
            // Both UUIDs point to the same PendingMatch, so either player can accept or decline
            // with their own UUID.
            pendingMatches.put(e1.playerUuid, pending);
            pendingMatches.put(e2.playerUuid, pending);

            signalMatchFound(e1.playerUuid, e2.playerUuid);

            String p1Name = p1.getName().getString();
            String p2Name = p2.getName().getString();
            sendMatchFoundMessage(p1, p2Name);
            sendMatchFoundMessage(p2, p1Name);
            return;
        }

        // An invalid player who is online is freed and told why; the else branch frees an offline
        // one without a message.
        if (!p1Valid && p1 != null) {
            busyPlayers.remove(e1.playerUuid);
            removeBossBar(e1.playerUuid);
            p1.sendSystemMessage(CarenaLang.msg("carena.queue.ranked.invalidated").withStyle(ChatFormatting.RED));
            LOGGER.info("[CArena] Ranked match invalidated for {} (< 10 Pokemon)", p1.getName().getString());
        } else if (!p1Valid) {
            busyPlayers.remove(e1.playerUuid);
            removeBossBar(e1.playerUuid);
        }

        if (!p2Valid && p2 != null) {
            busyPlayers.remove(e2.playerUuid);
            removeBossBar(e2.playerUuid);
            p2.sendSystemMessage(CarenaLang.msg("carena.queue.ranked.invalidated").withStyle(ChatFormatting.RED));
            LOGGER.info("[CArena] Ranked match invalidated for {} (< 10 Pokemon)", p2.getName().getString());
        } else if (!p2Valid) {
            busyPlayers.remove(e2.playerUuid);
            removeBossBar(e2.playerUuid);
        }

        // A valid player is re-added with their original joinedAt, so a partner's failure does not
        // reset their place in time, and their red bar is recreated.
        if (p1Valid) {
            rankedQueue.add(new QueueEntry(e1.playerUuid, e1.elo, e1.joinedAt));
            createQueueBossBar(p1, BossEvent.BossBarColor.RED, "Ranked");
        }
        if (p2Valid) {
            rankedQueue.add(new QueueEntry(e2.playerUuid, e2.elo, e2.joinedAt));
            createQueueBossBar(p2, BossEvent.BossBarColor.RED, "Ranked");
        }
    }

    /**
     * Chat banner framed by gold lines and blank lines, with clickable buttons that run
     * /matchaccept and /matchdecline.
     */
    private void sendMatchFoundMessage(ServerPlayer player, String opponentName) {
        player.sendSystemMessage(Component.empty());

        MutableComponent header = Component.literal("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
            .withStyle(ChatFormatting.GOLD);
        player.sendSystemMessage(header);

        player.sendSystemMessage(CarenaLang.msg("carena.match.found", opponentName)
            .withStyle(ChatFormatting.YELLOW));

        MutableComponent accept = Component.literal(" [ACEITAR] ")
            .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
            .withStyle(s -> s
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/matchaccept"))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    Component.literal("Aceitar a partida"))));

        MutableComponent decline = Component.literal(" [RECUSAR] ")
            .withStyle(ChatFormatting.RED, ChatFormatting.BOLD)
            .withStyle(s -> s
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/matchdecline"))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    Component.literal("Recusar a partida"))));

        player.sendSystemMessage(Component.empty().append(accept).append(decline));

        player.sendSystemMessage(CarenaLang.msg("carena.match.timer")
            .withStyle(ChatFormatting.GRAY));

        player.sendSystemMessage(header);
        player.sendSystemMessage(Component.empty());
    }

    /**
     * Only players found in pendingMatches get past the first check; a UUID other than player1 is
     * taken as player2, which holds because only those two keys point to the instance.
     */
    public void handleMatchAccept(ServerPlayer player) {
        PendingMatch pending = pendingMatches.get(player.getUUID());
        if (pending == null) {
            player.sendSystemMessage(CarenaLang.msg("carena.match.no_pending").withStyle(ChatFormatting.RED));
            return;
        }

        if (player.getUUID().equals(pending.player1)) {
            pending.p1Accepted = true;
        } else {
            pending.p2Accepted = true;
        }

        player.sendSystemMessage(CarenaLang.msg("carena.match.accepted").withStyle(ChatFormatting.GREEN));

        UUID opponentId = player.getUUID().equals(pending.player1) ? pending.player2 : pending.player1;
        ServerPlayer opponent = server.getPlayerList().getPlayer(opponentId);
        if (opponent != null) {
            opponent.sendSystemMessage(CarenaLang.msg("carena.match.opponent_accepted", player.getName().getString())
                .withStyle(ChatFormatting.GREEN));
        }

        // The pending entry is removed before the hook runs, so a late accept or decline finds
        // nothing and the tick loop no longer counts it down.
        if (pending.bothAccepted()) {
            cleanupPendingMatch(pending);
            preMatchHook.prepare(pending.session, () -> startDuel(pending.session));
        }
    }

    /**
     * The decliner is freed. An online opponent is re-queued with a fresh join time, using ELO
     * 1000 if no record exists, or freed while a tournament has the queues locked.
     */
    public void handleMatchDecline(ServerPlayer player) {
        PendingMatch pending = pendingMatches.get(player.getUUID());
        if (pending == null) {
            player.sendSystemMessage(CarenaLang.msg("carena.match.no_pending").withStyle(ChatFormatting.RED));
            return;
        }

        player.sendSystemMessage(CarenaLang.msg("carena.match.declined").withStyle(ChatFormatting.RED));

        UUID opponentId = player.getUUID().equals(pending.player1) ? pending.player2 : pending.player1;
        ServerPlayer opponent = server.getPlayerList().getPlayer(opponentId);
        if (opponent != null) {
            opponent.sendSystemMessage(CarenaLang.msg("carena.match.opponent_declined").withStyle(ChatFormatting.RED));

            PlayerRecord rec = rankingManager.getRecord(opponentId);
            int elo = rec != null ? rec.getElo() : 1000;
            if (!tournamentLock) {
                rankedQueue.add(new QueueEntry(opponentId, elo, System.currentTimeMillis()));
                createQueueBossBar(opponent, BossEvent.BossBarColor.RED, "Ranked");
            } else {
                busyPlayers.remove(opponentId);
                removeBossBar(opponentId);
            }
        }

        // The decliner goes back to idle: no queue entry, no busy flag and no bar.
        busyPlayers.remove(player.getUUID());
        removeBossBar(player.getUUID());

        cleanupPendingMatch(pending);
    }

    private void cleanupPendingMatch(PendingMatch pending) {
        pendingMatches.remove(pending.player1);
        pendingMatches.remove(pending.player2);
    }

    /**
     * The bar opens at progress 0, showing a wait of "00:00" and a queue size of 1 until the next
     * refresh.
     */
    private void createQueueBossBar(ServerPlayer player, BossEvent.BossBarColor color, String typeName) {
        UUID uuid = player.getUUID();
        removeBossBar(uuid);

        Component title = Component.literal(CarenaLang.get("carena.queue.bossbar", typeName, "00:00", 1));
        ServerBossEvent bar = new ServerBossEvent(title, color, BossEvent.BossBarOverlay.PROGRESS);
        bar.setProgress(0f);
        bar.addPlayer(player);
        queueBossBars.put(uuid, bar);
    }

    /**
     * Also drops any match-found countdown, so the tick loop won't later try to take down a bar
     * that is already gone.
     */
    private void removeBossBar(UUID uuid) {
        ServerBossEvent bar = queueBossBars.remove(uuid);
        if (bar != null) bar.removeAllPlayers();
        matchFoundBarCountdown.remove(uuid);
    }

    /**
     * Turns each player's existing queue bar into a full green notice for 60 ticks; a player
     * without a bar gets none.
     */
    private void signalMatchFound(UUID uuid1, UUID uuid2) {
        Component foundText = Component.literal(CarenaLang.get("carena.queue.match_found"));
        for (UUID uuid : new UUID[]{uuid1, uuid2}) {
            ServerBossEvent bar = queueBossBars.get(uuid);
            if (bar != null) {
                bar.setName(foundText);
                bar.setColor(BossEvent.BossBarColor.GREEN);
                bar.setProgress(1f);
                matchFoundBarCountdown.put(uuid, 60);
            }
        }

        // The Discord announcement is sent once per pair, not once per player, and only when the
        // webhook client exists and the config flag is on.
        if (webhookClient != null && CarenaConfig.CONFIG.webhookMatchFound.get()) {
            String name1 = getPlayerName(uuid1);
            String name2 = getPlayerName(uuid2);
            webhookClient.sendEmbed("Match Encontrado!",
                "**" + name1 + "** vs **" + name2 + "**\nAguardando aceitacao...",
                0x5865F2, "CobblemonArena — Matchmaking");
        }
    }

    /**
     * For each player still in the given queue, rewrites their bar with the time waited, the
     * current queue size, the progress from QueueBossBarHelper and the queue's color; players
     * without a bar are skipped.
     */
    private void updateQueueBossBars(MatchmakingQueue queue, BossEvent.BossBarColor color, String typeName) {
        int queueSize = queue.size();
        for (QueueEntry entry : queue.getAll()) {
            ServerBossEvent bar = queueBossBars.get(entry.playerUuid);
            if (bar == null) continue;

            int waitSecs = entry.waitingSeconds();
            String timeStr = formatBossBarTime(waitSecs);
            Component title = Component.literal(CarenaLang.get("carena.queue.bossbar", typeName, timeStr, queueSize));
            bar.setName(title);
            bar.setProgress(computeBossBarProgress(waitSecs));
            bar.setColor(color);
        }
    }

    /**
     * Static wrapper that delegates to QueueBossBarHelper.
     */
    static String formatBossBarTime(int waitingSeconds) {
        return QueueBossBarHelper.formatBossBarTime(waitingSeconds);
    }

    /**
     * Static wrapper that delegates to QueueBossBarHelper.
     */
    static float computeBossBarProgress(int waitingSeconds) {
        return QueueBossBarHelper.computeBossBarProgress(waitingSeconds);
    }

    /**
     * A null from allocateArena means no arena is free; the session then waits in FIFO order and
     * both players are told.
     */
    private void startDuel(DuelSession session) {
        ArenaData arena = arenaManager.allocateArena();
        if (arena == null) {
            waitingForArena.add(session);
            ServerPlayer p1 = server.getPlayerList().getPlayer(session.getPlayer1());
            ServerPlayer p2 = server.getPlayerList().getPlayer(session.getPlayer2());
            if (p1 != null) p1.sendSystemMessage(CarenaLang.msg("carena.duel.waiting_arena").withStyle(ChatFormatting.YELLOW));
            if (p2 != null) p2.sendSystemMessage(CarenaLang.msg("carena.duel.waiting_arena").withStyle(ChatFormatting.YELLOW));
            return;
        }

        // Records the arena name on the session and sets TELEPORTING, the state
        // startBattleForSession requires before it starts a battle.
        session.transitionToTeleporting(arena.getName());
        teleportToDuel(session, arena);
        startBattleForSession(session);
    }

    /**
     * Origins are saved before teleporting, so that rollbackDuel and finalizeDuel can send players
     * back. If either player is offline or the arena dimension is missing, the arena is freed,
     * the session cleaned up without moving anyone, and the arena handed to the next waiting session.
     */
    private void teleportToDuel(DuelSession session, ArenaData arena) {
        ServerPlayer p1 = server.getPlayerList().getPlayer(session.getPlayer1());
        ServerPlayer p2 = server.getPlayerList().getPlayer(session.getPlayer2());

        // Both players must be online; the arena is released and the session cleaned up before any
        // origin is saved.
        if (p1 == null || p2 == null) {
            LOGGER.warn("[CArena] Player disconnected before teleport, aborting duel");
            arenaManager.releaseArena(arena.getName());
            cleanupSession(session);
            processWaitingForArena();
            return;
        }

        session.saveOrigin1(p1.blockPosition(), p1.level().dimension());
        session.saveOrigin2(p2.blockPosition(), p2.level().dimension());

        ServerLevel arenaLevel = server.getLevel(arena.getDimension());
        if (arenaLevel == null) {
            LOGGER.error("[CArena] Arena dimension not found: {}", arena.getDimension());
            arenaManager.releaseArena(arena.getName());
            cleanupSession(session);
            processWaitingForArena();
            return;
        }

        // Players stand 5 blocks on either side of the center along X, one block above it and
        // centered in their block by +0.5, with yaws 90 and -90. Example: center (100, 64, 200)
        // places player1 at (95.5, 65, 200.5) and player2 at (105.5, 65, 200.5).
        BlockPos center = arena.getCenter();
        p1.stopRiding();
        p1.teleportTo(arenaLevel, center.getX() - 5 + 0.5, center.getY() + 1, center.getZ() + 0.5, Set.of(), 90f, 0f);
        p2.stopRiding();
        p2.teleportTo(arenaLevel, center.getX() + 5 + 0.5, center.getY() + 1, center.getZ() + 0.5, Set.of(), -90f, 0f);

        LOGGER.info("[CArena] Players teleported to arena '{}'", arena.getName());
    }

    /**
     * If the origin dimension no longer exists, the overworld and its shared spawn replace both
     * the level and the position. The player keeps their rotation, and X and Z are centered in the
     * block by +0.5.
     */
    private void returnToOrigin(ServerPlayer player, BlockPos origin, ResourceKey<Level> dimension) {
        if (player == null) return;

        ServerLevel originLevel = server.getLevel(dimension);
        if (originLevel == null) {
            LOGGER.warn("[CArena] Origin dimension not found, using overworld spawn");
            originLevel = server.overworld();
            origin = originLevel.getSharedSpawnPos();
        }

        BlockPos safePos = findSafePosition(originLevel, origin);
        player.teleportTo(originLevel, safePos.getX() + 0.5, safePos.getY(), safePos.getZ() + 0.5, Set.of(), player.getYRot(), player.getXRot());
    }

    /**
     * Tries the target first, then cubes of radius 1 to 5 around it, scanning dx, dz and dy in
     * that order and returning the first safe spot; each larger cube rechecks the smaller ones. If
     * none of the positions in the 11x11x11 cube qualifies, the level's shared spawn is returned
     * without checking.
     */
    private BlockPos findSafePosition(ServerLevel level, BlockPos target) {
        if (isSafe(level, target)) return target;

        for (int radius = 1; radius <= 5; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    for (int dy = -radius; dy <= radius; dy++) {
                        BlockPos check = target.offset(dx, dy, dz);
                        if (isSafe(level, check)) return check;
                    }
                }
            }
        }

        return level.getSharedSpawnPos();
    }

    /**
     * A position counts as standable when the block below is solid and both the feet and head
     * blocks are air.
     */
    private boolean isSafe(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos.below()).isSolid()
            && level.getBlockState(pos).isAir()
            && level.getBlockState(pos.above()).isAir();
    }

    /**
     * The session is only put into activeDuels after Cobblemon confirms the battle. Any failure
     * sends players back and frees the arena through rollbackDuel. A session that teleportToDuel
     * already aborted is left alone.
     */
    private void startBattleForSession(DuelSession session) {
        if (session.getState() != DuelState.TELEPORTING) return;
        ServerPlayer p1 = server.getPlayerList().getPlayer(session.getPlayer1());
        ServerPlayer p2 = server.getPlayerList().getPlayer(session.getPlayer2());

        if (p1 == null || p2 == null) {
            LOGGER.warn("[CArena] Player disconnected before battle start");
            rollbackDuel(session);
            return;
        }

        // Starts a singles battle in the Gen 9 format; any result other than SuccessfulBattleStart
        // is treated as a failure and rolled back.
        BattleStartResult result = BattleBuilder.INSTANCE.pvp1v1(p1, p2, null, null,
            BattleFormat.Companion.getGEN_9_SINGLES());

        if (result instanceof SuccessfulBattleStart success) {
            PokemonBattle battle = success.getBattle();
            // The battle id stored here lets the timeout, flee and logout handlers find and close
            // the Cobblemon battle later.
            session.transitionToInBattle(battle.getBattleId());
            activeDuels.put(session.getPlayer1(), session);
            activeDuels.put(session.getPlayer2(), session);
            LOGGER.info("[CArena] Battle started: {} (arena: {})", battle.getBattleId(), session.getArenaName());
        } else {
            LOGGER.warn("[CArena] Failed to start battle, rolling back duel");
            if (p1 != null) p1.sendSystemMessage(CarenaLang.msg("carena.duel.battle_failed").withStyle(ChatFormatting.RED));
            if (p2 != null) p2.sendSystemMessage(CarenaLang.msg("carena.duel.battle_failed").withStyle(ChatFormatting.RED));
            rollbackDuel(session);
        }
    }

    /**
     * Finds the session in activeDuels by either player and only moves one still in TELEPORTING to
     * IN_BATTLE; any other state is left alone.
     */
    public void onBattleStarted(UUID battleId, UUID player1, UUID player2) {
        DuelSession session = activeDuels.get(player1);
        if (session == null) session = activeDuels.get(player2);
        if (session != null && session.getState() == DuelState.TELEPORTING) {
            session.transitionToInBattle(battleId);
        }
    }

    /**
     * Each player is returned only if their origin was saved, that is, if teleportToDuel got that
     * far; offline players are skipped inside returnToOrigin.
     */
    private void rollbackDuel(DuelSession session) {
        ServerPlayer p1 = server.getPlayerList().getPlayer(session.getPlayer1());
        ServerPlayer p2 = server.getPlayerList().getPlayer(session.getPlayer2());

        if (session.getOrigin1() != null) returnToOrigin(p1, session.getOrigin1(), session.getDim1());
        if (session.getOrigin2() != null) returnToOrigin(p2, session.getOrigin2(), session.getDim2());
        if (session.getArenaName() != null) arenaManager.releaseArena(session.getArenaName());
        cleanupSession(session);
        // As in finalizeDuel, the freed arena goes to the oldest waiting session.
        processWaitingForArena();
    }

    /**
     * Runs once per session. The ENDED check makes later calls from timeout, logout, victory or
     * flee a no-op. Steps run in this order: mark ENDED, send the arena's spectators back and free
     * the arena, send players back, record the result, notify, run the tournament callback, clear
     * per-player state, and hand the freed arena to the next waiting session.
     */
    public void finalizeDuel(DuelSession session, DuelResult result) {
        if (session.getState() == DuelState.ENDED) return;

        session.transitionToEnded();
        // Spectators go back only if an origin was saved for them, and their origin entry is
        // cleared in either case.
        if (session.getArenaName() != null) {
            for (UUID spectator : arenaManager.getSpectators(session.getArenaName())) {
                SpectatorOrigin origin = getSpectatorOrigin(spectator);
                if (origin != null) returnToOrigin(server.getPlayerList().getPlayer(spectator), origin.pos, origin.dimension);
                clearSpectatorOrigin(spectator);
            }
            arenaManager.releaseArena(session.getArenaName());
        }

        ServerPlayer p1 = server.getPlayerList().getPlayer(session.getPlayer1());
        ServerPlayer p2 = server.getPlayerList().getPlayer(session.getPlayer2());
        // returnToOrigin ignores offline players, so a player who disconnected is not moved here.
        if (session.getOrigin1() != null) returnToOrigin(p1, session.getOrigin1(), session.getDim1());
        if (session.getOrigin2() != null) returnToOrigin(p2, session.getOrigin2(), session.getDim2());

        EloResult eloResult = null;
        // Draws and results missing a side change no ranking. Ranked duels go through ELO,
        // tournament duels record nothing, and every other type records a casual win and loss.
        if (result.getReason() != DuelResult.Reason.DRAW && result.getWinner() != null && result.getLoser() != null) {
            if (session.getType().isRanked()) {
                eloResult = rankingManager.recordEloResult(result.getWinner(), result.getLoser());

                ServerPlayer winner = server.getPlayerList().getPlayer(result.getWinner());
                ServerPlayer loser = server.getPlayerList().getPlayer(result.getLoser());
                // The winner may be flagged as promoted; the loser is always passed false.
                sendEloUpdateMessage(winner, eloResult.getWinnerRecord(), eloResult.getWinnerDelta(),
                    eloResult.getWinnerDivision(), eloResult.isWinnerPlacementJustCompleted(),
                    eloResult.isWinnerPromoted());
                sendEloUpdateMessage(loser, eloResult.getLoserRecord(), eloResult.getLoserDelta(),
                    eloResult.getLoserDivision(), eloResult.isLoserPlacementJustCompleted(), false);

                // Only an online winner gets the title and server-wide announcement; the stored
                // ELO change happens either way.
                if (eloResult.isWinnerPromoted() && winner != null) {
                    sendPromotionAnnouncement(winner, eloResult.getWinnerDivision());
                }
            } else if (!session.getType().isTournament()) {
                rankingManager.recordCasualResult(result.getWinner(), result.getLoser());
            }
        }

        broadcastResult(result, eloResult);

        // The loser also gets a private line with their own delta, since broadcastResult shows
        // only the winner's.
        if (eloResult != null && result.getLoser() != null) {
            ServerPlayer loserPlayer = server.getPlayerList().getPlayer(result.getLoser());
            if (loserPlayer != null) {
                String lossStr = String.valueOf(eloResult.getLoserDelta());
                loserPlayer.sendSystemMessage(
                    Component.literal("[CArena] ").withStyle(ChatFormatting.GOLD)
                        .append(Component.literal(CarenaLang.get("carena.result.loser", lossStr)).withStyle(ChatFormatting.RED))
                );
            }
        }

        if (webhookClient != null) {
            String winnerName = result.getWinner() != null ? getPlayerName(result.getWinner()) : null;
            String loserName = result.getLoser() != null ? getPlayerName(result.getLoser()) : null;
            // Measured from session creation, so it includes time spent waiting for an arena and
            // teleporting, not only the battle.
            long durationMs = System.currentTimeMillis() - session.getCreatedAt();
            // Only CHALLENGE and QUEUE_RANKED have their own labels; every other type, tournament
            // included, is sent as "Normal".
            String typeName = session.getType() == DuelType.CHALLENGE ? "Challenge"
                : (session.getType() == DuelType.QUEUE_RANKED ? "Ranked" : "Normal");
            String reason = result.getReason().name();

            if (CarenaConfig.CONFIG.webhookDuelResult.get()) {
                webhookClient.sendResult(winnerName, loserName, result.getWinner(), session.getArenaName(), durationMs,
                    typeName, reason, eloResult);
            }

            if (eloResult != null && eloResult.isWinnerPromoted() && CarenaConfig.CONFIG.webhookPromotion.get()) {
                webhookClient.sendPromotion(winnerName, eloResult.getWinnerDivision().displayName);
            }
        }

        // Uploads happen only for ranked duels where both winner and loser are known.
        if (webApiClient != null && session.getType().isRanked() && result.getWinner() != null && result.getLoser() != null) {
            String wName = getPlayerName(result.getWinner());
            String lName = getPlayerName(result.getLoser());
            long dur = System.currentTimeMillis() - session.getCreatedAt();

            List<String> replayLog = ReplayCollector.INSTANCE.retrieve(session.getBattleId());
            // A battle with no collected log is sent with an empty list.
            if (replayLog == null) replayLog = Collections.emptyList();

            // Every stored record goes into the upload, the same full snapshot that
            // forceSyncRanking sends.
            List<ReplayPayload.PlayerSnapshot> snapshot = new ArrayList<>();
            rankingManager.getAllRecords().forEach((uuid, record) -> {
                String pName = getPlayerName(uuid);
                snapshot.add(new ReplayPayload.PlayerSnapshot(
                    uuid.toString(),
                    pName,
                    record.getElo(),
                    record.getWins(),
                    record.getLosses(),
                    DivisionManager.getDivision(record.getElo()).name(),
                    record.isPlacementComplete()
                ));
            });

            // Before-values are derived as after minus delta. Example: a winner at 1216 with delta
            // 16 had 1200; a loser at 984 with delta -16 had 1000.
            int wEloBefore = eloResult != null ? eloResult.getWinnerRecord().getElo() - eloResult.getWinnerDelta() : 0;
            int wEloAfter = eloResult != null ? eloResult.getWinnerRecord().getElo() : 0;
            int wDelta = eloResult != null ? eloResult.getWinnerDelta() : 0;
            int lEloBefore = eloResult != null ? eloResult.getLoserRecord().getElo() - eloResult.getLoserDelta() : 0;
            int lEloAfter = eloResult != null ? eloResult.getLoserRecord().getElo() : 0;
            int lDelta = eloResult != null ? eloResult.getLoserDelta() : 0;
            String wDiv = eloResult != null ? eloResult.getWinnerDivision().name() : "UNRANKED";
            String lDiv = eloResult != null ? eloResult.getLoserDivision().name() : "UNRANKED";

            // If the session never got a battle id, a random UUID serves as the replay id.
            ReplayPayload payload = new ReplayPayload(
                session.getBattleId() != null ? session.getBattleId().toString() : UUID.randomUUID().toString(),
                session.getArenaName(),
                "RANKED",
                result.getReason().name(),
                session.getCreatedAt() / 1000L,
                dur,
                result.getWinner().toString(),
                wName,
                result.getLoser().toString(),
                lName,
                wEloBefore,
                wEloAfter,
                wDelta,
                lEloBefore,
                lEloAfter,
                lDelta,
                wDiv,
                lDiv,
                replayLog,
                snapshot
            );

            webApiClient.enqueueAndSend(payload);
        }

        // The callback is removed as it is taken, so it runs at most once, and receives whatever
        // winner and loser the result holds.
        if (session.getType().isTournament()) {
            BiConsumer<UUID, UUID> cb = tournamentCallbacks.remove(session.getPlayer1());
            if (cb == null) cb = tournamentCallbacks.remove(session.getPlayer2());
            if (cb != null) {
                cb.accept(result.getWinner(), result.getLoser());
            }
        }

        // Per-player state is cleared only after the notifications and the tournament callback
        // have run.
        activeDuels.remove(session.getPlayer1());
        activeDuels.remove(session.getPlayer2());
        busyPlayers.remove(session.getPlayer1());
        busyPlayers.remove(session.getPlayer2());

        removeBossBar(session.getPlayer1());
        removeBossBar(session.getPlayer2());

        LOGGER.info("[CArena] Duel finalized: {} vs {} - {}", getPlayerName(session.getPlayer1()), getPlayerName(session.getPlayer2()), result.getReason());

        // Offers the arena just released to the oldest waiting session.
        processWaitingForArena();
    }

    /**
     * Per tick, in order: duel timers and timeouts, challenge expiry, boss bar refresh,
     * match-found countdowns, ranked accept windows, matchmaking, boundary checks, and web
     * retries.
     */
    public void onServerTick(ServerTickEvent.Post event) {
        if (server == null) return;

        tickCounter++;

        // Deduplicates because each session is stored under both players; without this its timer
        // would advance twice per tick.
        Set<DuelSession> uniqueSessions = new LinkedHashSet<>(activeDuels.values());
        List<DuelSession> timedOut = new ArrayList<>();
        for (DuelSession session : uniqueSessions) {
            if (session.getState() != DuelState.IN_BATTLE) continue;

            // session.tick() counts down and returns true on timeout; otherwise the action-bar
            // timer is redrawn whenever the remaining ticks are a multiple of 20, once per second.
            if (session.tick()) {
                timedOut.add(session);
            } else if (session.getTicksRemaining() % 20 == 0) {
                updateTimerDisplay(session);
            }
        }
        // Timed-out sessions are finalized after the scan has finished.
        for (DuelSession session : timedOut) {
            handleTimeout(session);
        }

        // The config value is in seconds and is passed straight to isExpired.
        int challengeTimeoutSec = CarenaConfig.CONFIG.challengeTimeout.get();
        List<UUID> expiredChallenges = new ArrayList<>();
        for (Map.Entry<UUID, DuelSession> entry : pendingChallenges.entrySet()) {
            if (entry.getValue().isExpired(challengeTimeoutSec)) {
                expiredChallenges.add(entry.getKey());
            }
        }
        // An expired challenge clears the challenger's busy flag and tells both players that are
        // online.
        for (UUID targetUuid : expiredChallenges) {
            DuelSession session = pendingChallenges.remove(targetUuid);
            if (session != null) {
                busyPlayers.remove(session.getPlayer1());

                ServerPlayer challenger = server.getPlayerList().getPlayer(session.getPlayer1());
                ServerPlayer target = server.getPlayerList().getPlayer(targetUuid);

                if (challenger != null) {
                    challenger.sendSystemMessage(CarenaLang.msg("carena.challenge.expired").withStyle(ChatFormatting.RED));
                }
                if (target != null) {
                    target.sendSystemMessage(CarenaLang.msg("carena.challenge.expired").withStyle(ChatFormatting.RED));
                }
            }
        }

        // Queue bars are refreshed every 20 ticks, once per second.
        if (tickCounter % 20 == 0) {
            updateQueueBossBars(normalQueue, BossEvent.BossBarColor.BLUE, "Normal");
            updateQueueBossBars(rankedQueue, BossEvent.BossBarColor.RED, "Ranked");
        }

        // An explicit iterator allows removal while looping. The bar is taken down directly rather
        // than through removeBossBar, which would also modify this map during the loop.
        Iterator<Map.Entry<UUID, Integer>> it = matchFoundBarCountdown.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> entry = it.next();
            int remaining = entry.getValue() - 1;
            if (remaining <= 0) {
                it.remove();
                ServerBossEvent bar = queueBossBars.remove(entry.getKey());
                if (bar != null) bar.removeAllPlayers();
            } else {
                entry.setValue(remaining);
            }
        }

        // Deduplicates because each PendingMatch is stored under both players; without it the
        // window would close twice as fast.
        Set<PendingMatch> uniquePending = new LinkedHashSet<>(pendingMatches.values());
        List<PendingMatch> expiredMatches = new ArrayList<>();
        for (PendingMatch pm : uniquePending) {
            if (pm.tick()) expiredMatches.add(pm);
        }
        // When an accept window expires, each online player goes back into the ranked queue with a
        // fresh join time, and with ELO 1000 if no record exists. Both UUID keys are then dropped.
        // During a tournament lock the players are freed instead.
        for (PendingMatch pm : expiredMatches) {
            for (UUID pid : new UUID[]{pm.player1, pm.player2}) {
                ServerPlayer sp = server.getPlayerList().getPlayer(pid);
                if (sp != null) {
                    sp.sendSystemMessage(CarenaLang.msg("carena.match.timeout").withStyle(ChatFormatting.RED));
                    if (tournamentLock) {
                        busyPlayers.remove(pid);
                        removeBossBar(pid);
                        continue;
                    }
                    PlayerRecord rec = rankingManager.getRecord(pid);
                    int elo = rec != null ? rec.getElo() : 1000;
                    rankedQueue.add(new QueueEntry(pid, elo, System.currentTimeMillis()));
                    createQueueBossBar(sp, BossEvent.BossBarColor.RED, "Ranked");
                }
            }
            cleanupPendingMatch(pm);
        }

        // Matching also runs every tick, so players put back by an expiry or a decline are paired
        // again without a new join.
        tryMatchFromNormalQueue();
        tryMatchFromRankedQueue();

        boundaryTickCounter++;
        // Boundaries are checked every 10 ticks, half a second at 20 ticks per second.
        if (boundaryTickCounter % 10 == 0) {
            checkBoundaries();
        }

        // Pending web uploads are retried every 600 ticks, 30 seconds at 20 ticks per second.
        if (webApiClient != null && tickCounter % 600 == 0) {
            webApiClient.retryPending();
        }
    }

    /**
     * Without a battle id, or when the registry no longer has the battle, the timeout ends as a
     * draw.
     */
    private void handleTimeout(DuelSession session) {
        LOGGER.info("[CArena] Duel timed out in arena '{}'", session.getArenaName());

        DuelResult result;
        if (session.getBattleId() != null) {
            PokemonBattle battle = BattleRegistry.INSTANCE.getBattle(session.getBattleId());
            if (battle != null) {
                result = determineTimeoutWinner(battle, session);
                // The battle is closed only after determineTimeoutWinner has read the Pokémon
                // health from it.
                BattleRegistry.INSTANCE.closeBattle(battle);
            } else {
                result = DuelResult.draw(session.getType());
            }
        } else {
            result = DuelResult.draw(session.getType());
        }

        finalizeDuel(session, result);
    }

    /**
     * Collects players who are inside an occupied arena without belonging there, then ejects them
     * after the scan.
     */
    private void checkBoundaries() {
        Map<ServerPlayer, ArenaData> ejectionTargets = new HashMap<>();

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID uuid = player.getUUID();
            // Duelists in any active duel, players with the bypass permission, and spectators of
            // that arena are exempt.
            if (activeDuels.containsKey(uuid)) continue;
            if (Permissions.has(player, Permissions.BYPASS_BOUNDARY)) continue;

            for (String arenaName : arenaManager.getOccupiedArenaNames()) {
                ArenaData arena = arenaManager.getArena(arenaName);
                if (arena == null) continue;
                if (!player.level().dimension().equals(arena.getDimension())) continue;
                if (arenaManager.isSpectator(arenaName, uuid)) continue;

                // Distance is horizontal only, so the protected zone is a cylinder of any height.
                // Example: radius 20 and an offset of (12, 16) gives 400 <= 400, so the player is
                // ejected.
                double dx = player.getX() - arena.getCenter().getX();
                double dz = player.getZ() - arena.getCenter().getZ();
                double distSq = dx * dx + dz * dz;
                double radiusSq = (double) arena.getRadius() * arena.getRadius();

                if (distSq <= radiusSq) {
                    ejectionTargets.put(player, arena);
                    // Stops at the first occupied arena that contains the player, so each player
                    // is ejected at most once per check.
                    break;
                }
            }
        }

        for (Map.Entry<ServerPlayer, ArenaData> entry : ejectionTargets.entrySet()) {
            ejectPlayer(entry.getKey(), entry.getValue());
        }
    }

    private void ejectPlayer(ServerPlayer player, ArenaData arena) {
        player.sendSystemMessage(CarenaLang.msg("carena.boundary.ejected").withStyle(ChatFormatting.RED));

        ServerLevel level = server.getLevel(arena.getDimension());
        if (level == null) return;

        // The arena's spec point is preferred; otherwise the player is pushed radially outward.
        if (arena.getSpecPoint() != null) {
            BlockPos spec = arena.getSpecPoint();
            player.teleportTo(level, spec.getX() + 0.5, spec.getY() + 1, spec.getZ() + 0.5,
                Set.of(), player.getYRot(), player.getXRot());
        } else {
            // The player goes to radius + 2 along their direction from the center. Example: center
            // (0, 64, 0), radius 20, player at (3, 4) gives a distance of 5 and a unit vector
            // (0.6, 0.8), so they land near (13.2, 17.6) plus 0.5, at Y 65.
            double dx = player.getX() - arena.getCenter().getX();
            double dz = player.getZ() - arena.getCenter().getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            // A player almost exactly on the center has no usable direction, so the +X direction
            // is used.
            if (dist < 0.01) {
                dx = 1; dz = 0; dist = 1;
            }
            double safeX = arena.getCenter().getX() + (dx / dist) * (arena.getRadius() + 2);
            double safeZ = arena.getCenter().getZ() + (dz / dist) * (arena.getRadius() + 2);
            player.teleportTo(level, safeX + 0.5, arena.getCenter().getY() + 1, safeZ + 0.5,
                Set.of(), player.getYRot(), player.getXRot());
        }
    }

    /**
     * Stores where a spectator came from; finalizeDuel returns them there when the duel in their
     * arena ends.
     */
    public void saveSpectatorOrigin(UUID uuid, BlockPos pos, ResourceKey<Level> dim) {
        spectatorOrigins.put(uuid, new SpectatorOrigin(pos, dim));
    }

    public SpectatorOrigin getSpectatorOrigin(UUID uuid) { return spectatorOrigins.get(uuid); }
    public void clearSpectatorOrigin(UUID uuid) { spectatorOrigins.remove(uuid); }

    /**
     * Sent as an action-bar overlay to both players. Example: 125 seconds left shows 2 minutes and
     * 5 seconds.
     */
    private void updateTimerDisplay(DuelSession session) {
        int seconds = session.getSecondsRemaining();
        int min = seconds / 60;
        int sec = seconds % 60;
        Component timerText = Component.literal(CarenaLang.get("carena.duel.timer", min, sec)).withStyle(ChatFormatting.YELLOW);

        ServerPlayer p1 = server.getPlayerList().getPlayer(session.getPlayer1());
        ServerPlayer p2 = server.getPlayerList().getPlayer(session.getPlayer2());
        if (p1 != null) p1.displayClientMessage(timerText, true);
        if (p2 != null) p2.displayClientMessage(timerText, true);
    }

    /**
     * The player with more Pokémon still standing wins; on a tie, the larger sum of health
     * fractions wins; otherwise it is a draw.
     */
    private DuelResult determineTimeoutWinner(PokemonBattle battle, DuelSession session) {
        PlayerBattleActor actor1 = null;
        PlayerBattleActor actor2 = null;

        for (BattleActor actor : battle.getActors()) {
            if (actor instanceof PlayerBattleActor pba) {
                if (pba.getUuid().equals(session.getPlayer1())) actor1 = pba;
                else if (pba.getUuid().equals(session.getPlayer2())) actor2 = pba;
            }
        }

        // If either player's battle actor cannot be found, no winner can be judged and the result
        // is a draw.
        if (actor1 == null || actor2 == null) {
            LOGGER.warn("[CArena] Could not find battle actors for timeout calculation, declaring draw");
            return DuelResult.draw(session.getType());
        }

        int alive1 = countAlive(actor1);
        int alive2 = countAlive(actor2);

        if (alive1 != alive2) {
            UUID winner = alive1 > alive2 ? session.getPlayer1() : session.getPlayer2();
            UUID loser = winner.equals(session.getPlayer1()) ? session.getPlayer2() : session.getPlayer1();
            return new DuelResult(winner, loser, DuelResult.Reason.TIMEOUT, session.getType());
        }

        // Each living Pokémon adds health divided by max health. Example: 50%, 100% and 25% sum to
        // 1.75.
        double hp1 = hpPercentageSum(actor1);
        double hp2 = hpPercentageSum(actor2);

        // Sums within 0.001 of each other count as equal and lead to a draw.
        if (Math.abs(hp1 - hp2) > 0.001) {
            UUID winner = hp1 > hp2 ? session.getPlayer1() : session.getPlayer2();
            UUID loser = winner.equals(session.getPlayer1()) ? session.getPlayer2() : session.getPlayer1();
            return new DuelResult(winner, loser, DuelResult.Reason.TIMEOUT, session.getType());
        }

        return DuelResult.draw(session.getType());
    }

    private int countAlive(PlayerBattleActor actor) {
        int alive = 0;
        for (BattlePokemon bp : actor.getPokemonList()) {
            if (bp.getHealth() > 0) alive++;
        }
        return alive;
    }

    /**
     * Fainted Pokémon and those with a max health of zero are skipped, which also avoids dividing
     * by zero.
     */
    private double hpPercentageSum(PlayerBattleActor actor) {
        double sum = 0;
        for (BattlePokemon bp : actor.getPokemonList()) {
            if (bp.getHealth() > 0 && bp.getMaxHealth() > 0) {
                sum += (double) bp.getHealth() / bp.getMaxHealth();
            }
        }
        return sum;
    }

    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (server == null) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        UUID uuid = player.getUUID();

        DuelSession session = activeDuels.get(uuid);
        // An IN_BATTLE duel first has its Cobblemon battle closed, then ends as a disconnect loss
        // for the player who left.
        if (session != null && session.getState() == DuelState.IN_BATTLE) {
            UUID opponentUuid = session.getOpponent(uuid);
            // Close the Cobblemon battle
            if (session.getBattleId() != null) {
                PokemonBattle battle = BattleRegistry.INSTANCE
                    .getBattle(session.getBattleId());
                if (battle != null) {
                    BattleRegistry.INSTANCE.closeBattle(battle);
                }
            }
            DuelResult result = new DuelResult(opponentUuid, uuid, DuelResult.Reason.DISCONNECT, session.getType());
            finalizeDuel(session, result);
        }

        // Catches sessions in any other non-ended state, such as TELEPORTING; after the block
        // above has run, the state is ENDED and this is skipped.
        if (session != null && session.getState() != DuelState.ENDED) {
            UUID opponentUuid = session.getOpponent(uuid);
            DuelResult result = new DuelResult(opponentUuid, uuid, DuelResult.Reason.DISCONNECT, session.getType());
            finalizeDuel(session, result);
        }

        List<UUID> toRemove = new ArrayList<>();
        // Challenges the leaver issued are collected first and then removed, with each target
        // told; the leaver's own busy flag is cleared at the end of the method.
        for (Map.Entry<UUID, DuelSession> entry : pendingChallenges.entrySet()) {
            if (entry.getValue().getPlayer1().equals(uuid)) {
                toRemove.add(entry.getKey());
            }
        }
        for (UUID targetUuid : toRemove) {
            DuelSession pending = pendingChallenges.remove(targetUuid);
            if (pending != null) {
                ServerPlayer target = server.getPlayerList().getPlayer(targetUuid);
                if (target != null) {
                    target.sendSystemMessage(CarenaLang.msg("carena.challenge.challenger_left").withStyle(ChatFormatting.RED));
                }
            }
        }

        // A challenge aimed at the leaver is dropped and its challenger freed.
        DuelSession pendingAsTarget = pendingChallenges.remove(uuid);
        if (pendingAsTarget != null) {
            busyPlayers.remove(pendingAsTarget.getPlayer1());
            ServerPlayer challenger = server.getPlayerList().getPlayer(pendingAsTarget.getPlayer1());
            if (challenger != null) {
                challenger.sendSystemMessage(CarenaLang.msg("carena.challenge.target_left").withStyle(ChatFormatting.RED));
            }
        }

        // The leaver's queue entries and bar are removed, whichever queue they were in.
        normalQueue.remove(uuid);
        rankedQueue.remove(uuid);
        removeBossBar(uuid);

        arenaManager.removeSpectator(uuid);
        spectatorOrigins.remove(uuid);

        // A player whose duel still waits for an arena stays busy, so that after logging back in
        // they cannot start a second duel; the session is dropped if they are offline at its turn.
        if (waitingForArena.stream().noneMatch(s -> s.involves(uuid))) busyPlayers.remove(uuid);
    }

    /**
     * Only IN_BATTLE duels are finalized here, so events that arrive after the duel has ended are
     * ignored.
     */
    public void onBattleVictory(UUID winnerUuid, UUID loserUuid) {
        DuelSession session = activeDuels.get(winnerUuid);
        if (session == null) session = activeDuels.get(loserUuid);
        if (session == null) return;
        if (session.getState() != DuelState.IN_BATTLE) return;

        DuelResult result = new DuelResult(winnerUuid, loserUuid, DuelResult.Reason.VICTORY, session.getType());
        finalizeDuel(session, result);
    }

    /**
     * The fleeing player loses. The battle is closed before finalizing, and duels that are not
     * IN_BATTLE are ignored.
     */
    public void onBattleFled(UUID fleeingPlayerUuid) {
        DuelSession session = activeDuels.get(fleeingPlayerUuid);
        if (session == null) return;
        if (session.getState() != DuelState.IN_BATTLE) return;

        UUID opponentUuid = session.getOpponent(fleeingPlayerUuid);
        DuelResult result = new DuelResult(opponentUuid, fleeingPlayerUuid, DuelResult.Reason.FLEE, session.getType());

        if (session.getBattleId() != null) {
            PokemonBattle battle = BattleRegistry.INSTANCE.getBattle(session.getBattleId());
            if (battle != null) BattleRegistry.INSTANCE.closeBattle(battle);
        }

        finalizeDuel(session, result);
    }

    /**
     * Sent to every online player; a draw shows no names, and any other result shows both names
     * and the winner's delta.
     */
    private void broadcastResult(DuelResult result, EloResult eloResult) {
        MutableComponent msg;

        if (result.getReason() == DuelResult.Reason.DRAW) {
            msg = Component.literal("[CArena] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(CarenaLang.get("carena.result.draw")).withStyle(ChatFormatting.WHITE));
        } else {
            String winnerName = getPlayerName(result.getWinner());
            String loserName = getPlayerName(result.getLoser());
            // Shows "+" and the winner's delta for ranked results, and "0" when no ELO was
            // computed.
            String winnerDeltaStr = eloResult != null ? "+" + eloResult.getWinnerDelta() : "0";

            msg = Component.literal("[CArena] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(CarenaLang.get("carena.result.winner", winnerName, loserName, winnerDeltaStr))
                    .withStyle(ChatFormatting.YELLOW));
        }

        server.getPlayerList().broadcastSystemMessage(msg, false);
    }

    /**
     * Chooses one message: the division reveal when placement has just finished, a placement
     * progress count while it is unfinished, otherwise the ELO progress line unless the player was
     * promoted, since the promotion announcement shows its own.
     */
    private void sendEloUpdateMessage(ServerPlayer player, PlayerRecord record, int delta,
                                      Division division, boolean placementJustCompleted, boolean promoted) {
        if (player == null) return;

        if (placementJustCompleted) {
            sendPlacementReveal(player, record, division);
        } else if (!record.isPlacementComplete()) {
            int played = record.getPlacementMatchesPlayed();
            player.sendSystemMessage(CarenaLang.msg("carena.placement.progress",
                played, PlayerRecord.PLACEMENT_MATCHES_REQUIRED));
        } else if (!promoted) {
            sendEloProgressMessage(player, record, delta, division);
        }
    }

    /**
     * The delta gets an explicit "+" when zero or positive; a negative delta already carries its
     * sign.
     */
    private void sendEloProgressMessage(ServerPlayer player, PlayerRecord record, int delta, Division division) {
        int elo = record.getElo();
        int toNext = DivisionManager.eloToNextDivision(elo);
        String bar = buildProgressBar(elo, division);
        String deltaStr = delta >= 0 ? "+" + delta : String.valueOf(delta);

        MutableComponent msg;
        // Zero points to the next division means the player is in the top division, which uses the
        // max-rank text.
        if (toNext == 0) {
            msg = CarenaLang.msg("carena.elo.update.max", elo, deltaStr, bar, division.displayName);
        } else {
            msg = CarenaLang.msg("carena.elo.update", elo, deltaStr, bar, division.displayName, toNext);
        }

        player.sendSystemMessage(msg);
    }

    /**
     * Title timings are 10 ticks fade-in, 80 ticks on screen and 20 ticks fade-out, shown in the
     * division's color and bold.
     */
    private void sendPlacementReveal(ServerPlayer player, PlayerRecord record, Division division) {
        ChatFormatting divColor = getChatFormatting(division.colorName);

        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 80, 20));
        Component title = Component.literal(division.badge + " " + division.displayName)
            .withStyle(divColor, ChatFormatting.BOLD);
        player.connection.send(new ClientboundSetTitleTextPacket(title));
        Component sub = Component.literal(CarenaLang.get("carena.placement.reveal.subtitle"));
        player.connection.send(new ClientboundSetSubtitleTextPacket(sub));

        int wins = record.getPlacementWins();
        // Losses are the placement matches played minus the placement wins.
        int losses = record.getPlacementMatchesPlayed() - wins;
        player.sendSystemMessage(CarenaLang.msg("carena.placement.reveal", wins, losses, division.displayName));
    }

    /**
     * Shows the title to the player, announces the promotion to the whole server, then sends the
     * progress line with "+0", because the ELO change was already reported.
     */
    private void sendPromotionAnnouncement(ServerPlayer player, Division division) {
        ChatFormatting divColor = getChatFormatting(division.colorName);

        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 80, 20));
        Component title = Component.literal(division.badge + " " + division.displayName)
            .withStyle(divColor, ChatFormatting.BOLD);
        player.connection.send(new ClientboundSetTitleTextPacket(title));
        Component sub = Component.literal(CarenaLang.get("carena.promotion.subtitle"));
        player.connection.send(new ClientboundSetSubtitleTextPacket(sub));

        String playerName = player.getGameProfile().getName();
        server.getPlayerList().broadcastSystemMessage(
            CarenaLang.msg("carena.promotion.broadcast", playerName, division.displayName), false);

        PlayerRecord record = rankingManager.getRecord(player.getUUID());
        if (record != null) {
            int toNext = DivisionManager.eloToNextDivision(record.getElo());
            String bar = buildProgressBar(record.getElo(), division);
            if (toNext == 0) {
                player.sendSystemMessage(CarenaLang.msg("carena.elo.update.max",
                    record.getElo(), "+0", bar, division.displayName));
            } else {
                player.sendSystemMessage(CarenaLang.msg("carena.elo.update",
                    record.getElo(), "+0", bar, division.displayName, toNext));
            }
        }
    }

    /**
     * Fills ten cells in proportion to the ELO gained within the division. Example: a division
     * starting at 1000 with the next at 1200 and ELO 1150 gives 150 * 10 / 200 = 7.5, truncated to
     * 7 full and 3 light cells. The last division is always full, and the clamp keeps ELO outside
     * the range within 0 to 10.
     */
    static String buildProgressBar(int elo, Division division) {
        Division[] values = Division.values();
        int idx = division.ordinal();
        if (idx == values.length - 1) {
            return "\u2588".repeat(10);
        }
        int min = division.minElo;
        int max = values[idx + 1].minElo;
        int range = max - min;
        int filled = range > 0 ? (int) ((elo - min) * 10.0 / range) : 0;
        filled = Math.max(0, Math.min(10, filled));
        return "\u2588".repeat(filled) + "\u2591".repeat(10 - filled);
    }

    /**
     * Maps the division's color name to a chat color; unknown names fall back to white.
     */
    private static ChatFormatting getChatFormatting(String colorName) {
        return switch (colorName) {
            case "GRAY" -> ChatFormatting.GRAY;
            case "DARK_RED" -> ChatFormatting.DARK_RED;
            case "WHITE" -> ChatFormatting.WHITE;
            case "GOLD" -> ChatFormatting.GOLD;
            case "AQUA" -> ChatFormatting.AQUA;
            case "BLUE" -> ChatFormatting.BLUE;
            case "LIGHT_PURPLE" -> ChatFormatting.LIGHT_PURPLE;
            default -> ChatFormatting.WHITE;
        };
    }

    /**
     * Uses the online player's name first, then the server's profile cache, and finally the first
     * eight characters of the UUID text; a null UUID gives "???".
     */
    private String getPlayerName(UUID uuid) {
        if (uuid == null) return "???";
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        if (player != null) return player.getName().getString();
        Optional<GameProfile> profile = server.getProfileCache().get(uuid);
        if (profile.isPresent()) return profile.get().getName();
        return uuid.toString().substring(0, 8);
    }

    public boolean isPlayerBusy(UUID uuid) {
        return busyPlayers.contains(uuid);
    }

    public DuelSession getActiveDuel(UUID uuid) {
        return activeDuels.get(uuid);
    }

    /**
     * This does not release the arena. Callers that hold one must release it themselves. A
     * tournament duel ended here without a battle result drops its callback; when both players are
     * online (the battle could not start) player1 wins, as in the no-show check's fallback. With a
     * player offline that check decides the walkover.
     */
    private void cleanupSession(DuelSession session) {
        busyPlayers.remove(session.getPlayer1());
        busyPlayers.remove(session.getPlayer2());
        activeDuels.remove(session.getPlayer1());
        activeDuels.remove(session.getPlayer2());
        session.transitionToEnded();
        // Only tournament sessions look up a callback, and only under player1; it is removed
        // whether or not it runs.
        BiConsumer<UUID, UUID> cb = session.getType().isTournament() ? tournamentCallbacks.remove(session.getPlayer1()) : null;
        if (cb != null && server.getPlayerList().getPlayer(session.getPlayer1()) != null
                && server.getPlayerList().getPlayer(session.getPlayer2()) != null) {
            cb.accept(session.getPlayer1(), session.getPlayer2());
        }
    }

    /**
     * Sends the target a single chat line with clickable buttons that run /challenge accept and
     * /challenge decline, with localized labels and hover text.
     */
    private void sendChallengeNotification(ServerPlayer target, String challengerName) {
        MutableComponent accept = Component.literal(CarenaLang.get("carena.challenge.accept_button"))
            .withStyle(style -> style
                .withColor(ChatFormatting.GREEN)
                .withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/challenge accept"))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(CarenaLang.get("carena.challenge.accept_hover")))));

        MutableComponent decline = Component.literal(CarenaLang.get("carena.challenge.decline_button"))
            .withStyle(style -> style
                .withColor(ChatFormatting.RED)
                .withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/challenge decline"))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(CarenaLang.get("carena.challenge.decline_hover")))));

        MutableComponent message = Component.literal("[CArena] ").withStyle(ChatFormatting.GOLD)
            .append(Component.literal(CarenaLang.get("carena.challenge.notification", challengerName)).withStyle(ChatFormatting.WHITE))
            .append(accept).append(Component.literal(" ")).append(decline);

        target.sendSystemMessage(message);
    }

    /**
     * Starts at most one waiting session per call, except when it skips sessions whose players are
     * offline.
     */
    private void processWaitingForArena() {
        if (waitingForArena.isEmpty()) return;

        // Looks for a free arena and then occupies it by name, where startDuel does both with
        // allocateArena.
        ArenaData arena = arenaManager.getAvailableArena();
        if (arena == null) return;

        DuelSession session = waitingForArena.remove(0);

        ServerPlayer p1 = server.getPlayerList().getPlayer(session.getPlayer1());
        ServerPlayer p2 = server.getPlayerList().getPlayer(session.getPlayer2());

        // A session with an offline player is dropped through cleanupSession, and the next one is
        // tried by recursion with the same free arena.
        if (p1 == null || p2 == null) {
            cleanupSession(session);
            processWaitingForArena();
            return;
        }

        arenaManager.occupyArena(arena.getName());
        session.transitionToTeleporting(arena.getName());
        teleportToDuel(session, arena);
        startBattleForSession(session);
    }

    public MatchmakingQueue getNormalQueue() { return normalQueue; }
    public MatchmakingQueue getRankedQueue() { return rankedQueue; }
}
