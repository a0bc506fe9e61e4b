package com.cyvenor.carena.tournament;

/**
 * Result object returned by a tournament enroll attempt.
 *
 * <p>Carries a status code and the player's queue position when enrolled.</p>
 *
 * @param status    outcome of the enroll attempt
 * @param position  queue position, 0 if not enrolled
 * @param maxSlots  registration capacity, 0 if not enrolled
 */
public record EnrollResult(EnrollResult.EnrollStatus status, int position, int maxSlots) {

    // ── Factory helpers ───────────────────────────────────────────────────────

    /** Convenience factory for non-success outcomes where position is irrelevant. */
    public static EnrollResult of(EnrollStatus status) {
        // Zeros follow the record's rule for non-enrolled results, so a SUCCESS result needs the
        // full constructor with its real position and capacity.
        return new EnrollResult(status, 0, 0);
    }

    // ── Status codes ──────────────────────────────────────────────────────────

    public enum EnrollStatus {
        /** Player successfully added to the tournament queue. */
        SUCCESS,
        /** Player's account is not linked. */
        NOT_LINKED,
        /** Player is already queued for this tournament. */
        ALREADY_ENROLLED,
        /** Registration window is closed (tournament not in enrollment phase). */
        CLOSED,
    }
}
