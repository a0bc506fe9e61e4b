package com.cyvenor.carena.bossraid.raiddens;

import com.cobblemon.mod.common.api.Priority;
import com.cyvenor.carena.bossraid.BossRaidManager;
import com.cyvenor.carena.config.CarenaConfig;
import com.necro.raid.dens.common.events.RaidBattleStartEvent;
import com.necro.raid.dens.common.events.RaidEndEvent;
import com.necro.raid.dens.common.events.RaidEvents;

import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Active integration with Cobblemon Raid Dens.
 * Subscribes to the RAID_END and RAID_BATTLE_START events and dispatches
 * the /crd dens command via the server command system.
 */
public class ActiveRaidDensIntegration implements RaidDensIntegration {

    private static final Logger LOGGER = LoggerFactory.getLogger("CArena");

    private BossRaidManager manager;
    private MinecraftServer server;

    /** Position of the tracked raid den (null when no raid is active from our side) */
    private BlockPos trackedDenPos;

    /** Players currently battling the tracked den */
    private final Set<UUID> activeBattlers = ConcurrentHashMap.newKeySet();

    /** Tracks whether ANY participant won during this raid session */
    private boolean anyWon = false;

    @Override
    public void registerEvents(BossRaidManager manager, MinecraftServer server) {
        this.manager = manager;
        this.server = server;

        // The Raid Dens event API takes Kotlin functions, so each handler must return
        // Unit.INSTANCE.
        RaidEvents.RAID_END.subscribe(Priority.NORMAL, (RaidEndEvent event) -> {
            onRaidEnd(event);
            return Unit.INSTANCE;
        });

        RaidEvents.RAID_BATTLE_START.subscribe(Priority.NORMAL, (RaidBattleStartEvent event) -> {
            // Battle starts are recorded only while a den is tracked; otherwise they are ignored.
            if (trackedDenPos != null) {
                UUID playerUuid = event.getPlayer().getUUID();
                activeBattlers.add(playerUuid);
                LOGGER.info("[CArena] RaidDens: Player {} joined raid battle", playerUuid);
            }
            return Unit.INSTANCE;
        });

        LOGGER.info("[CArena] RaidDens integration: event subscriptions registered");
    }

    @Override
    public boolean spawnDen(String bossSpecies, int level) {
        // Returns false without tracking anything when called before registerEvents or when the
        // overworld is unavailable.
        if (server == null) return false;

        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) return false;

        // Find spawn position: random offset within the radius around the world spawn
        BlockPos worldSpawn = overworld.getSharedSpawnPos();
        int spawnRadius = CarenaConfig.CONFIG.bossRaidSpawnRadius.get();
        Random rng = new Random();
        // Offsets fall in [-spawnRadius, spawnRadius]. For example, a radius of 50 gives
        // nextInt(101), which is 0..100, minus 50, which is -50..50. The radius must be zero or
        // more, otherwise the bound is not positive and nextInt throws before the try block.
        int dx = rng.nextInt(spawnRadius * 2 + 1) - spawnRadius;
        int dz = rng.nextInt(spawnRadius * 2 + 1) - spawnRadius;
        int x = worldSpawn.getX() + dx;
        int z = worldSpawn.getZ() + dz;
        // MOTION_BLOCKING_NO_LEAVES gives the first free Y above the topmost solid non-leaf block,
        // so the den lands on the ground rather than on a tree canopy.
        int y = overworld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos pos = new BlockPos(x, y, z);

        // Build and dispatch the /crd dens command
        String cmd = String.format("crd dens %d %d %d boss=cobblemonraiddens:%s",
                pos.getX(), pos.getY(), pos.getZ(), bossSpecies.toLowerCase());

        try {
            // The dispatcher itself is used because performPrefixedCommand reports a failed command
            // to the source instead of throwing it.
            server.getCommands().getDispatcher().execute(
                    cmd,
                    server.createCommandSourceStack().withPermission(4).withSuppressedOutput()
            );
            // Tracking starts only after the command dispatch returns without throwing. Battlers
            // and the win flag are reset so a new session never inherits state from the previous
            // one.
            this.trackedDenPos = pos;
            this.activeBattlers.clear();
            this.anyWon = false;

            LOGGER.info("[CArena] RaidDens: Den spawned at [{}, {}, {}] with boss {}",
                    pos.getX(), pos.getY(), pos.getZ(), bossSpecies);
            return true;
        } catch (Exception e) {
            // On failure the tracked state is left as it was, so any den tracked earlier stays
            // tracked.
            LOGGER.error("[CArena] RaidDens: Failed to dispatch /crd dens command: {}", e.getMessage());
            return false;
        }
    }

    @Override
    public void shutdown() {
        this.trackedDenPos = null;
        this.activeBattlers.clear();
        this.anyWon = false;
        LOGGER.info("[CArena] RaidDens integration: shutdown");
    }

    @Override
    public boolean isActive() {
        // Always true for this implementation.
        return true;
    }

    /**
     * Forwards the end of a participant's battle to the boss raid manager; battles of players
     * not battling the tracked den (e.g. duels) are not raid battles.
     */
    public void onParticipantBattleEnd(UUID playerUuid, boolean playerWon, int damageDealt) {
        if (manager != null && activeBattlers.contains(playerUuid)) {
            manager.onRaidDensParticipantEnd(playerUuid, playerWon, damageDealt);
        }
    }

    /**
     * Returns the tracked den position.
     */
    public BlockPos getTrackedDenPos() {
        return trackedDenPos;
    }

    /**
     * Clears the tracked den after the raid ends.
     */
    public void clearTrackedDen() {
        this.trackedDenPos = null;
        this.activeBattlers.clear();
        this.anyWon = false;
    }

    private void onRaidEnd(RaidEndEvent event) {
        // Events that arrive while nothing is tracked, or from players not battling the tracked den,
        // are dropped.
        UUID playerUuid = event.player().getUUID();
        if (trackedDenPos == null || !activeBattlers.contains(playerUuid)) return;  // not our den

        boolean isWin = event.isWin();

        // Track whether ANY participant wins this raid session
        if (isWin) {
            anyWon = true;
        }

        // Remove this participant from active battlers
        activeBattlers.remove(playerUuid);

        LOGGER.info("[CArena] RaidDens: RAID_END for player {} (win={}). Remaining battlers: {}",
                playerUuid, isWin, activeBattlers.size());

        // If ALL participants have finished their battles, end the raid
        if (activeBattlers.isEmpty()) {
            LOGGER.info("[CArena] RaidDens: All participants finished. anyWon={}", anyWon);
            if (manager != null) {
                manager.endRaid(anyWon);
            }
            clearTrackedDen();
        }
    }
}
