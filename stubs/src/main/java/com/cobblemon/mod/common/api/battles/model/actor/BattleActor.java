// Stand-in for Cobblemon's BattleActor: one side's participant, with its id, name and battling Pokémon.
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;

public abstract class BattleActor {

    private final UUID uuid;
    private final List<BattlePokemon> pokemonList;

    protected BattleActor(UUID uuid, List<BattlePokemon> pokemonList) {
        this.uuid = uuid;
        // This is an unmodifiable copy, whereas Cobblemon's actor keeps a mutable list.
        this.pokemonList = List.copyOf(pokemonList);
    }

    public UUID getUuid() {
        return uuid;
    }

    public List<BattlePokemon> getPokemonList() {
        return pokemonList;
    }

    public abstract Component getName();
}
