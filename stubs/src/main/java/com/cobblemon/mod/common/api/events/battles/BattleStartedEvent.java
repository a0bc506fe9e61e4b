// Stand-in for Cobblemon's BattleStartedEvent: a battle has started (Post: after it is registered).
package com.cobblemon.mod.common.api.events.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;

public abstract class BattleStartedEvent {

    private final PokemonBattle battle;

    protected BattleStartedEvent(PokemonBattle battle) {
        this.battle = battle;
    }

    public PokemonBattle getBattle() {
        return battle;
    }

    public static class Post extends BattleStartedEvent {

        public Post(PokemonBattle battle) {
            super(battle);
        }
    }
}
