/*
 * Where a duel came from; only QUEUE_RANKED is ranked, and both queue kinds count as queued.
 */
package com.cyvenor.carena.duel;

public enum DuelType {
    CHALLENGE,
    QUEUE_NORMAL,
    QUEUE_RANKED,
    TOURNAMENT;

    public boolean isRanked() {
        return this == QUEUE_RANKED;
    }

    public boolean isQueued() {
        return this == QUEUE_NORMAL || this == QUEUE_RANKED;
    }

    public boolean isTournament() {
        return this == TOURNAMENT;
    }
}
