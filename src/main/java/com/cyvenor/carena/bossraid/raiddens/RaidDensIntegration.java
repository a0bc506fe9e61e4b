package com.cyvenor.carena.bossraid.raiddens;

import com.cyvenor.carena.bossraid.BossRaidManager;

import net.minecraft.server.MinecraftServer;

/**
 * Interface for Cobblemon Raid Dens integration.
 *
 * Implementations control how CArena interacts with Raid Dens:
 *   - NoOp: Cobblemon Raid Dens is not installed
 *   - Active: Cobblemon Raid Dens is present and we manage events/dispatch commands
 */
public interface RaidDensIntegration {

    /**
     * Subscribes to events and stores the manager and server references.
     */
    void registerEvents(BossRaidManager manager, MinecraftServer server);

    /**
     * Spawns a raid den at a random location within the configured radius.
     * @param bossSpecies The base species name (e.g. "rayquaza")
     * @param level Boss level hint
     * @return true if the den was successfully spawned, false otherwise
     */
    boolean spawnDen(String bossSpecies, int level);

    /**
     * Cleans up tracked state.
     */
    void shutdown();

    /**
     * Returns true if this integration is actively managing events.
     */
    boolean isActive();
}
