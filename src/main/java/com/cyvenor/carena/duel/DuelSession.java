/*
 * Tracks one duel between two players through PENDING_ACCEPT, TELEPORTING, IN_BATTLE and ENDED. It
 * also holds the arena, the battle id, each player's return position and a battle countdown. Each
 * transition method advances only from its expected prior state and otherwise does nothing, so
 * callers must call them in order. Once the duel is in battle, tick runs the countdown and reports
 * when time has run out.
 */
package com.cyvenor.carena.duel;

import com.cyvenor.carena.config.CarenaConfig;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class DuelSession {

    private DuelState state;
    private final UUID player1;
    private final UUID player2;
    private final DuelType type;
    private UUID battleId;
    private String arenaName;
    private BlockPos origin1;
    private BlockPos origin2;
    private ResourceKey<Level> dim1;
    private ResourceKey<Level> dim2;
    private int ticksRemaining;
    private final long createdAt;

    public DuelSession(UUID player1, UUID player2, DuelType type) {
        this.player1 = player1;
        this.player2 = player2;
        this.type = type;
        this.state = DuelState.PENDING_ACCEPT;
        this.createdAt = System.currentTimeMillis();
    }

    public void transitionToTeleporting(String arenaName) {
        // The call is ignored unless the duel is still pending, so a repeated or late call cannot
        // change the arena.
        if (this.state != DuelState.PENDING_ACCEPT) return;
        this.arenaName = arenaName;
        this.state = DuelState.TELEPORTING;
    }

    public void transitionToInBattle(UUID battleId) {
        if (this.state != DuelState.TELEPORTING) return;
        this.battleId = battleId;
        // Configured timeout is in minutes; convert to ticks (20 per second)
        this.ticksRemaining = CarenaConfig.CONFIG.battleTimeout.get() * 60 * 20;
        this.state = DuelState.IN_BATTLE;
    }

    public void transitionToEnded() {
        // A duel can end from any state, including one that never reached battle.
        if (this.state == DuelState.ENDED) return;
        this.state = DuelState.ENDED;
    }

    public void saveOrigin1(BlockPos pos, ResourceKey<Level> dim) {
        this.origin1 = pos;
        this.dim1 = dim;
    }

    public void saveOrigin2(BlockPos pos, ResourceKey<Level> dim) {
        this.origin2 = pos;
        this.dim2 = dim;
    }

    /**
     * Counts down only while the duel is in battle. It returns true when the count reaches zero
     * and on every later call, since the count keeps going negative, until the state leaves
     * IN_BATTLE.
     */
    public boolean tick() {
        if (state != DuelState.IN_BATTLE) return false;
        ticksRemaining--;
        return ticksRemaining <= 0;
    }

    public int getSecondsRemaining() {
        // Integer division truncates: 6000 ticks is 300 s, and 19 ticks is 0. Before battle the
        // count is still 0.
        return ticksRemaining / 20;
    }

    public UUID getOpponent(UUID playerUuid) {
        // Returns null for a UUID that belongs to neither player; the argument must be non-null.
        if (playerUuid.equals(player1)) return player2;
        if (playerUuid.equals(player2)) return player1;
        return null;
    }

    public boolean isExpired(int timeoutSeconds) {
        // Measures wall-clock time since construction, whatever the state. With 60 s it becomes
        // true once more than 60000 ms have passed.
        return System.currentTimeMillis() - createdAt > (long) timeoutSeconds * 1000;
    }

    public boolean involves(UUID uuid) {
        return uuid.equals(player1) || uuid.equals(player2);
    }

    public DuelState getState() { return state; }
    public UUID getPlayer1() { return player1; }
    public UUID getPlayer2() { return player2; }
    public DuelType getType() { return type; }
    public UUID getBattleId() { return battleId; }
    public String getArenaName() { return arenaName; }
    public BlockPos getOrigin1() { return origin1; }
    public BlockPos getOrigin2() { return origin2; }
    public ResourceKey<Level> getDim1() { return dim1; }
    public ResourceKey<Level> getDim2() { return dim2; }
    public int getTicksRemaining() { return ticksRemaining; }
    public long getCreatedAt() { return createdAt; }
}
