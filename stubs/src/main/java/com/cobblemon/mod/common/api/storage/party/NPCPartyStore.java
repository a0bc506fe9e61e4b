// Stand-in for Cobblemon's NPCPartyStore: the party an NPC battles with.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.entity.npc.NPCEntity;

public class NPCPartyStore extends PartyStore {

    private final NPCEntity npc;

    public NPCPartyStore(NPCEntity npc) {
        this.npc = npc;
    }
}
