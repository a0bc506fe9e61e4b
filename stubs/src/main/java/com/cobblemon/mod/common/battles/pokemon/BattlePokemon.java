// Stand-in for Cobblemon's BattlePokemon: a Pokémon taking part in a battle; its health is the Pokémon's own.
package com.cobblemon.mod.common.battles.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;

public class BattlePokemon {

    private final Pokemon originalPokemon;

    public BattlePokemon(Pokemon originalPokemon) {
        this.originalPokemon = originalPokemon;
    }

    public Pokemon getOriginalPokemon() {
        return originalPokemon;
    }

    public int getHealth() {
        return originalPokemon.getCurrentHealth();
    }

    public int getMaxHealth() {
        return originalPokemon.getHp();
    }
}
