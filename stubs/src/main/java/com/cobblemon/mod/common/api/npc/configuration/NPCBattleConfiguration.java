// Stand-in for Cobblemon's NPCBattleConfiguration: whether players may challenge the NPC and how it battles.
package com.cobblemon.mod.common.api.npc.configuration;

public class NPCBattleConfiguration {

    /**
     * Write-only in this stub, unlike Cobblemon's readable setting.
     */
    private boolean canChallenge;
    private boolean healAfterwards;
    private boolean simultaneousBattles;

    public void setCanChallenge(boolean canChallenge) {
        this.canChallenge = canChallenge;
    }

    public boolean getHealAfterwards() {
        return healAfterwards;
    }

    public void setHealAfterwards(boolean healAfterwards) {
        this.healAfterwards = healAfterwards;
    }

    public boolean getSimultaneousBattles() {
        return simultaneousBattles;
    }

    public void setSimultaneousBattles(boolean simultaneousBattles) {
        this.simultaneousBattles = simultaneousBattles;
    }
}
