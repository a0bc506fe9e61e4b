/*
 * Connects Cobblemon battle events to the duel and boss raid managers, which are injected through
 * static setters and stay null until set; register subscribes the listeners. When a raid is
 * active, a victory first goes through boss raid handling. It is then processed further only if
 * every actor on both sides is a player: it is logged, its Showdown log is stored for ranked duel
 * replays, and it is reported to DuelManager. Flee events are read through reflection by method
 * name, and failures there are only logged at debug level.
 */
package com.cyvenor.carena.battle;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.npc.NPCBattleActor;
import com.cyvenor.carena.bossraid.BossRaidManager;
import com.cyvenor.carena.bossraid.raiddens.ActiveRaidDensIntegration;
import com.cyvenor.carena.bossraid.raiddens.RaidDensIntegration;
import com.cyvenor.carena.duel.DuelManager;
import com.cyvenor.carena.duel.DuelSession;
import com.cyvenor.carena.web.ReplayCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles Cobblemon battle events.
 *
 * Event flow:
 * 1. BATTLE_STARTED → onBattleStarted() → logs PvP battles
 * 2. BATTLE_VICTORY  → onBattleVictory() → boss raid handling, replay capture, duelManager.onBattleVictory()
 * 3. BATTLE_FLED     → onBattleFled()    → duelManager.onBattleFled() with the fleeing player
 */
