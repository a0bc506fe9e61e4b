// Stand-in for Cobblemon's party store: six slots; get(i) gives the Pokémon in slot i or null.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class PartyStore implements Iterable<Pokemon> {

    public static final int SLOTS = 6;

    private final Pokemon[] slots = new Pokemon[SLOTS];

    /** Puts the Pokémon in the first free slot; false when the party is full or already holds it. */
    public boolean add(Pokemon pokemon) {
        for (Pokemon held : slots) {
            if (held == pokemon) return false;
        }
        for (int i = 0; i < SLOTS; i++) {
            if (slots[i] == null) {
                slots[i] = pokemon;
                return true;
            }
        }
        return false;
    }

    public Pokemon get(int slot) {
        return slot >= 0 && slot < SLOTS ? slots[slot] : null;
    }

    /** The number of slots. */
    public int size() {
        return SLOTS;
    }

    /** Iterates over the Pokémon held, skipping empty slots. */
    @Override
    public Iterator<Pokemon> iterator() {
        List<Pokemon> held = new ArrayList<>();
        for (Pokemon pokemon : slots) {
            if (pokemon != null) held.add(pokemon);
        }
        return held.iterator();
    }
}
