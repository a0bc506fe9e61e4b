// Stand-in for Cobblemon's CobblemonEvents: the battle events; victory and flight end and close the battle.
package com.cobblemon.mod.common.api.events;

import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.reactive.EventObservable;
import com.cobblemon.mod.common.battles.BattleRegistry;

import java.util.List;

public final class CobblemonEvents {

    public static final EventObservable<BattleStartedEvent.Post> BATTLE_STARTED_POST = new EventObservable<>();

    /**
     * Emitting this or BATTLE_FLED ends and closes the battle, while Cobblemon's events only
     * report a battle already ended.
     */
    public static final EventObservable<BattleVictoryEvent> BATTLE_VICTORY = new EventObservable<>(
            event -> event.getBattle().end(event.getWinners()),
            event -> BattleRegistry.INSTANCE.closeBattle(event.getBattle()));

    public static final EventObservable<BattleFledEvent> BATTLE_FLED = new EventObservable<>(
            event -> event.getBattle().end(List.of()),
            event -> BattleRegistry.INSTANCE.closeBattle(event.getBattle()));

    private CobblemonEvents() {
    }
}
