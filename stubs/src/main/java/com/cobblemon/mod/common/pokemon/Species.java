// Stand-in for Cobblemon's Species: a species name and its base HP, from which a Pokémon's HP follows.
package com.cobblemon.mod.common.pokemon;

public class Species {

    private final String name;
    private final int baseHp;

    public Species(String name, int baseHp) {
        this.name = name;
        this.baseHp = baseHp;
    }

    public String getName() {
        return name;
    }

    int getBaseHp() {
        return baseHp;
    }
}