public class BattleEventHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("CArena");
    /**
     * Unset until setDuelManager runs. Every use checks for null, so battles that end before
     * injection skip duel handling.
     */
    private static DuelManager duelManager;
    /**
     * Checked for null in onBattleVictory; the raid helper methods dereference it and rely on that
     * check having passed.
     */
    private static BossRaidManager bossRaidManager;

    public static void setDuelManager(DuelManager manager) {
        duelManager = manager;
    }

    public static void setBossRaidManager(BossRaidManager manager) {
        bossRaidManager = manager;
    }

    public static void register() {
        CobblemonEvents.BATTLE_STARTED_POST.subscribe(event -> onBattleStarted(event));
        CobblemonEvents.BATTLE_VICTORY.subscribe(event -> onBattleVictory(event));
        LOGGER.info("[CArena] Subscribed to Cobblemon battle events");

        // BATTLE_FLED may not be available in every Cobblemon API version
        try {
            // Catching NoSuchFieldError as well as Exception lets registration finish when
            // BATTLE_FLED cannot be linked. The started and victory listeners are already
            // subscribed by that point.
            CobblemonEvents.BATTLE_FLED.subscribe(event -> onBattleFled(event));
            LOGGER.info("[CArena] Subscribed to BATTLE_FLED event");
        } catch (Exception | NoSuchFieldError e) {
            LOGGER.warn("[CArena] BATTLE_FLED event not available, flee detection disabled");
        }
    }

    private static void onBattleStarted(BattleStartedEvent.Post event) {
        PokemonBattle battle = event.getBattle();

        // Copies the actors into a list so they can be scanned twice: once for the PvP check and
        // once for logging.
        List<BattleActor> actors = new ArrayList<>();
        for (var actor : battle.getActors()) {
            actors.add(actor);
        }

        // allMatch is true for an empty actor list, so a battle with no actors would pass and log
        // only the header.
        boolean isPvP = actors.stream().allMatch(actor -> actor instanceof PlayerBattleActor);
        if (!isPvP) return;

        LOGGER.info("[CArena] === PvP Battle Started ===");

        for (BattleActor actor : actors) {
            // This cast cannot fail because the check above matched every actor as a player.
            PlayerBattleActor player = (PlayerBattleActor) actor;
            UUID uuid = player.getUuid();
            String name = player.getName().getString();
            LOGGER.info("[CArena] Player: {} (UUID: {})", name, uuid);
        }
    }

    private static void onBattleVictory(BattleVictoryEvent event) {
        List<BattleActor> winners = event.getWinners();
        List<BattleActor> losers = event.getLosers();

        // Handle boss raid battle end
        if (bossRaidManager != null && bossRaidManager.isActive()) {
            handleBossRaidVictory(winners, losers);
            // Also handle RaidDens victory if in RaidDens mode
            if (bossRaidManager.isRaidDensMode()) {
                handleRaidDensVictory(winners, losers);
            }
            // Don't return - fall through to duel handling if duels are also active
        }

        // A raid battle fails this check on its NPC actor and stops here, so it never reaches duel
        // logging or DuelManager.
        boolean allPlayers = winners.stream().allMatch(a -> a instanceof PlayerBattleActor)
                && losers.stream().allMatch(a -> a instanceof PlayerBattleActor);

        if (!allPlayers) return;

        LOGGER.info("[CArena] === PvP Battle Ended ===");

        for (BattleActor winner : winners) {
            PlayerBattleActor pw = (PlayerBattleActor) winner;
            LOGGER.info("[CArena] WINNER: {} (UUID: {})", pw.getName().getString(), pw.getUuid());
            logPokemonDetails(pw);
        }

        for (BattleActor loser : losers) {
            PlayerBattleActor pl = (PlayerBattleActor) loser;
            LOGGER.info("[CArena] LOSER: {} (UUID: {})", pl.getName().getString(), pl.getUuid());
            logPokemonDetails(pl);
        }

        // Snapshot battle log for replay viewer (must happen before cleanup)
        if (duelManager != null) {
            PokemonBattle battle = event.getBattle();
            DuelSession session = duelManager.getSessionByBattleId(battle.getBattleId());
            // Only ranked sessions are captured; unranked duels and battles with no session are
            // skipped.
            if (session != null && session.getType().isRanked()) {
                // Copied into a new list so the stored replay stays fixed if the battle's message
                // list changes afterwards.
                List<String> logSnapshot = new ArrayList<>(battle.getShowdownMessages());
                ReplayCollector.INSTANCE.store(battle.getBattleId(), logSnapshot);
                LOGGER.info("[CArena] Captured {} replay lines for battle {}", logSnapshot.size(), battle.getBattleId());
            }
        }

        // Only the first winner and first loser are passed. In a battle with several players per
        // side, the others are not reported to DuelManager.
        if (duelManager != null && !winners.isEmpty() && !losers.isEmpty()) {
            PlayerBattleActor winnerActor = (PlayerBattleActor) winners.get(0);
            PlayerBattleActor loserActor = (PlayerBattleActor) losers.get(0);
            duelManager.onBattleVictory(winnerActor.getUuid(), loserActor.getUuid());
        }
    }

    /**
     * Handles victory for boss raid battles against the boss NPC.
     */
    private static void handleBossRaidVictory(List<BattleActor> winners, List<BattleActor> losers) {
        // For RaidDens mode, boss NPC tracking is not used.
        if (bossRaidManager.isRaidDensMode()) {
            return;
        }

        // Check if this battle involves the boss NPC
        PlayerBattleActor playerActor = null;
        NPCBattleActor npcActor = null;
        boolean playerWon = false;

        for (BattleActor actor : winners) {
            // Among winners, a later match overwrites an earlier one; the loser loop then fills
            // only the slots still empty.
            if (actor instanceof PlayerBattleActor pa) playerActor = pa;
            if (actor instanceof NPCBattleActor na) npcActor = na;
        }
        for (BattleActor actor : losers) {
            if (actor instanceof PlayerBattleActor pa && playerActor == null) playerActor = pa;
            if (actor instanceof NPCBattleActor na && npcActor == null) npcActor = na;
        }

        if (playerActor == null || npcActor == null) return;

        // Check if the NPC is our boss
        if (npcActor.getNpc() != bossRaidManager.getBossNpc()) return;

        // The player won if any winner is a player
        playerWon = winners.stream().anyMatch(a -> a instanceof PlayerBattleActor);

        // Calculate damage dealt to boss from Pokemon health deltas
        int damageDealt = 0;
        try {
            // Sum the HP lost by each boss Pokemon
            for (BattlePokemon bp : npcActor.getPokemonList()) {
                int maxHp = bp.getMaxHealth();
                int currentHp = Math.max(0, bp.getHealth());
                damageDealt += (maxHp - currentHp);
            }
        } catch (Exception e) {
            LOGGER.warn("[CArena] Could not calculate boss damage: {}", e.getMessage());
        }

        LOGGER.info("[CArena] Boss raid battle ended: {} {} (damage: {})",
                playerActor.getName().getString(), playerWon ? "WON" : "LOST", damageDealt);

        // Notify boss raid manager
        bossRaidManager.onBossFightEnd(playerActor.getUuid(), playerWon, damageDealt);
    }

    /**
     * Handles victory event for RaidDens boss battles.
     * Called when a participant wins or loses against the RaidDens boss.
     */
    private static void handleRaidDensVictory(List<BattleActor> winners, List<BattleActor> losers) {
        // playerWon becomes true as soon as any winner is a player; losers are searched only when
        // no winner is a player.
        PlayerBattleActor playerActor = null;
        boolean playerWon = false;

        for (BattleActor actor : winners) {
            if (actor instanceof PlayerBattleActor pa) {
                playerActor = pa;
                playerWon = true;
            }
        }
        if (playerActor == null) {
            for (BattleActor actor : losers) {
                if (actor instanceof PlayerBattleActor pa) {
                    playerActor = pa;
                }
            }
        }

        if (playerActor == null) return;

        // Calculate damage dealt to boss from Pokemon health deltas
        int damageDealt = 0;
        try {
            // Determine which actor is the boss (not a player)
            List<BattleActor> bossActors = playerWon ? losers : winners;
            for (BattleActor actor : bossActors) {
                if (actor instanceof PlayerBattleActor) continue;
                // Calculate damage from the boss's perspective: lost HP = damage dealt to boss
                for (BattlePokemon bp : actor.getPokemonList()) {
                    int maxHp = bp.getMaxHealth();
                    int currentHp = Math.max(0, bp.getHealth());
                    // Same HP-delta sum as the boss raid path: max HP minus clamped current HP,
                    // added over every boss Pokemon.
                    damageDealt += (maxHp - currentHp);
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[CArena] Could not calculate RaidDens boss damage: {}", e.getMessage());
        }

        LOGGER.info("[CArena] RaidDens battle ended: {} {} (damage: {})",
                playerActor.getName().getString(), playerWon ? "WON" : "LOST", damageDealt);

        // Notify the raiddens integration
        RaidDensIntegration integration = bossRaidManager.getRaidDensIntegration();
        // Integrations that are not ActiveRaidDensIntegration are not notified, although the
        // result has already been logged.
        if (integration instanceof ActiveRaidDensIntegration ardi) {
            ardi.onParticipantBattleEnd(playerActor.getUuid(), playerWon, damageDealt);
        }
    }

    /**
     * Handles BATTLE_FLED events from Cobblemon.
     * Called when a player flees from a battle.
     */
    private static void onBattleFled(Object event) {
        try {
            // Looks up a public no-argument getPlayer method on the event's runtime class. A
            // missing method or a failed invocation is caught below.
            Object player = event.getClass().getMethod("getPlayer").invoke(event);
            // Any result that is not a PlayerBattleActor is ignored without logging.
            if (player instanceof PlayerBattleActor pba) {
                UUID fleeingUuid = pba.getUuid();
                LOGGER.info("[CArena] Player fled battle: {}", pba.getName().getString());

                if (duelManager != null) {
                    duelManager.onBattleFled(fleeingUuid);
                }
            }
        } catch (Exception e) {
            LOGGER.debug("[CArena] Could not process BATTLE_FLED event: {}", e.getMessage());
        }
    }

    private static void logPokemonDetails(PlayerBattleActor actor) {
        try {
            var pokemonList = actor.getPokemonList();
            int alive = 0;
            for (var bp : pokemonList) {
                int currentHp = bp.getHealth();
                int maxHp = bp.getMaxHealth();
                String species = bp.getOriginalPokemon().getSpecies().getName();
                LOGGER.info("[CArena]   Pokemon: {} HP: {}/{}", species, currentHp, maxHp);
                // Only Pokemon with HP above zero count as alive; fainted ones still count toward
                // the total.
                if (currentHp > 0) alive++;
            }
            LOGGER.info("[CArena]   Alive: {}/{}", alive, pokemonList.size());
        } catch (Exception e) {
            // A failure here affects only logging; the victory handling that called this method
            // continues.
            LOGGER.debug("[CArena]   Could not read Pokemon details: {}", e.getMessage());
        }
    }
}
