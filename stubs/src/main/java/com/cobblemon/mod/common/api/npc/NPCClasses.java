// Stand-in for Cobblemon's NPCClasses: the known NPC classes (only cobblemon:standard here), found by identifier.
package com.cobblemon.mod.common.api.npc;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class NPCClasses {

    public static final NPCClasses INSTANCE = new NPCClasses();

    private final List<NPCClass> classes = List.of(
            new NPCClass(ResourceLocation.fromNamespaceAndPath("cobblemon", "standard")));

    private NPCClasses() {
    }

    public NPCClass getByIdentifier(ResourceLocation identifier) {
        for (NPCClass npcClass : classes) {
            if (npcClass.getResourceIdentifier().equals(identifier)) {
                return npcClass;
            }
        }
        return null;
    }
}
