// Stand-in for Cobblemon Raid Dens' RaidBattleStartEvent: a player started a battle against a raid boss.
package com.necro.raid.dens.common.events;

import net.minecraft.server.level.ServerPlayer;

public class RaidBattleStartEvent {

    private final ServerPlayer player;

    public RaidBattleStartEvent(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
