// Stand-in for Cobblemon's PokemonBattle: two actors under an id; no engine runs, the battle ends on BATTLE_VICTORY/BATTLE_FLED or close.
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BattleFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PokemonBattle {

    private final UUID battleId = UUID.randomUUID();
    private final BattleActor side1;
    private final BattleActor side2;
    private final List<String> showdownMessages = new CopyOnWriteArrayList<>();
    private boolean ended;

    public PokemonBattle(BattleFormat format, BattleActor side1, BattleActor side2) {
        this.side1 = side1;
        this.side2 = side2;
        showdownMessages.add("|gametype|" + format);
        showdownMessages.add("|player|p1|" + side1.getName().getString());
        showdownMessages.add("|player|p2|" + side2.getName().getString());
        showdownMessages.add("|start");
    }

    public UUID getBattleId() {
        return battleId;
    }

    public List<BattleActor> getActors() {
        List<BattleActor> actors = new ArrayList<>();
        actors.add(side1);
        actors.add(side2);
        return actors;
    }

    /** The battle log, one protocol line per entry. */
    public List<String> getShowdownMessages() {
        return showdownMessages;
    }

    /** Stand-in only: marks the battle over and logs the winners' names (done when BATTLE_VICTORY is emitted). */
    public void end(List<BattleActor> winners) {
        if (ended) return;
        ended = true;
        for (BattleActor winner : winners) {
            showdownMessages.add("|win|" + winner.getName().getString());
        }
    }
}
