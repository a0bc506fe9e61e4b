/*
 * Carries one duel's outcome for the web API: both players' identities, their ratings before and
 * after with the change, their divisions, the captured battle log and a ranking snapshot per
 * player. Gson serialises the private final fields by reflection, with no getters involved, so
 * each field name is the JSON key the API receives. Renaming a field therefore changes the wire
 * format.
 */
package com.cyvenor.carena.web;

import java.util.List;

/**
 * One ranked duel (or a FORCE_SYNC) as posted to the web API. Plain fields, so Gson writes them
 * under these names.
 */
public class ReplayPayload {

    private final String replayId;
    private final String arenaName;
    private final String duelType;
    private final String reason;
    private final long timestamp;
    private final long durationMs;
    private final String winnerUuid;
    private final String winnerName;
    private final String loserUuid;
    private final String loserName;
    /**
     * Six ints follow in a fixed order and the constructor takes them positionally, so two swapped
     * arguments still compile and silently post wrong ratings.
     */
    private final int winnerEloBefore;
    private final int winnerEloAfter;
    private final int winnerEloDelta;
    private final int loserEloBefore;
    private final int loserEloAfter;
    private final int loserEloDelta;
    private final String winnerDivision;
    private final String loserDivision;
    /**
     * Stored as given, not copied; with a default Gson a null list is left out of the JSON rather
     * than written as null.
     */
    private final List<String> replayLog;
    private final List<PlayerSnapshot> snapshot;

    /**
     * Arguments map one to one onto the fields in declaration order; nothing is checked, trimmed
     * or defaulted here.
     */
    public ReplayPayload(String replayId, String arenaName, String duelType, String reason,
                         long timestamp, long durationMs,
                         String winnerUuid, String winnerName, String loserUuid, String loserName,
                         int winnerEloBefore, int winnerEloAfter, int winnerEloDelta,
                         int loserEloBefore, int loserEloAfter, int loserEloDelta,
                         String winnerDivision, String loserDivision,
                         List<String> replayLog, List<PlayerSnapshot> snapshot) {
        this.replayId = replayId;
        this.arenaName = arenaName;
        this.duelType = duelType;
        this.reason = reason;
        this.timestamp = timestamp;
        this.durationMs = durationMs;
        this.winnerUuid = winnerUuid;
        this.winnerName = winnerName;
        this.loserUuid = loserUuid;
        this.loserName = loserName;
        this.winnerEloBefore = winnerEloBefore;
        this.winnerEloAfter = winnerEloAfter;
        this.winnerEloDelta = winnerEloDelta;
        this.loserEloBefore = loserEloBefore;
        this.loserEloAfter = loserEloAfter;
        this.loserEloDelta = loserEloDelta;
        this.winnerDivision = winnerDivision;
        this.loserDivision = loserDivision;
        this.replayLog = replayLog;
        this.snapshot = snapshot;
    }

    /** One player's ranking record at the time the payload was built. */
    public static class PlayerSnapshot {

        /**
         * A static nested class serialised under the same rules; its field names become the keys
         * of each object in the snapshot array.
         */
        private final String uuid;
        private final String name;
        private final int elo;
        private final int wins;
        private final int losses;
        private final String division;
        /**
         * Written as a JSON boolean, not as text.
         */
        private final boolean placementComplete;

        public PlayerSnapshot(String uuid, String name, int elo, int wins, int losses,
                              String division, boolean placementComplete) {
            this.uuid = uuid;
            this.name = name;
            this.elo = elo;
            this.wins = wins;
            this.losses = losses;
            this.division = division;
            this.placementComplete = placementComplete;
        }
    }
}
