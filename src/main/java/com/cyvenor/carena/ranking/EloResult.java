/*
 * Holds the outcome of one ranked match, built once after both player records have been updated
 * and then handed back to the caller. It carries the ELO deltas, each player's division after the
 * match, promotion and demotion flags, and whether that match ended placement for either player.
 */
package com.cyvenor.carena.ranking;

public class EloResult {

    /**
     * Deltas as computed, before clamping: winnerDelta is at least 1 and loserDelta at most -1,
     * but a loser at 5 ELO with delta -12 is stored at 0 while this still reports -12.
     */
    private final int winnerDelta;
    private final int loserDelta;
    /**
     * Divisions after the deltas were applied, not before.
     */
    private final Division winnerDivision;
    private final Division loserDivision;
    /**
     * False on placement matches before the final one, even if the division changed.
     */
    private final boolean winnerPromoted;
    private final boolean loserDemoted;
    /**
     * The same live record objects held by the ranking map, so reading them later shows the effect
     * of any later matches.
     */
    private final PlayerRecord winnerRecord;
    private final PlayerRecord loserRecord;
    /**
     * True only when this match was the tenth placement game; placement ended by deadline expiry
     * never sets it.
     */
    private final boolean winnerPlacementJustCompleted;
    private final boolean loserPlacementJustCompleted;

    public EloResult(int winnerDelta, int loserDelta,
                     Division winnerDivision, Division loserDivision,
                     boolean winnerPromoted, boolean loserDemoted,
                     PlayerRecord winnerRecord, PlayerRecord loserRecord,
                     boolean winnerPlacementJustCompleted, boolean loserPlacementJustCompleted) {
        this.winnerDelta = winnerDelta;
        this.loserDelta = loserDelta;
        this.winnerDivision = winnerDivision;
        this.loserDivision = loserDivision;
        this.winnerPromoted = winnerPromoted;
        this.loserDemoted = loserDemoted;
        this.winnerRecord = winnerRecord;
        this.loserRecord = loserRecord;
        this.winnerPlacementJustCompleted = winnerPlacementJustCompleted;
        this.loserPlacementJustCompleted = loserPlacementJustCompleted;
    }

    public int getWinnerDelta() {
        return winnerDelta;
    }

    public int getLoserDelta() {
        return loserDelta;
    }

    public Division getWinnerDivision() {
        return winnerDivision;
    }

    public Division getLoserDivision() {
        return loserDivision;
    }

    public boolean isWinnerPromoted() {
        return winnerPromoted;
    }

    public boolean isLoserDemoted() {
        return loserDemoted;
    }

    public PlayerRecord getWinnerRecord() {
        return winnerRecord;
    }

    public PlayerRecord getLoserRecord() {
        return loserRecord;
    }

    public boolean isWinnerPlacementJustCompleted() {
        return winnerPlacementJustCompleted;
    }

    public boolean isLoserPlacementJustCompleted() {
        return loserPlacementJustCompleted;
    }
}
