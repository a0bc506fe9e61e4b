// Stand-in for NeoForge's ModConfigSpec: a config schema built by its Builder; loadFrom reads a TOML file into its values.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlParser;
import org.apache.commons.lang3.tuple.Pair;

public class ModConfigSpec {

    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /**
     * Stand-in only: reads the TOML file into every value of this spec, replacing what an earlier
     * call loaded. A missing or unreadable file, a missing key, or a value of the wrong type or
     * out of range leaves that value at its default. Prints one line per key.
     */
    public void loadFrom(Path file) {
        Config config = null;
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                config = new TomlParser().parse(reader);
            } catch (IOException | ParsingException e) {
                System.out.println("[config] " + file + " could not be read (" + e.getMessage() + "), defaults used");
            }
        } else {
            System.out.println("[config] " + file + " not found, defaults used");
        }
        // A missing or rejected value falls back to its default only in memory here, whereas
        // NeoForge corrects such entries and writes the file back.
        for (ConfigValue<?> value : values) {
            value.load(config == null ? null : config.get(value.path));
        }
    }

    public static class Builder {

        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder push(String name) {
            currentPath.add(name);
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalStateException("pop() without a matching push()");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        /** Comments only matter in a written file, and this stand-in writes none. */
        public Builder comment(String comment) {
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String name, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(path(name), () -> defaultValue,
                    raw -> type.isInstance(raw) ? (T) raw : null));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, min, max));
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name,
                Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path(name), defaultSupplier, raw -> {
                if (!(raw instanceof List<?> list) || !list.stream().allMatch(elementValidator)) {
                    return null;
                }
                return Collections.unmodifiableList(new ArrayList<>((List<T>) list));
            }));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T instance = consumer.apply(this);
            return Pair.of(instance, build());
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            return List.copyOf(path);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> {

        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        /** Gives the value read from the file in this value's type, or null when it does not fit. */
        private final Function<Object, T> reader;
        /** The value loaded from the file; null means the default. */
        private volatile T loaded;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier, Function<Object, T> reader) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
            this.reader = reader;
        }

        /**
         * Before loadFrom runs, this stub returns the default, whereas NeoForge throws
         * IllegalStateException when get is called before the config is loaded.
         */
        public T get() {
            T value = loaded;
            return value != null ? value : defaultSupplier.get();
        }

        void load(Object raw) {
            T value = raw == null ? null : reader.apply(raw);
            loaded = value;
            String line = "[config] " + String.join(".", path) + " = " + show(get());
            if (raw == null) {
                line += " (default)";
            } else if (value == null) {
                line += " (default; file value " + show(raw) + " rejected)";
            }
            System.out.println(line);
        }

        private static String show(Object value) {
            return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, () -> defaultValue, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, () -> defaultValue, raw -> {
                if (!(raw instanceof Integer || raw instanceof Long)) {
                    return null;
                }
                long number = ((Number) raw).longValue();
                return number >= min && number <= max ? (int) number : null;
            });
        }
    }
}
