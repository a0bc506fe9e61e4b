// Stand-in for Minecraft's Language: the server's en_us translation table, read from /assets/carena/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    /**
     * Only this resource is read, so Minecraft's own en_us keys are not in the table and show as
     * the key itself, unlike Minecraft, whose language table holds them.
     */
    private static final String RESOURCE = "/assets/carena/lang/en_us.json";
    private static volatile Language instance;

    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    public static Language getInstance() {
        if (instance == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = new Language(load());
                }
            }
        }
        return instance;
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }

    /** No resource, or one that cannot be read, gives an empty table: every key then shows as itself. */
    private static Map<String, String> load() {
        Map<String, String> table = new HashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = loader != null ? loader.getResourceAsStream(RESOURCE.substring(1)) : null;
        if (in == null) {
            in = Language.class.getResourceAsStream(RESOURCE);
        }
        if (in == null) {
            return table;
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    table.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[language] cannot read " + RESOURCE + ": " + e);
        }
        return table;
    }
}
