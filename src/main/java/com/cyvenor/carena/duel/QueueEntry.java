/*
 * One waiting player's UUID, Elo and join time in epoch milliseconds.
 */
package com.cyvenor.carena.duel;

import java.util.UUID;

public class QueueEntry {

    public final UUID playerUuid;
    public final int elo;
    public final long joinedAt;

    public QueueEntry(UUID playerUuid, int elo) {
        this.playerUuid = playerUuid;
        this.elo = elo;
        this.joinedAt = System.currentTimeMillis();
    }

    /**
     * Takes an explicit join time on the System.currentTimeMillis clock, so waitingSeconds still
     * compares like units.
     */
    public QueueEntry(UUID playerUuid, int elo, long joinedAt) {
        this.playerUuid = playerUuid;
        this.elo = elo;
        this.joinedAt = joinedAt;
    }

    public int waitingSeconds() {
        // Truncates to whole seconds, so 2999 ms reads as 2.
        return (int) ((System.currentTimeMillis() - joinedAt) / 1000);
    }
}
