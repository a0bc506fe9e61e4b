// Stand-in for NeoForge's ModContainer: keeps the configs a mod registers so the start can load them.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {

    private final List<ModConfig> configs = new ArrayList<>();

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, fileName));
    }

    /** Stand-in only: the registrations in the order they were made. */
    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }
}
