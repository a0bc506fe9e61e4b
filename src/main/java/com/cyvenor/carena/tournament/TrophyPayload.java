/*
 * Bundles a champion's identity, name, Elo, tournament date, participant count and bans.
 */
package com.cyvenor.carena.tournament;

import java.util.List;

public record TrophyPayload (String championUuid, String playerName, String tournamentDate, int participantCount, List<String> banList, int championElo) {

}
