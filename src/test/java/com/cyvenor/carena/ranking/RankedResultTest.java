/*
 * Runs ranked duels and seeded ranking files through a test server to check ELO changes, placement
 * progress, division titles, promotions and what ranking.json keeps across restarts. Seeded
 * records are written before the server starts, because the ranking manager reads the file at
 * startup. Each test then drives players with commands or calls the ranking manager directly. It
 * reads the records back, often from a second server started on the same world directory.
 */
package com.cyvenor.carena.ranking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cyvenor.carena.Receiver;
import com.cyvenor.carena.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5's ranked result and job 21's ranking store: ELO, placement, promotion, ranking.json across restarts. */
class RankedResultTest {

    /**
     * TOML fragment that selects English messages; every asserted message string relies on it, and
     * some tests append further sections to it.
     */
    static final String EN = "[i18n]\nlanguage = \"en_us\"\n";

    /**
     * A new directory for each test, so no ranking.json exists unless the test writes one; servers
     * restarted within one test share it.
     */
    @TempDir
    Path world;

    /**
     * Keyed by TestServer.uuid(name), which has to match the UUID a joined player of that name
     * gets for the seeded record to apply to them. Wins 3 and losses 2 are fixed. Completed
     * records use deadline 0, the value the manager itself stores once placement completes.
     */
    static String record(String name, int elo, int played, int placementWins, boolean complete, long deadline) {
        return "\"" + TestServer.uuid(name) + "\": {\"wins\": 3, \"losses\": 2, \"elo\": " + elo + ", \"placementMatchesPlayed\": "
                + played + ", \"placementWins\": " + placementWins + ", \"placementComplete\": " + complete
                + ", \"placementDeadlineEpoch\": " + deadline + "}";
    }

    /**
     * Wraps the members in one JSON object and must run before the server starts. A fragment that
     * is not a whole member yields a file that does not parse.
     */
    void writeRanking(String... records) throws Exception {
        Files.createDirectories(world.resolve("carena"));
        Files.writeString(world.resolve("carena/ranking.json"), "{" + String.join(",", records) + "}");
    }

    /** Both queue for ranked and accept; the battle ends with the first as winner. */
    static void rankedMatch(TestServer test, ServerPlayer winner, ServerPlayer loser) {
        test.run(winner.getName().getString(), "/ranked");
        test.run(loser.getName().getString(), "/ranked");
        test.run(winner.getName().getString(), "/matchaccept");
        test.run(loser.getName().getString(), "/matchaccept");
        TestServer.win(winner);
    }

    static TestServer withArena(Path world, String toml) throws Exception {
        // Ranked matches here need an arena, so an opped Admin sets arena a1 before any player
        // queues.
        TestServer test = TestServer.behindLicence(world, toml);
        test.join("Admin");
        test.server.setOp("Admin");
        test.run("Admin", "/carena admin arenaset a1");
        return test;
    }

    static boolean got(ServerPlayer player, String text) {
        // Substring match over every message the player received, so assertions need only a
        // distinctive part of a line.
        return TestServer.texts(player).stream().anyMatch(t -> t.contains(text));
    }

