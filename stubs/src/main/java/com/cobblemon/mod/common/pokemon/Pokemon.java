// Stand-in for Cobblemon's Pokemon: species, level, experience (level^3 per level) and HP that follows level.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.experience.SidemodExperienceSource;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class Pokemon {

    public static final int MAX_LEVEL = 100;

    private final UUID uuid = UUID.randomUUID();
    private final Species species;
    private int level;
    private int experience;
    private int currentHealth;

    public Pokemon(Species species, int level) {
        this.species = species;
        this.level = Math.max(1, Math.min(MAX_LEVEL, level));
        this.experience = experienceForLevel(this.level);
        this.currentHealth = getHp();
    }

    /** Total experience needed to reach a level. */
    private static int experienceForLevel(int level) {
        return level * level * level;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Species getSpecies() {
        return species;
    }

    public int getLevel() {
        return level;
    }

    /** Max HP: 2 * base HP * level / 100 + level + 10. */
    public int getHp() {
        return 2 * species.getBaseHp() * level / 100 + level + 10;
    }

    public int getCurrentHealth() {
        return currentHealth;
    }

    public void setCurrentHealth(int health) {
        this.currentHealth = Math.max(0, Math.min(getHp(), health));
    }

    public boolean isFainted() {
        return currentHealth <= 0;
    }

    /** Adds experience; each level reached raises current HP by the max HP gained. */
    public AddExperienceResult addExperienceWithPlayer(ServerPlayer player, SidemodExperienceSource source, int xp) {
        if (xp > 0) {
            experience += xp;
            while (level < MAX_LEVEL && experience >= experienceForLevel(level + 1)) {
                int hpBefore = getHp();
                level++;
                if (!isFainted()) {
                    currentHealth += getHp() - hpBefore;
                }
            }
        }
        return new AddExperienceResult(level);
    }
}
