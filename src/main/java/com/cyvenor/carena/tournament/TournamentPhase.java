/*
 * Tournament phases, listed from no tournament through enrollment and the bracket to finished.
 */
package com.cyvenor.carena.tournament;

public enum TournamentPhase {
    NONE,
    ENROLLMENT_OPEN,
    ENROLLMENT_CLOSED,
    BRACKET_ANNOUNCED,
    RUNNING,
    FINISHED
}
