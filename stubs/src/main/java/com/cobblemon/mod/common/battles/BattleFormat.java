// Stand-in for Cobblemon's BattleFormat: the rules a battle runs under (only generation 9 singles here).
package com.cobblemon.mod.common.battles;

public final class BattleFormat {

    public static final Companion Companion = new Companion();

    private static final BattleFormat GEN_9_SINGLES = new BattleFormat("gen9singles");

    private final String name;

    private BattleFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static final class Companion {

        private Companion() {
        }

        public BattleFormat getGEN_9_SINGLES() {
            return GEN_9_SINGLES;
        }
    }
}
