// Stand-in for NeoForge's NeoForge class: holds the game event bus, a real net.neoforged:bus instance.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {

    /** Not final in this stand-in only: a test that builds a second mod gives it a fresh bus. */
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {}
}
