// Stand-in for Cobblemon's failed battle start result: no battle was started, with the reason why.
package com.cobblemon.mod.common.battles;

public class RefusedBattleStart extends BattleStartResult {

    private final String reason;

    public RefusedBattleStart(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "RefusedBattleStart[" + reason + "]";
    }
}
