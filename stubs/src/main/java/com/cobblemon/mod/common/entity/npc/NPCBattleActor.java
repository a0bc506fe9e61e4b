// Stand-in for Cobblemon's NPCBattleActor: an NPC in a battle.
package com.cobblemon.mod.common.entity.npc;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;

import net.minecraft.network.chat.Component;

public class NPCBattleActor extends BattleActor {

    private final NPCEntity npc;

    public NPCBattleActor(NPCEntity npc, List<BattlePokemon> pokemonList) {
        super(npc.getUUID(), pokemonList);
        this.npc = npc;
    }

    public NPCEntity getNpc() {
        return npc;
    }

    @Override
    public Component getName() {
        return npc.getName();
    }
}