    @Test
    void newPlayersRankedMatchAppliesPlacementEloAndSurvivesRestart() throws Exception {
        TestServer test = withArena(world, EN);
        ServerPlayer win = test.withPokemon("Nwin", 10);
        ServerPlayer lose = test.withPokemon("Nlose", 10);
        rankedMatch(test, win, lose);

        // Both players start at 800, as the stored 832 and 768 show: equal ratings give an
        // expected score of 0.5, so K 64 moves each side 64 × 0.5 = 32.
        assertTrue(got(win, "Nwin defeated Nlose! (ELO +32)"), "K 64 in placement, even odds");
        assertTrue(got(win, "Placement matches: 1/10."));
        assertTrue(got(lose, "Defeat. ELO -32."));
        assertTrue(got(lose, "Placement matches: 1/10."));
        // No battle is left registered for the winner after the win.
        assertFalse(BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(win) != null);
        test.run("Nwin", "/normal");
        assertTrue(got(win, "You joined the normal queue"), "the winner is free again");
        test.stop();

        // A second server on the same world reads ranking.json, so these values show they were
        // saved and not only held in memory.
        TestServer again = TestServer.behindLicence(world, EN);
        RankingManager ranking = again.get("rankingManager");
        PlayerRecord w = ranking.getRecord(win.getUUID());
        PlayerRecord l = ranking.getRecord(lose.getUUID());
        assertEquals(List.of(832, 1, 0, 1, 1), List.of(w.getElo(), w.getWins(), w.getLosses(),
                w.getPlacementMatchesPlayed(), w.getPlacementWins()));
        assertEquals(List.of(768, 0, 1, 1, 0), List.of(l.getElo(), l.getWins(), l.getLosses(),
                l.getPlacementMatchesPlayed(), l.getPlacementWins()));
        // Seven days is 604800 seconds; the 60-second tolerance covers the time between the first
        // match and this line.
        long week = Instant.now().getEpochSecond() + 7L * 24 * 3600;
        assertTrue(Math.abs(w.getPlacementDeadlineEpoch() - week) < 60, "deadline 7 days after the first match");
        // One of ten placement matches has been played, so placement is still open.
        assertFalse(w.isPlacementComplete());
    }

    @Test
    void placementRevealAndPromotionWithWebhook() throws Exception {
        // Pa is one match short of finishing placement (9 played, 5 wins) with an hour left. Pb
        // has finished. Pc and Pd both sit at 1090, just below the next division.
        writeRanking(record("Pa", 900, 9, 5, false, Instant.now().getEpochSecond() + 3600),
                record("Pb", 900, 10, 4, true, 0),
                record("Pc", 1090, 10, 6, true, 0),
                record("Pd", 1090, 10, 6, true, 0));
        try (Receiver hooks = new Receiver()) {
            // Server-start and duel-result notifications are off, so any request the receiver
            // collects comes from a promotion.
            TestServer test = withArena(world, EN + "[discord]\nwebhook_enabled = true\nwebhook_url = \""
                    + hooks.url() + "\"\nnotify_server_start = false\nnotify_duel_result = false\n");
            ServerPlayer pa = test.withPokemon("Pa", 10);
            ServerPlayer pb = test.withPokemon("Pb", 10);
            ServerPlayer pc = test.withPokemon("Pc", 10);
            ServerPlayer pd = test.withPokemon("Pd", 10);

            // Pa's tenth match makes 6 wins and 4 losses and reveals Bronze. Pb, already placed,
            // loses 40 × 0.5 = 20, going from 900 to 880. 880 + 220 puts the next division at
            // 1100.
            rankedMatch(test, pa, pb);
            assertTrue(got(pa, "\u2694 Bronze"), "division title on the tenth placement match");
            assertTrue(got(pa, "Placement complete: 6 wins, 4 losses. Division: Bronze."));
            assertTrue(got(pb, "ELO: 880 (-20) "), "K 40 below 1200 after placement");
            assertTrue(got(pb, "Bronze - 220 to the next division."));

            // Pc and Pd are level at 1090, so Pc gains 20 to 1110 and crosses 1100 into Prata.
            rankedMatch(test, pc, pd);
            assertTrue(got(pc, "\uD83D\uDDE1 Prata"), "promotion title");
            assertTrue(got(pd, "Pc was promoted to the Prata division!"), "promotion is broadcast");
            // Pa reaching Bronze through placement is not broadcast as a promotion.
            assertFalse(got(pd, "was promoted to the Bronze"));
            String body = hooks.await(1).get(0).body();
            assertTrue(body.contains("Division promotion!") && body.contains("**Pc** was promoted to the **Prata**"),
                    body);
            assertEquals(1, hooks.requests.size(), "one promotion webhook, for Pc only");

            RankingManager ranking = test.get("rankingManager");
            assertTrue(ranking.getRecord(pa.getUUID()).isPlacementComplete());
            // Completing placement clears the deadline to 0.
            assertEquals(0, ranking.getRecord(pa.getUUID()).getPlacementDeadlineEpoch());
            assertEquals(1110, ranking.getRecord(pc.getUUID()).getElo());
        }
    }

