// Stand-in for Cobblemon's BattleStartResult: what asking for a battle gave, a started battle or a refusal.
package com.cobblemon.mod.common.battles;

public abstract class BattleStartResult {
}
