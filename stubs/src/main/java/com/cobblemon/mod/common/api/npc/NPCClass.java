// Stand-in for Cobblemon's NPCClass: a kind of NPC, known by its identifier.
package com.cobblemon.mod.common.api.npc;

import net.minecraft.resources.ResourceLocation;

public class NPCClass {

    private final ResourceLocation resourceIdentifier;

    public NPCClass(ResourceLocation resourceIdentifier) {
        this.resourceIdentifier = resourceIdentifier;
    }

    public ResourceLocation getResourceIdentifier() {
        return resourceIdentifier;
    }
}