    @Test
    void kFactorStepsByEloAndDeltasAreAtLeastOne() throws Exception {
        // All six have finished placement, so only rating decides K.
        writeRanking(record("K1", 1500, 10, 5, true, 0), record("K2", 1500, 10, 5, true, 0),
                record("K3", 1900, 10, 5, true, 0), record("K4", 1900, 10, 5, true, 0),
                record("K5", 2400, 10, 5, true, 0), record("K6", 100, 10, 5, true, 0));
        TestServer test = TestServer.behindLicence(world, EN);
        RankingManager ranking = test.get("rankingManager");
        // recordEloResult is called directly on the manager, without any battle.
        EloResult mid = ranking.recordEloResult(TestServer.uuid("K1"), TestServer.uuid("K2"));
        assertEquals(List.of(16, -16), List.of(mid.getWinnerDelta(), mid.getLoserDelta()), "K 32 from 1200");
        EloResult high = ranking.recordEloResult(TestServer.uuid("K3"), TestServer.uuid("K4"));
        assertEquals(List.of(10, -10), List.of(high.getWinnerDelta(), high.getLoserDelta()), "K 20 from 1800");
        // With a 2300-point gap the winner was all but certain to win, so the computed change is
        // below one point; each side still moves by one.
        EloResult lopsided = ranking.recordEloResult(TestServer.uuid("K5"), TestServer.uuid("K6"));
        assertEquals(List.of(1, -1), List.of(lopsided.getWinnerDelta(), lopsided.getLoserDelta()));
    }

    @Test
    void unreadableRankingFileIsNotOverwritten() throws Exception {
        // The second fragment leaves a key with no value, so the file is not valid JSON although
        // it still holds the Kept record.
        writeRanking(record("Kept", 1500, 10, 5, true, 0), "\"x\": ");
        String broken = Files.readString(world.resolve("carena/ranking.json"));
        RankingManager ranking = TestServer.behindLicence(world, EN).get("rankingManager");
        // A casual result for two unknown players makes the manager save.
        ranking.recordCasualResult(TestServer.uuid("A"), TestServer.uuid("B"));
        boolean kept = false;
        // Every file in the directory is checked, so the test passes whether the unparsed text
        // stays in ranking.json or in another file beside it.
        for (Path file : Files.newDirectoryStream(world.resolve("carena"))) kept |= Files.readString(file).equals(broken);
        assertTrue(kept, "the stored rankings survive the next save");
    }

    @Test
    void expiredPlacementIsCompletedAtStart() throws Exception {
        long now = Instant.now().getEpochSecond();
        // Old's deadline passed ten seconds ago and Fresh's is an hour away. Unplayed has no
        // matches and deadline 0, which is not treated as expired.
        writeRanking(record("Old", 950, 4, 3, false, now - 10), record("Fresh", 950, 4, 3, false, now + 3600),
                record("Unplayed", 800, 0, 0, false, 0));
        TestServer test = TestServer.behindLicence(world, EN);
        RankingManager ranking = test.get("rankingManager");
        assertTrue(ranking.getRecord(TestServer.uuid("Old")).isPlacementComplete());
        // Completing placement by deadline keeps the ELO reached so far.
        assertEquals(950, ranking.getRecord(TestServer.uuid("Old")).getElo());
        assertFalse(ranking.getRecord(TestServer.uuid("Fresh")).isPlacementComplete());
        assertFalse(ranking.getRecord(TestServer.uuid("Unplayed")).isPlacementComplete());

        // After a restart, the completion and the cleared deadline are still there, so startup
        // wrote them back to ranking.json.
        TestServer again = TestServer.behindLicence(world, EN);
        RankingManager reloaded = again.get("rankingManager");
        assertTrue(reloaded.getRecord(TestServer.uuid("Old")).isPlacementComplete(), "the completion was saved");
        assertEquals(0, reloaded.getRecord(TestServer.uuid("Old")).getPlacementDeadlineEpoch());
    }
}
