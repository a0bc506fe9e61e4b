// Stand-in for Cobblemon's AddExperienceResult: the level a Pokémon has after experience was added.
package com.cobblemon.mod.common.pokemon;

public class AddExperienceResult {

    private final int newLevel;

    public AddExperienceResult(int newLevel) {
        this.newLevel = newLevel;
    }

    public int getNewLevel() {
        return newLevel;
    }
}
