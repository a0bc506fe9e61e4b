// Stand-in for Cobblemon's PCStore: the Pokémon a player keeps outside the party.
package com.cobblemon.mod.common.api.storage.pc;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PCStore implements Iterable<Pokemon> {

    private final List<Pokemon> pokemon = new ArrayList<>();

    /** Stores the Pokémon; false when it is already stored. */
    public boolean add(Pokemon p) {
        if (pokemon.contains(p)) return false;
        return pokemon.add(p);
    }

    @Override
    public Iterator<Pokemon> iterator() {
        return new ArrayList<>(pokemon).iterator();
    }
}
