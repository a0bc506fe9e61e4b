// Stand-in for Cobblemon Raid Dens' RaidEndEvent: a player's raid ended, won or lost.
package com.necro.raid.dens.common.events;

import net.minecraft.server.level.ServerPlayer;

public record RaidEndEvent(ServerPlayer player, boolean isWin) {
}
