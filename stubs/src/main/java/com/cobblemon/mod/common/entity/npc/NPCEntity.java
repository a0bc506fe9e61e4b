// Stand-in for Cobblemon's NPCEntity: an NPC in the world with a class, a party and a battle configuration.
package com.cobblemon.mod.common.entity.npc;

import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.configuration.NPCBattleConfiguration;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class NPCEntity extends LivingEntity {

    private NPCClass npc;
    private NPCPartyStore party;
    private NPCBattleConfiguration battle = new NPCBattleConfiguration();
    private boolean persistenceRequired;

    public NPCEntity(Level level) {
        super(level);
    }

    public void setNpc(NPCClass npc) {
        this.npc = npc;
    }

    public NPCPartyStore getParty() {
        return party;
    }

    public void setParty(NPCPartyStore party) {
        this.party = party;
    }

    public NPCBattleConfiguration getBattle() {
        return battle;
    }

    public void setBattle(NPCBattleConfiguration battle) {
        this.battle = battle;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }
}
