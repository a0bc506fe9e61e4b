/*
 * Holds the mutable state of one tournament cycle: lifecycle status, poll and suggestion message
 * IDs, schedule, ban list, enrollment data, bracket matches and a history of past announcements.
 * The constructor gives every collection a default, and fixNullsAfterLoad repairs an instance
 * whose fields were set some other way. Most collection getters return the stored collection
 * itself, so callers change the record by mutating what they get back rather than through setters.
 * Round embed IDs are kept per channel and per round, and are read back across all channels for
 * one round.
 */
package com.cyvenor.carena.tournament;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TournamentRecord {

    /**
     * Starts at IDLE, but fixNullsAfterLoad does not reset it, so it can stay null on an instance
     * not built by the constructor.
     */
    TournamentState status;

    int tournamentCount;

    String currentPollWeek;

    long pollExpiresAt;

    /**
     * This map and the three below are created empty and have no setters; callers add entries
     * through the map the getter returns.
     */
    Map<String, String> dayPollMessageIds;

    Map<String, String> timePollMessageIds;

    Map<String, String> banPollMessageIds;

    Map<String, String> suggestionThreadIds;

    String scheduledDate;

    String scheduledTime;

    /**
     * Like the two lists below, created empty and changed only through the list its getter
     * returns.
     */
    List<String> banList;

    List<String> pendingBanSuggestions;

    List<TournamentHistory> history;

    // Enrollment phase
    TournamentPhase enrollmentPhase = TournamentPhase.NONE;
    List<String> enrolledPlayers = new ArrayList<>();
    /**
     * Default slot count; fixNullsAfterLoad also puts it back to 10 whenever it is zero or
     * negative.
     */
    int maxSlots = 10;
    List<String> enrollmentMessageIds = new ArrayList<>(); // IDs of sent enrollment messages
    List<String> enrollmentChannelIds = new ArrayList<>(); // Channels where the enrollment message was sent
    long enrollmentClosesAt = 0;

    // Bracket phase
    List<BracketMatch> bracketMatches = new ArrayList<>();
    /**
     * Never negative after fixNullsAfterLoad, which clamps any negative value to 0.
     */
    int currentRound = 0;
    boolean queueLocked = false;

    // Round embed message IDs: channelId -> (round -> messageId)
    Map<String, Map<Integer, String>> roundEmbedMessageIds = new HashMap<>();

    /**
     * Replaces each null collection with a new empty one and pulls maxSlots and currentRound back
     * into range, using the constructor's defaults. Status, the poll week, the schedule strings
     * and the timestamps are not touched. Call it before any getter whose result is iterated or
     * mutated, since those getters would otherwise return null.
     */
    public void fixNullsAfterLoad() {
        if (enrollmentPhase == null) enrollmentPhase = TournamentPhase.NONE;
        if (enrolledPlayers == null) enrolledPlayers = new ArrayList<>();
        if (maxSlots <= 0) maxSlots = 10;
        if (enrollmentMessageIds == null) enrollmentMessageIds = new ArrayList<>();
        if (enrollmentChannelIds == null) enrollmentChannelIds = new ArrayList<>();
        if (banList == null) banList = new ArrayList<>();
        if (pendingBanSuggestions == null) pendingBanSuggestions = new ArrayList<>();
        if (history == null) history = new ArrayList<>();
        if (dayPollMessageIds == null) dayPollMessageIds = new HashMap<>();
        if (timePollMessageIds == null) timePollMessageIds = new HashMap<>();
        if (banPollMessageIds == null) banPollMessageIds = new HashMap<>();
        if (suggestionThreadIds == null) suggestionThreadIds = new HashMap<>();
        if (bracketMatches == null) bracketMatches = new ArrayList<>();
        if (currentRound < 0) currentRound = 0;
        if (roundEmbedMessageIds == null) roundEmbedMessageIds = new HashMap<>();
    }

    /**
     * Every collection gets its own new instance, so two records never share lists or maps.
     */
    public TournamentRecord() {
        this.status = TournamentState.IDLE;
        this.currentPollWeek = "";
        this.pollExpiresAt = 0;
        this.dayPollMessageIds = new HashMap<>();
        this.timePollMessageIds = new HashMap<>();
        this.banPollMessageIds = new HashMap<>();
        this.suggestionThreadIds = new HashMap<>();
        this.scheduledDate = "";
        this.scheduledTime = "";
        this.banList = new ArrayList<>();
        this.pendingBanSuggestions = new ArrayList<>();
        this.history = new ArrayList<>();
        this.enrollmentPhase = TournamentPhase.NONE;
        this.enrolledPlayers = new ArrayList<>();
        this.maxSlots = 10;
        this.enrollmentMessageIds = new ArrayList<>();
        this.enrollmentChannelIds = new ArrayList<>();
        this.enrollmentClosesAt = 0;
        this.bracketMatches = new ArrayList<>();
        this.currentRound = 0;
        this.queueLocked = false;
        this.roundEmbedMessageIds = new HashMap<>();
    }

    public TournamentState getStatus() {
        return status;
    }

    public void setStatus(TournamentState status) {
        this.status = status;
    }

    public int getTournamentCount() {
        return tournamentCount;
    }

    public void setTournamentCount(int tournamentCount) {
        this.tournamentCount = tournamentCount;
    }

    public String getCurrentPollWeek() {
        return currentPollWeek;
    }

    public void setCurrentPollWeek(String currentPollWeek) {
        this.currentPollWeek = currentPollWeek;
    }

    public long getPollExpiresAt() {
        return pollExpiresAt;
    }

    public void setPollExpiresAt(long pollExpiresAt) {
        this.pollExpiresAt = pollExpiresAt;
    }

    public Map<String, String> getDayPollMessageIds() {
        return dayPollMessageIds;
    }

    public Map<String, String> getTimePollMessageIds() {
        return timePollMessageIds;
    }

    public Map<String, String> getBanPollMessageIds() {
        return banPollMessageIds;
    }

    public Map<String, String> getSuggestionThreadIds() {
        return suggestionThreadIds;
    }

    public String getScheduledDate() {
        return scheduledDate;
    }

    public void setScheduledDate(String scheduledDate) {
        this.scheduledDate = scheduledDate;
    }

    public String getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(String scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public List<String> getBanList() {
        return banList;
    }

    public List<String> getPendingBanSuggestions() {
        return pendingBanSuggestions;
    }

    public List<TournamentHistory> getHistory() {
        return history;
    }

    public TournamentPhase getEnrollmentPhase() { return enrollmentPhase; }
    public void setEnrollmentPhase(TournamentPhase phase) { this.enrollmentPhase = phase; }
    public List<String> getEnrolledPlayers() { return enrolledPlayers; }
    public int getMaxSlots() { return maxSlots; }
    public void setMaxSlots(int maxSlots) { this.maxSlots = maxSlots; }
    public List<String> getEnrollmentMessageIds() { return enrollmentMessageIds; }
    public List<String> getEnrollmentChannelIds() { return enrollmentChannelIds; }
    public long getEnrollmentClosesAt() { return enrollmentClosesAt; }
    public void setEnrollmentClosesAt(long t) { this.enrollmentClosesAt = t; }

    public List<BracketMatch> getBracketMatches() { return bracketMatches; }
    /**
     * A null argument becomes a fresh empty list; a non-null list is stored as given, not copied,
     * so later changes by the caller show up here.
     */
    public void setBracketMatches(List<BracketMatch> matches) {
        this.bracketMatches = matches != null ? matches : new ArrayList<>();
    }
    public int getCurrentRound() { return currentRound; }
    public void setCurrentRound(int currentRound) { this.currentRound = currentRound; }
    public boolean isQueueLocked() { return queueLocked; }
    public void setQueueLocked(boolean locked) { this.queueLocked = locked; }

    /**
     * Creates the per-channel round map on first use; a second call for the same channel and round
     * replaces the earlier message ID.
     */
    public void setRoundEmbedMessageId(String channelId, int round, String messageId) {
        roundEmbedMessageIds.computeIfAbsent(channelId, k -> new HashMap<>()).put(round, messageId);
    }

    /**
     * Builds a new channel-to-message map for one round by scanning every channel. Example: after
     * setRoundEmbedMessageId("c1", 2, "m1"), ("c2", 2, "m2") and ("c1", 3, "m3"), round 2 yields
     * {c1=m1, c2=m2} and round 4 yields an empty map. Changing the result does not affect the
     * record.
     */
    public Map<String, String> getRoundEmbedMessageIds(int round) {
        Map<String, String> result = new HashMap<>();
        for (var entry : roundEmbedMessageIds.entrySet()) {
            String msgId = entry.getValue().get(round);
            if (msgId != null) result.put(entry.getKey(), msgId);
        }
        return result;
    }

    /**
     * One past announcement entry: week, day and time strings, the bans in effect, and a
     * timestamp.
     */
    public static class TournamentHistory {
        String week;
        String day;
        String time;
        List<String> bans;
        long announcedAt;

        /**
         * Leaves the strings null and announcedAt at 0, but starts with an empty ban list.
         */
        public TournamentHistory() {
            this.bans = new ArrayList<>();
        }

        public TournamentHistory(String week, String day, String time, List<String> bans, long announcedAt) {
            this.week = week;
            this.day = day;
            this.time = time;
            // Copies the given bans, so later changes to the caller's list are not reflected; null
            // becomes an empty list.
            this.bans = bans != null ? new ArrayList<>(bans) : new ArrayList<>();
            this.announcedAt = announcedAt;
        }

        public String getWeek() {
            return week;
        }

        public String getDay() {
            return day;
        }

        public String getTime() {
            return time;
        }

        public List<String> getBans() {
            return bans;
        }

        public long getAnnouncedAt() {
            return announcedAt;
        }

        public void setWeek(String week) {
            this.week = week;
        }

        public void setDay(String day) {
            this.day = day;
        }

        public void setTime(String time) {
            this.time = time;
        }

        /**
         * Unlike the constructor, stores the list as given, without copying or replacing null.
         */
        public void setBans(List<String> bans) {
            this.bans = bans;
        }

        public void setAnnouncedAt(long announcedAt) {
            this.announcedAt = announcedAt;
        }
    }
}
