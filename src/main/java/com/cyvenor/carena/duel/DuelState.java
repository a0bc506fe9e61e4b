/*
 * The lifecycle stages of a duel session, advanced in the order declared.
 */
package com.cyvenor.carena.duel;

public enum DuelState {
    PENDING_ACCEPT,
    TELEPORTING,
    IN_BATTLE,
    ENDED
}
