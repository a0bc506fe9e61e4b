// Stand-in for Cobblemon's PlayerBattleActor: a player in a battle.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerBattleActor extends BattleActor {

    private final ServerPlayer entity;

    public PlayerBattleActor(ServerPlayer entity, List<BattlePokemon> pokemonList) {
        super(entity.getUUID(), pokemonList);
        this.entity = entity;
    }

    @Override
    public Component getName() {
        return entity.getName();
    }
}
