/*
 * Tests the matchmaking queues through commands and ticks on a TestServer, and MatchmakingQueue
 * directly for the pairing rules. A normal-queue pair starts a duel at once. A ranked pair must
 * both send /matchaccept within 400 ticks before any battle begins. Boss bars are read from a
 * private DuelManager map by reflection, so renaming that field breaks these tests. Ranking
 * records can be written into a test's world before its server starts.
 */
package com.cyvenor.carena.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cyvenor.carena.Receiver;
import com.cyvenor.carena.TestServer;
import com.cyvenor.carena.duel.DuelManager;
import com.cyvenor.carena.duel.MatchmakingQueue;
import com.cyvenor.carena.duel.QueueEntry;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 4, 5 and 6: /normal, /ranked with /matchaccept and /matchdecline, /leave, through the mod's commands and ticks. */
class QueueTest {

    /**
     * Put in front of each server's TOML so replies come in English.
     */
    static final String EN = "[i18n]\nlanguage = \"en_us\"\n";

    @TempDir
    Path world;

    /** An op stands at spawn and sets one arena there. */
    static void arena(TestServer test) {
        // A new player stands at spawn, (0, 64, 0) in these servers, so the arena is set there.
        test.join("Admin");
        test.server.setOp("Admin");
        test.run("Admin", "/carena admin arenaset a1");
    }

    @SuppressWarnings("unchecked")
    static ServerBossEvent bar(TestServer test, ServerPlayer player) throws Exception {
        DuelManager duels = test.get("duelManager");
        // queueBossBars is private in DuelManager; get gives null for a player who has no bar.
        Field f = DuelManager.class.getDeclaredField("queueBossBars");
        f.setAccessible(true);
        return ((Map<UUID, ServerBossEvent>) f.get(duels)).get(player.getUUID());
    }

    static boolean got(ServerPlayer player, String text) {
        return TestServer.texts(player).stream().anyMatch(t -> t.contains(text));
    }

    /**
     * Must run before TestServer.behindLicence, as in the ELO window test, so the server starts
     * with these records.
     */
    static void writeRanking(Path world, String json) throws Exception {
        Files.createDirectories(world.resolve("carena"));
        Files.writeString(world.resolve("carena/ranking.json"), json);
    }

    /**
     * One JSON member keyed by the UUID, with the given ELO and every other field at zero or
     * false; callers join members with commas inside braces.
     */
    static String record(UUID uuid, int elo) {
        return "\"" + uuid + "\": {\"wins\": 0, \"losses\": 0, \"elo\": " + elo + ", \"placementMatchesPlayed\": 0,"
                + " \"placementWins\": 0, \"placementComplete\": false, \"placementDeadlineEpoch\": 0}";
    }

    @Test
    void normalQueuePairsAndStartsDuelAtOnce() throws Exception {
        try (Receiver hooks = new Receiver()) {
            // notify_server_start = false keeps the startup notice out, so the first request is
            // the queue-join notice.
            TestServer test = TestServer.behindLicence(world, EN + "[discord]\nwebhook_enabled = true\nwebhook_url = \""
                    + hooks.url() + "\"\nnotify_server_start = false\nnotify_queue_activity = true\n");
            arena(test);
            // The number is how many Pokémon the player gets; one is enough for the normal queue.
            ServerPlayer ana = test.withPokemon("Ana", 1);
            ServerPlayer bob = test.withPokemon("Bob", 1);

            test.run("Ana", "/normal");
            assertTrue(got(ana, "You joined the normal queue (1 in queue)."));
            ServerBossEvent bar = bar(test, ana);
            assertEquals(BossEvent.BossBarColor.BLUE, bar.getColor());
            assertTrue(bar.getPlayers().contains(ana));
            // After a second the bar title shows elapsed time, still 00:00, and the queue size.
            test.tick(20);
            assertEquals("Normal queue | 00:00 | 1 in queue", bar.getName().getString());

            test.run("Ana", "/normal");
            assertTrue(got(ana, "You are already busy"), "queued players are busy");
            assertTrue(hooks.await(1).get(0).body().contains("Ana"), "queue webhook");

            // Bob's join pairs the two at once and starts the battle, which empties the queue and
            // turns the bar green.
            test.run("Bob", "/normal");
            assertTrue(got(bob, "Opponent found: Ana!"));
            assertTrue(got(ana, "Opponent found: Bob!"));
            assertNotNull(BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(ana), "duel starts at once");
            assertEquals(BossEvent.BossBarColor.GREEN, bar(test, bob).getColor());
            assertEquals(0, ((DuelManager) test.get("duelManager")).getNormalQueue().size());

            test.run("Bob", "/normal");
            assertTrue(got(bob, "You are already busy"), "a duelling player is refused");
            // Sixty ticks after the match was found, the bar is gone.
            test.tick(60);
            assertNull(bar(test, ana), "the match-found bar goes after 60 ticks");
        }
    }

