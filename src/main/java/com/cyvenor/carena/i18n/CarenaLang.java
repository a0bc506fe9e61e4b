package com.cyvenor.carena.i18n;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple translation loader for in-game chat messages.
 * Loads {@code assets/carena/lang/{language}.json} from the JAR.
 */
public class CarenaLang {

    private static final Logger LOGGER = LoggerFactory.getLogger("CArena");
    /**
     * Replaced as a whole on each successful load rather than merged, so keys from an earlier
     * language do not carry over into the next one.
     */
    private static Map<String, String> translations = new HashMap<>();
    // Guards against recursing more than once into the pt_br fallback
    private static boolean fallbackAttempted = false;

    private CarenaLang() {}

    /**
     * Loads translations for the given language code (e.g. "pt_br").
     * Falls back to "pt_br" if the file is not found or cannot be read.
     *
     * @param language language code
     */
    public static void load(String language) {
        String path = "/assets/carena/lang/" + language + ".json";

        try (InputStream is = CarenaLang.class.getResourceAsStream(path)) {
            if (is == null) {
                LOGGER.warn("[CArena] Lang file not found for '{}', falling back to pt_br", language);
                if (!fallbackAttempted && !"pt_br".equals(language)) {
                    fallbackAttempted = true;
                    load("pt_br");
                    // Reset after the fallback returns, so a later load of another language can
                    // fall back again.
                    fallbackAttempted = false;
                }
                // When nothing loads, the previously loaded map stays in use. If nothing was ever
                // loaded, get returns the keys themselves.
                return;
            }

            String json = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            translations = new Gson().fromJson(json, type);

            LOGGER.info("[CArena] Loaded {} translation keys for language '{}'", translations.size(), language);
        } catch (IOException e) {
            LOGGER.error("[CArena] Failed to load lang '{}': {}", language, e.getMessage());

            if (!fallbackAttempted && !"pt_br".equals(language)) {
                fallbackAttempted = true;
                load("pt_br");
                fallbackAttempted = false;
            }
        }

        fallbackAttempted = false;
    }

    /**
     * Gets a translated string with optional {@link String#format} arguments.
     * Returns the key itself if the translation is not found.
     *
     * @param key  the translation key
     * @param args optional format arguments
     * @return the translated (and formatted) string
     */
    public static String get(String key, Object... args) {
        String template = translations.getOrDefault(key, key);
        // Without args the template comes back untouched, so a literal % in argument-free text
        // never reaches String.format. With a missing key and args, the key itself becomes the
        // format string.
        return args.length == 0 ? template : String.format(template, args);
    }

    /**
     * Helper to build a chat {@link MutableComponent} with the standard
     * {@code [CArena] } prefix in green followed by the translated text.
     *
     * @param key  the translation key
     * @param args optional format arguments
     * @return a MutableComponent ready to send via sendSystemMessage
     */
    public static MutableComponent msg(String key, Object... args) {
        // The translated text is a child of the prefix and inherits its style. A caller's
        // withStyle on the result restyles both parts.
        return Component.literal("[CArena] ")
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal(get(key, args)));
    }

    /**
     * Returns all loaded translation keys.
     *
     * @return unmodifiable set of keys in the loaded language file
     */
    public static Set<String> getAllKeys() {
        // A view over the map from the current load. A later load swaps in a new map, and this
        // view keeps showing the old keys.
        return Collections.unmodifiableSet(translations.keySet());
    }
}
