/*
 * Lifecycle states of a tournament; three of them share one status message.
 */
package com.cyvenor.carena.tournament;

public enum TournamentState {
	IDLE,
	POLLS_OPEN,
	SUGGESTION_THREAD_OPEN,
	BAN_POLL_OPEN,
	AWAITING_ADMIN,
	ANNOUNCED
}
