package com.cyvenor.carena.tournament;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Pure, stateless bracket-generation algorithm.
 *
 * <h3>Algorithm</h3>
 * <ol>
 *   <li>Sort participants by ELO descending (highest ELO = top seed).</li>
 *   <li>Pad the list to the next power of two with {@code null} byes.</li>
 *   <li>Build the first round: seed {@code i} faces seed
 *       {@code nextPow2 − 1 − i} (standard single-elimination seeding),
 *       the matches in standard bracket order (1v8, 4v5, 2v7, 3v6 for 8),
 *       assigning each match its {@code nextMatchIndex}.</li>
 *   <li>Mark any first-round match that has a null opponent as a bye and set
 *       the real participant as its winner.</li>
 *   <li>Create all subsequent round nodes so every {@code nextMatchIndex}
 *       reference is valid before any match is played.</li>
 * </ol>
 *
 * <h3>Flat-list layout (example: 8 participants)</h3>
 * <pre>
 *   indices 0-3  → First-round matches  (qfIndex 0-3)
 *   indices 4-5  → Semi-final matches   (sfIndex 0-1)
 *   index   6    → Final
 * </pre>
 *
 * <h3>nextMatchIndex mapping</h3>
 * <pre>
 *   First-round qfIndex q  → match[roundStartIndex[1] + q/2]
 *   Round r (sfIndex s)    → match[roundStartIndex[r+1] + s/2]
 *   Final round            → −1 (terminal)
 * </pre>
 */
public class BracketEngine {

    static final int DEFAULT_ELO = 1000;

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Generates a single-elimination bracket with proper ELO-based seeding.
     *
     * @param playerUuids participant UUIDs (insertion order does not matter)
     * @param eloMap      map of UUID → ELO rating; missing entries fall back to
     *                    {@link #DEFAULT_ELO}
     * @return flat list of all bracket matches in round order; first-round
     *         byes have their winner set, later rounds start with empty slots
     */
    public static List<BracketMatch> generate(List<String> playerUuids,
                                               Map<String, Integer> eloMap) {
        // 1. Clone and sort by ELO descending (highest ELO at index 0)
        List<String> seeded = new ArrayList<>(playerUuids);
        // List.sort is stable, so equal ELO keeps input order; a missing rating counts as
        // DEFAULT_ELO.
        seeded.sort(Comparator.comparingInt(
                (String uuid) -> eloMap.getOrDefault(uuid, DEFAULT_ELO)).reversed());

        // 2. Pad to next power of two with nulls (byes)
        // Zero or one player still gets two slots; 5 players get 8 slots and 3 byes.
        int slots = nextPow2(seeded.size());
        while (seeded.size() < slots) seeded.add(null);

        List<BracketMatch> allMatches = new ArrayList<>();
        // Exact because slots is a power of two: 8 slots give 3 rounds.
        int totalRounds = Integer.numberOfTrailingZeros(slots);  // log2(slots)
        int matchId = 0;

        // 3. Pre-compute starting index of each round in the flat list
        int[] roundStartIndex = new int[totalRounds];
        int[] roundMatchCount = new int[totalRounds];
        // Each round halves the match count: 8 slots give 4, 2 and 1.
        for (int r = 0; r < totalRounds; r++) roundMatchCount[r] = slots >> (r + 1);
        roundStartIndex[0] = 0;
        // Prefix sums of those counts: starts 0, 4 and 6 for 8 slots.
        for (int r = 1; r < totalRounds; r++)
            roundStartIndex[r] = roundStartIndex[r - 1] + roundMatchCount[r - 1];

        // 4. Create first-round matches (round index = 0)
        //    Single-elimination seeding: seed s faces seed (slots-1-s), the matches in standard
        //    bracket order so seeds 0 and 1 can only meet in the final: 8 slots give 0, 3, 1, 2.
        List<Integer> order = new ArrayList<>(List.of(0));
        while (order.size() < slots / 2) {
            List<Integer> next = new ArrayList<>();
            for (int s : order) {
                next.add(s);
                next.add(order.size() * 2 - 1 - s);
            }
            order = next;
        }
        for (int i = 0; i < slots / 2; i++) {
            String p1 = seeded.get(order.get(i));
            // Nulls sit at the end, so the top seeds draw the byes: with 5 players, seeds 0, 1 and
            // 2 face slots 7, 6 and 5.
            String p2 = seeded.get(slots - 1 - order.get(i));
            BracketMatch match = new BracketMatch();
            // Ids count from 0 in add order, so each id equals its list index, which
            // nextMatchIndex relies on.
            match.id     = matchId++;
            match.player1Uuid = p1;
            match.player2Uuid = p2;
            match.round  = 0;
            if (totalRounds > 1) {
                // Matches 2k and 2k+1 feed the same next match: with 8 slots, match 3 feeds 4 + 1
                // = 5.
                match.nextMatchIndex = roundStartIndex[1] + (i / 2);
            } else {
                match.nextMatchIndex = -1;  // only one round: this is the final
            }
            if (p1 != null && p2 != null) {
                match.isBye   = false;
                match.status  = BracketStatus.PENDING;
            } else {
                // Bye: the real participant is recorded as the winner
                match.isBye   = true;
                // With zero players both slots are null, so this bye has a null winner.
                match.winnerUuid = (p1 != null) ? p1 : p2;
                match.status  = BracketStatus.BYE;
            }
            allMatches.add(match);
        }

        // 5. Pre-create all subsequent round nodes with null player slots
        for (int r = 1; r < totalRounds; r++) {
            int matchesThisRound = roundMatchCount[r];
            for (int i = 0; i < matchesThisRound; i++) {
                BracketMatch match = new BracketMatch();
                match.id          = matchId++;
                match.player1Uuid = null;
                match.player2Uuid = null;
                match.winnerUuid  = null;
                match.round       = r;
                match.isBye       = false;
                match.status      = BracketStatus.PENDING;
                boolean isFinal   = (r == totalRounds - 1);
                if (isFinal) {
                    match.nextMatchIndex = -1;
                } else {
                    match.nextMatchIndex = roundStartIndex[r + 1] + (i / 2);
                }
                allMatches.add(match);
            }
        }

        return allMatches;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    static int nextPow2(int n) {
        if (n <= 1) return 2;
        if ((n & (n - 1)) == 0) return n; // already a power of two
        // Rounds up: 5 gives highestOneBit(4) << 1 = 8.
        return Integer.highestOneBit(n - 1) << 1;
    }
}