    @Test
    void normalPairingTakesClosestElo() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();
        MatchmakingQueue queue = new MatchmakingQueue();
        // ELOs 800, 1500 and 1450: the closest gap is 50, between b and c, so they pair and come
        // back as c then b, while a stays queued.
        queue.add(new QueueEntry(a, 800));
        queue.add(new QueueEntry(b, 1500));
        queue.add(new QueueEntry(c, 1450));
        QueueEntry[] pair = queue.tryMatchClosest();
        assertEquals(List.of(c, b), List.of(pair[0].playerUuid, pair[1].playerUuid));
        assertEquals(List.of(a), queue.getAll().stream().map(e -> e.playerUuid).toList());
    }

    @Test
    void leaveDropsQueueAndBarAndRefusesWhenNotQueued() throws Exception {
        TestServer test = TestServer.behindLicence(world, EN);
        // Ten Pokémon, so /ranked accepts this player too.
        ServerPlayer ana = test.withPokemon("Lea", 10);
        test.run("Lea", "/leave");
        // Outside any queue, /leave only refuses.
        assertEquals("[CArena] You are not in any queue.", TestServer.last(ana));
        // For each queue, joining creates a bar, and /leave removes the entry, the bar and the
        // busy mark.
        for (String queue : List.of("/normal", "/ranked")) {
            test.run("Lea", queue);
            assertNotNull(bar(test, ana), queue);
            test.run("Lea", "/leave");
            assertEquals("[CArena] You left the queue.", TestServer.last(ana));
            assertNull(bar(test, ana), queue);
            DuelManager duels = test.get("duelManager");
            assertFalse(duels.isPlayerBusy(ana.getUUID()), queue);
        }
        test.run("Lea", "/leave");
        assertEquals("[CArena] You are not in any queue.", TestServer.last(ana));
    }

    @Test
    void rankedAcceptDeclineAndExpiry() throws Exception {
        TestServer test = TestServer.behindLicence(world, EN);
        arena(test);
        ServerPlayer few = test.withPokemon("Few", 9);
        test.run("Few", "/ranked");
        // Party and PC are counted together; nine is one short of ten.
        assertEquals("[CArena] Ranked needs at least 10 Pokemon (party and PC); you have 9.", TestServer.last(few));

        ServerPlayer ana = test.withPokemon("Rana", 10);
        ServerPlayer bob = test.withPokemon("Rbob", 10);
        ServerPlayer cid = test.withPokemon("Rcid", 10);
        test.run("Rana", "/ranked");
        // A player with no ranking record joins at ELO 800.
        assertTrue(got(ana, "You joined the ranked queue (ELO 800, 1 in queue)."));
        assertEquals(BossEvent.BossBarColor.RED, bar(test, ana).getColor());

        // Found: clickable buttons and a green bar, no battle yet.
        test.run("Rbob", "/ranked");
        assertTrue(got(ana, "Ranked match found against Rbob!"));
        // Collects every clickable sibling over all received messages, in order; only the two
        // match buttons may appear.
        List<String> clicks = ana.getReceivedMessages().stream().flatMap(m -> m.getSiblings().stream())
                .map(s -> s.getStyle().getClickEvent()).filter(e -> e != null).map(ClickEvent::getValue).toList();
        assertEquals(List.of("/matchaccept", "/matchdecline"), clicks);
        assertEquals(BossEvent.BossBarColor.GREEN, bar(test, bob).getColor());
        // There is no battle until both players accept.
        assertNull(BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(ana));

        // A decline frees the decliner and requeues the other.
        test.run("Rbob", "/matchdecline");
        assertTrue(got(ana, "Your opponent declined the match."));
        DuelManager duels = test.get("duelManager");
        assertFalse(duels.isPlayerBusy(bob.getUUID()));
        assertNull(bar(test, bob));
        // Rana goes back into the ranked queue, while Rbob is out of it entirely.
        assertTrue(duels.getRankedQueue().contains(ana.getUUID()));
        test.run("Rbob", "/matchaccept");
        assertEquals("[CArena] You have no pending match.", TestServer.last(bob));

        // 400 ticks without both accepting requeues both.
        test.run("Rcid", "/ranked");
        // Rcid's join pairs with the requeued Rana.
        assertTrue(got(cid, "Ranked match found against Rana!"));
        test.run("Rcid", "/matchaccept");
        assertTrue(got(ana, "Rcid accepted the match."));
        // Only Rcid has accepted. At 399 ticks the match is still open; the 400th tick ends it for
        // both.
        test.tick(399);
        assertFalse(got(cid, "Time to accept ran out."));
        test.tick(1);
        assertTrue(got(cid, "Time to accept ran out."));
        assertTrue(got(ana, "Time to accept ran out."));

        // Requeued together, they are paired again on that tick; both accepting starts the duel.
        assertEquals(2, ana.getReceivedMessages().stream().filter(m -> m.getString().contains("found against Rcid")).count());
        test.run("Rana", "/matchaccept");
        // One acceptance alone starts nothing.
        assertNull(BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(ana));
        test.run("Rcid", "/matchaccept");
        assertNotNull(BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(ana), "both accepted: the duel starts");
    }

    @Test
    void rankedPairsOnlyWithinEloWindow() throws Exception {
        // Records are written under these UUIDs before startup: Wa 800, Wb 1000, Wc 1100.
        UUID a = TestServer.uuid("Wa"), b = TestServer.uuid("Wb"), c = TestServer.uuid("Wc");
        writeRanking(world, "{" + record(a, 800) + "," + record(b, 1000) + "," + record(c, 1100) + "}");
        TestServer test = TestServer.behindLicence(world, EN);
        test.withPokemon("Wa", 10);
        test.withPokemon("Wb", 10);
        ServerPlayer wc = test.withPokemon("Wc", 10);
        test.run("Wa", "/ranked");
        test.run("Wb", "/ranked");
        test.tick(20);
        // Wa and Wb are 200 apart and stay unpaired even after a second in the queue.
        assertEquals(2, ((DuelManager) test.get("duelManager")).getRankedQueue().size(), "200 apart: no pair");
        test.run("Wc", "/ranked");
        // Wc is 100 from Wb and 300 from Wa, so it pairs with Wb.
        assertTrue(got(wc, "Ranked match found against Wb!"), "100 apart: paired");

        // The window grows by 50 per 30 s waited, up to 400.
        long now = System.currentTimeMillis();
        MatchmakingQueue queue = new MatchmakingQueue();
        // The third QueueEntry argument is the join time in milliseconds. Wa has waited 59 s, one
        // full 30 s step, so the window is 150.
        queue.add(new QueueEntry(a, 800, now - 59_000));
        queue.add(new QueueEntry(b, 951, now));
        assertNull(queue.tryMatchRanked(), "59 s waited: window 150, gap 151");
        // c at 1352 has waited an hour, but the window stops at 400, and its gaps are 401 to b and
        // 552 to a.
        queue.add(new QueueEntry(c, 1352, now - 3_600_000));
        assertNull(queue.tryMatchRanked(), "an hour still caps at 400");
        queue.remove(b);
        // With b at 950 the gap to a is exactly 150, which the window includes, so a pair comes
        // back.
        queue.add(new QueueEntry(b, 950, now));
        assertEquals(2, queue.tryMatchRanked().length);
    }

    @Test
    void lockedQueuesRefuseBothCommands() throws Exception {
        TestServer test = TestServer.behindLicence(world, EN);
        ServerPlayer ana = test.withPokemon("Lock", 10);
        test.run("Lock", "/normal");
        DuelManager duels = test.get("duelManager");
        // Turning the lock on also removes Lock from the normal queue, tells him so and drops his
        // bar.
        duels.setTournamentLock(true);
        assertEquals("[CArena] Queues are closed during the tournament.", TestServer.last(ana));
        assertNull(bar(test, ana));
        for (String queue : List.of("/normal", "/ranked")) {
            test.run("Lock", queue);
            assertEquals("[CArena] Queues are closed during the tournament.", TestServer.last(ana), queue);
        }
        // Both queues are empty after the refusals.
        assertEquals(0, duels.getNormalQueue().size() + duels.getRankedQueue().size());
    }
}
