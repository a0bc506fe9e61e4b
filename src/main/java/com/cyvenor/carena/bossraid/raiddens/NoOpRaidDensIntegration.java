package com.cyvenor.carena.bossraid.raiddens;

import com.cyvenor.carena.bossraid.BossRaidManager;

import net.minecraft.server.MinecraftServer;

/**
 * No-op implementation used when Cobblemon Raid Dens is not installed.
 * All methods are stubs that do nothing.
 */
public class NoOpRaidDensIntegration implements RaidDensIntegration {

    @Override
    public void registerEvents(BossRaidManager manager, MinecraftServer server) {
        // Nothing to do
    }

    @Override
    public boolean spawnDen(String bossSpecies, int level) {
        // Always reports failure, so callers never treat a den as spawned.
        return false;
    }

    @Override
    public void shutdown() {
        // Nothing to do
    }

    @Override
    public boolean isActive() {
        // False tells callers that no events are subscribed.
        return false;
    }
}
