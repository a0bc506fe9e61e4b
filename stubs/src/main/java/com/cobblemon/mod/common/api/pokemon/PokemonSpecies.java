// Stand-in for Cobblemon's PokemonSpecies: a small fixed set of species, looked up by name ignoring case.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Species;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class PokemonSpecies {

    public static final PokemonSpecies INSTANCE = new PokemonSpecies();

    private final Map<String, Species> byName = new LinkedHashMap<>();

    /**
     * Only these fourteen species exist, each with just a base HP, unlike Cobblemon, which loads
     * its species from data.
     */
    private PokemonSpecies() {
        // name, base HP
        add("Bulbasaur", 45);
        add("Charmander", 39);
        add("Squirtle", 44);
        add("Pikachu", 35);
        add("Eevee", 55);
        add("Gengar", 60);
        add("Snorlax", 160);
        add("Gyarados", 95);
        add("Lucario", 70);
        add("Charizard", 78);
        add("Dragonite", 91);
        add("Tyranitar", 100);
        add("Garchomp", 108);
        add("Mewtwo", 106);
    }

    private void add(String name, int baseHp) {
        byName.put(name.toLowerCase(Locale.ROOT), new Species(name, baseHp));
    }

    public Species getByName(String name) {
        if (name == null) return null;
        return byName.get(name.toLowerCase(Locale.ROOT));
    }
}
