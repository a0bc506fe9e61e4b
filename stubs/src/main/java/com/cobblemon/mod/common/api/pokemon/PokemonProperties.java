// Stand-in for Cobblemon's PokemonProperties: reads "species level=N" and creates that Pokémon.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

public class PokemonProperties {

    public static final Companion Companion = new Companion();

    private Species species;
    private int level = 1;

    public Pokemon create() {
        if (species == null) {
            throw new IllegalStateException("No known species in the properties");
        }
        return new Pokemon(species, level);
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Only a species name and level= are read, and any other key is ignored, unlike Cobblemon,
         * which parses many more properties such as shiny.
         */
        public PokemonProperties parse(String text, String delimiter, String assigner) {
            PokemonProperties props = new PokemonProperties();
            for (String token : text.split(java.util.regex.Pattern.quote(delimiter))) {
                if (token.isEmpty()) continue;
                int at = token.indexOf(assigner);
                if (at < 0) {
                    Species species = PokemonSpecies.INSTANCE.getByName(token);
                    if (species != null) props.species = species;
                    continue;
                }
                String key = token.substring(0, at).toLowerCase();
                String value = token.substring(at + assigner.length());
                if (key.equals("level")) {
                    try {
                        props.level = Integer.parseInt(value);
                    } catch (NumberFormatException ignored) {
                        // An unreadable level keeps the default.
                    }
                }
            }
            return props;
        }
    }
}
