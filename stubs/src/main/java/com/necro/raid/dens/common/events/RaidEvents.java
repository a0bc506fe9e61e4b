// Stand-in for Cobblemon Raid Dens' RaidEvents: the raid events, subscribed with (Priority, Function1) and emitted by the host or a test.
package com.necro.raid.dens.common.events;

import com.cobblemon.mod.common.api.reactive.EventObservable;

public final class RaidEvents {

    public static final EventObservable<RaidBattleStartEvent> RAID_BATTLE_START = new EventObservable<>();

    public static final EventObservable<RaidEndEvent> RAID_END = new EventObservable<>();

    private RaidEvents() {
    }
}
