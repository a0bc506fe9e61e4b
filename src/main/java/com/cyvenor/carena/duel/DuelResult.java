/*
 * An immutable record of one duel's outcome: the winner and loser UUIDs, how the duel ended, and
 * its type.
 */
package com.cyvenor.carena.duel;

import java.util.UUID;

public class DuelResult {

    public enum Reason { VICTORY, TIMEOUT, DISCONNECT, FLEE, DRAW }

    private final UUID winner;
    private final UUID loser;
    private final Reason reason;
    private final DuelType type;

    public DuelResult(UUID winner, UUID loser, Reason reason, DuelType type) {
        this.winner = winner;
        this.loser = loser;
        this.reason = reason;
        this.type = type;
    }

    /**
     * A draw has no winner or loser, so both getters return null here.
     */
    public static DuelResult draw(DuelType type) {
        return new DuelResult(null, null, Reason.DRAW, type);
    }

    public UUID getWinner() { return winner; }
    public UUID getLoser() { return loser; }
    public Reason getReason() { return reason; }
    public DuelType getType() { return type; }
}
