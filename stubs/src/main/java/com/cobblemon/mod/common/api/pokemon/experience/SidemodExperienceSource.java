// Stand-in for Cobblemon's SidemodExperienceSource: names the mod that grants experience.
package com.cobblemon.mod.common.api.pokemon.experience;

public class SidemodExperienceSource {

    private final String sidemodId;

    public SidemodExperienceSource(String sidemodId) {
        this.sidemodId = sidemodId;
    }

    @Override
    public String toString() {
        return "sidemod:" + sidemodId;
    }
}
