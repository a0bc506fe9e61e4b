package com.cyvenor.carena.ranking;

import java.time.Instant;

public class PlayerRecord {

    /**
     * This equals BRONZE's minElo, so new players start in BRONZE rather than FERRO.
     */
    private static final int STARTING_ELO = 800;
    public static final int PLACEMENT_MATCHES_REQUIRED = 10;
    /**
     * 7 * 24 * 60 * 60 = 604800 seconds.
     */
    private static final long PLACEMENT_DEADLINE_SECONDS = 7L * 24 * 60 * 60; // 7 days

    private int wins;
    private int losses;
    private int elo;
    private int placementMatchesPlayed;
    private int placementWins;
    private boolean placementComplete;
    /**
     * 0 means no deadline: either before the first placement match or after placement completed.
     */
    private long placementDeadlineEpoch;

    /** Default constructor for new players (starting ELO, no wins/losses). */
    public PlayerRecord() {
        this.wins = 0;
        this.losses = 0;
        this.elo = STARTING_ELO;
        this.placementMatchesPlayed = 0;
        this.placementWins = 0;
        this.placementComplete = false;
        this.placementDeadlineEpoch = 0L;
    }

    /**
     * Applies an ELO result, incrementing the appropriate win/loss counter,
     * adjusting ELO, and tracking placement match progress.
     */
    public void applyEloResult(int delta, boolean won) {
        // ELO is floored at 0, so a loser near 0 loses less than delta. The caller's reported
        // delta is not adjusted to match.
        elo = Math.max(0, elo + delta);
        if (won) {
            wins++;
        } else {
            losses++;
        }
        if (!placementComplete) {
            // Set deadline on the very first placement match
            if (placementMatchesPlayed == 0) {
                // The deadline is set only on the first placement match; later matches do not
                // extend it.
                placementDeadlineEpoch = Instant.now().getEpochSecond() + PLACEMENT_DEADLINE_SECONDS;
            }
            placementMatchesPlayed++;
            if (won) {
                placementWins++;
            }
            // Reached on the tenth placement match, won or lost.
            if (placementMatchesPlayed >= PLACEMENT_MATCHES_REQUIRED) {
                placementComplete = true;
                placementDeadlineEpoch = 0L;
            }
        }
    }

    /** Marks placement as complete immediately (e.g., when the 7-day deadline expires). */
    public void completePlacement() {
        // ELO and the placement counters are left as they are. placementMatchesPlayed can stay
        // below the required count.
        this.placementComplete = true;
        this.placementDeadlineEpoch = 0L;
    }

    /** Increments the win counter without changing ELO. */
    public void addWin() {
        // Casual results touch only this counter, not ELO or placement progress.
        this.wins++;
    }

    /** Increments the loss counter without changing ELO. */
    public void addLoss() {
        this.losses++;
    }

    public int getWins() {
        return wins;
    }

    public int getLosses() {
        return losses;
    }

    public int getElo() {
        return elo;
    }

    public boolean isPlacementComplete() {
        return placementComplete;
    }

    public int getPlacementMatchesPlayed() {
        return placementMatchesPlayed;
    }

    public int getPlacementWins() {
        return placementWins;
    }

    /** Returns the epoch second when placement expires, or 0 if not started or already complete. */
    public long getPlacementDeadlineEpoch() {
        return placementDeadlineEpoch;
    }
}
