/*
 * Plays tournament days from start to end: enrollment by Discord button clicks, closing
 * enrollment, bracket, duels, byes, walkovers, prize delivery and a restart mid-round. Each test
 * confirms a tournament with admin overrides and enrolls linked players. It then advances time by
 * firing the rig's timers and ticking the server. playOut ends each live duel in player 1's favour
 * until the phase is FINISHED. Checks read the bracket from the TournamentRecord, messages from
 * players and channels, and the files pending-prizes.json and tournament.json.
 */
package com.cyvenor.carena.tournament;

import static com.cyvenor.carena.TestServer.last;
import static com.cyvenor.carena.TestServer.texts;

import com.cyvenor.carena.TestServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cyvenor.carena.Receiver;
import com.cyvenor.carena.duel.DuelManager;
import com.cyvenor.carena.ranking.RankingManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TournamentDayTest {

    static final String P = "[CArena] ";
    /** Three days ahead: enrollment closes and the bracket is announced by timers, not at once. */
    static final String DAY = ZonedDateTime.now().plusDays(3).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);

    @TempDir
    Path world;

    /** An admin with an arena and prizes confirms a tournament by overrides; enrollment opens. */
    private static ServerPlayer prepare(TournamentRig rig, ItemStack... prizes) {
        rig.test.server.setOp("Admin");
        ServerPlayer admin = rig.test.join("Admin");
        admin.teleportTo(200.5, 64, 200.5);
        rig.test.run("Admin", "/carena admin arenaset main");
        // Prizes fill the first inventory slots; prize set reads them from the inventory, as the
        // empty-inventory reply in a later test shows.
        for (int i = 0; i < prizes.length; i++) admin.getInventory().setItem(i, prizes[i]);
        rig.test.run("Admin", "/carena admin prize set");
        rig.say("900", "!tournament override day " + DAY);
        rig.say("900", "!tournament override time 18:00");
        assertEquals(TournamentPhase.ENROLLMENT_OPEN, rig.tm.getRecord().getEnrollmentPhase());
        return admin;
    }

    /** As the timers would: bracket announcement, then the tournament day; then the first duels start. */
    private static void announceAndStart(TournamentRig rig) {
        // Enrollment must already be closed, either because the last slot filled or by an admin
        // command.
        assertEquals(TournamentPhase.ENROLLMENT_CLOSED, rig.tm.getRecord().getEnrollmentPhase());
        // Two timers in turn: the first brings the phase to BRACKET_ANNOUNCED and the second
        // starts the day. One tick then starts the first duels.
        rig.fireLast();
        rig.flush();
        assertEquals(TournamentPhase.BRACKET_ANNOUNCED, rig.tm.getRecord().getEnrollmentPhase());
        rig.fireLast();
        rig.flush();
        rig.test.tick(1);
    }

    /** Player 1 of each live match wins; finished rounds start after their 2-minute pause. */
    private static void playOut(TournamentRig rig) {
        // Capped at 20 steps, so a bracket that never finishes fails the assertion below instead
        // of looping forever.
        for (int i = 0; i < 20 && rig.tm.getRecord().getEnrollmentPhase() == TournamentPhase.RUNNING; i++) {
            BracketMatch live = rig.tm.getRecord().getBracketMatches().stream()
                    .filter(m -> m.getStatus() == BracketStatus.IN_PROGRESS).findFirst().orElse(null);
            if (live != null) {
                TestServer.win(rig.test.server.getPlayerList().getPlayer(UUID.fromString(live.getPlayer1Uuid())));
            } else {
                // No duel is live, so a round has just ended and exactly one 2-minute pause timer
                // must be due.
                assertEquals(1, rig.fire(2, TimeUnit.MINUTES), "a finished round waits 2 minutes");
            }
            rig.test.tick(2);
            rig.flush();
        }
        assertEquals(TournamentPhase.FINISHED, rig.tm.getRecord().getEnrollmentPhase());
    }

    private static List<BracketMatch> round(TournamentRig rig, int round) {
        // Rounds are numbered from 0, while the Discord posts count from 1 ("Rodada 1/3" for round
        // 0).
        return rig.tm.getRecord().getBracketMatches().stream().filter(m -> m.getRound() == round)
                .collect(Collectors.toList());
    }

    private static String players(BracketMatch m) {
        return m.getPlayer1Uuid() + " " + m.getPlayer2Uuid();
    }

    @Test
    void sixEnrollGrowSlotsAndPlayToAChampionWithPrizesOnline() throws Exception {
        try (Receiver api = new Receiver()) {
            // The web API points at a local receiver with key K, where the trophy request is
            // looked for later.
            TournamentRig rig = new TournamentRig(world, "[web]\nweb_enabled = true\nweb_api_url = \"" + api.url()
                    + "\"\nweb_api_key = \"K\"\n");
            prepare(rig, new ItemStack("minecraft:diamond", 3));
            List<ServerPlayer> ps = new ArrayList<>();
            for (int i = 1; i <= 6; i++) ps.add(rig.linkedPlayer("P" + i));
            // A 400-point win makes P6 the highest rated of the six, the top seed in the bracket
            // below.
            rig.test.<RankingManager>get("rankingManager").getOrCreateRecord(ps.get(5).getUUID()).applyEloResult(400, true);

            // dNobody has no linked account. P1 sees 4 slots, but by P4 there are 6, so capacity
            // grows with enrollment. P1's second click is a duplicate, P6 fills the last slot, and
            // P7 is turned away.
            rig.click("dNobody");
            for (int i = 1; i <= 4; i++) rig.click("dP" + i);
            rig.click("dP1");
            rig.click("dP5");
            // Five of six slots are filled, so enrollment is still open.
            assertEquals(TournamentPhase.ENROLLMENT_OPEN, rig.tm.getRecord().getEnrollmentPhase());
            rig.click("dP6");
            rig.click("dP7");
            assertEquals(List.of("reply-dNobody> Link your account first: use /carena link in game and !linkar <code> here.",
                    "reply-dP1> Enrollment confirmed! Slot 1 of 4.", "reply-dP4> Enrollment confirmed! Slot 4 of 6.",
                    "reply-dP1> You are already enrolled (slot 1 of 6).", "reply-dP6> Enrollment confirmed! Slot 6 of 6.",
                    "reply-dP7> Enrollment is closed."), rig.log.stream().filter(l -> l.startsWith("reply-")
                    && !l.startsWith("reply-dP2") && !l.startsWith("reply-dP3") && !l.startsWith("reply-dP5"))
                    .collect(Collectors.toList()));
            assertTrue(rig.log.stream().anyMatch(l -> l.contains("Slots=6/6") && l.contains("Status=Enrollment closed")));

            // Zed joins and leaves the normal queue while the queues are still open before the
            // tournament.
            ServerPlayer zed = rig.test.run("Zed", "/normal");
            rig.test.run("Zed", "/leave");
            announceAndStart(rig);
            String bracket = rig.posts("100").stream().filter(l -> l.contains("[Chaves do Torneio")).findFirst().orElseThrow();
            // Six players in eight slots give two byes, for P6 and P1, with P2 vs P5 and P3 vs P4
            // as the real duels.
            assertTrue(bracket.contains("P6 (BYE)") && bracket.contains("P1 (BYE)") && bracket.contains("P2 vs P5")
                    && bracket.contains("P3 vs P4"), bracket);
            rig.test.run("Zed", "/normal");
            assertEquals(P + "Queues are closed during the tournament.", last(zed));

            // max_concurrent_battles = 1: one duel runs, the other waits; both byes already sit in round 1,
            // seeds 1 and 2 in different halves.
            List<BracketMatch> first = round(rig, 0);
            assertEquals(List.of(BracketStatus.BYE, BracketStatus.IN_PROGRESS, BracketStatus.BYE, BracketStatus.PENDING),
                    first.stream().map(BracketMatch::getStatus).collect(Collectors.toList()));
            // Round 1's first match already holds P6 through the bye, and its opponent is still
            // open.
            assertEquals(ps.get(5).getUUID() + " null", players(round(rig, 1).get(0)));
            assertTrue(rig.posts("100").stream().anyMatch(l -> l.contains("[Rodada 1/3]")));

            playOut(rig);
            // P1, advanced by its bye, meets P2, the winner of P2 vs P5.
            assertEquals(ps.get(0).getUUID() + " " + ps.get(1).getUUID(), players(round(rig, 1).get(1)));
            assertTrue(texts(zed).contains(P + "The tournament is over! Champion: P6"), texts(zed).toString());
            assertTrue(rig.posts("101").stream().anyMatch(l -> l.contains("[Campeao do Torneio!] P6")
                    && l.contains("Venceu 6 jogadores em 3 rodadas")));
            // Prizes are handed out on a later tick, not at the final win.
            rig.test.tick(2);
            // The three diamonds land in P6's first inventory slot.
            assertEquals("3 minecraft:diamond", ps.get(5).getInventory().getItem(0).toString());
            assertTrue(texts(ps.get(5)).contains("You received the tournament prizes!"));
            assertFalse(rig.test.<DuelManager>get("duelManager").isTournamentLocked());
            rig.test.run("Zed", "/normal");
            assertFalse(last(zed).contains("closed"), last(zed));
            // Waits up to 50 × 100 ms for the trophy request to reach the receiver.
            for (int i = 0; i < 50 && api.requests.stream().noneMatch(r -> r.path().contains("troph")); i++) Thread.sleep(100);
            Receiver.Request trophy = api.requests.stream().filter(r -> r.path().contains("troph")).findFirst().orElseThrow();
            assertTrue(trophy.body().contains("P6") && "K".equals(trophy.apiKey()), trophy.toString());
            assertTrue(Files.readString(world.resolve("carena/tournament.json")).contains("\"FINISHED\""));
        }
    }

    @Test
    void threePlayersByeWalkoverAndPrizesQueuedForOfflineChampion() throws Exception {
        TournamentRig rig = new TournamentRig(world, "");
        rig.test.server.setOp("Admin");
        // With an empty inventory no prizes are set.
        ServerPlayer admin = rig.test.run("Admin", "/carena admin prize set");
        assertEquals(P + "Your inventory is empty; no prizes were set.", last(admin));
        prepare(rig, new ItemStack("minecraft:diamond", 3), new ItemStack("minecraft:emerald", 5));
        assertEquals(P + "Tournament prizes set: 2 items.", last(admin));
        for (String name : List.of("A", "B", "C")) {
            rig.linkedPlayer(name);
            rig.click("d" + name);
        }
        // Enrollment is closed by command with three enrolled, fewer than the slot count.
        rig.say("900", "!fecharinscricao");
        assertEquals("900> Enrollment closed", rig.posts("900").get(rig.posts("900").size() - 1));
        // C is offline when the day starts.
        rig.test.quit("C");
        announceAndStart(rig);

        // C never shows: after 5 minutes B wins by W.O.
        List<BracketMatch> first = round(rig, 0);
        // With three players, the first match is a bye.
        assertEquals(BracketStatus.BYE, first.get(0).getStatus());
        // The 5-minute walkover check is the only timer due; C is still away, so B advances.
        assertEquals(1, rig.fire(5, TimeUnit.MINUTES));
        // A's messages, once joined, hold the walkover announcement.
        ServerPlayer a = rig.test.join("A");
        assertTrue(texts(a).stream().anyMatch(t -> t.endsWith(" did not show up (walkover); B advances.")),
                texts(a).toString());
        assertEquals(TestServer.uuid("A") + " " + TestServer.uuid("B"), players(round(rig, 1).get(0)));
        // The 2-minute round pause runs, then a tick starts the final, which A wins.
        assertEquals(1, rig.fire(2, TimeUnit.MINUTES));
        rig.test.tick(1);
        TestServer.win(a);
        // The champion leaves before the prizes are handed over: they wait for the next login.
        rig.test.quit("A");
        // The prize tick runs with A offline, so the prizes are stored in pending-prizes.json
        // under A's UUID.
        rig.test.tick(2);
        assertEquals(TournamentPhase.FINISHED, rig.tm.getRecord().getEnrollmentPhase());
        assertTrue(Files.readString(world.resolve("carena/pending-prizes.json")).contains(TestServer.uuid("A").toString()));

        ServerPlayer back = rig.test.join("A");
        // Slots 0 to 34 are filled, leaving slot 35 as the only free slot of the 36-slot main
        // inventory.
        for (int slot = 0; slot < 35; slot++) back.getInventory().setItem(slot, new ItemStack("minecraft:dirt", 64));
        rig.test.tick(1);
        // The first prize fits the free slot; the second has no room and is dropped as an item
        // entity.
        assertEquals("3 minecraft:diamond", back.getInventory().getItem(35).toString());
        List<String> dropped = new ArrayList<>();
        for (Entity e : back.level().getAllEntities()) if (e instanceof ItemEntity item) dropped.add(item.getItem().toString());
        assertEquals(List.of("5 minecraft:emerald"), dropped);
        assertTrue(texts(back).containsAll(List.of("You have pending tournament prizes. Delivering...",
                "You received the tournament prizes!", "Your inventory was full; some prizes were dropped on the ground.")));
        // Delivered prizes are removed from the pending file.
        assertFalse(Files.readString(world.resolve("carena/pending-prizes.json")).contains(TestServer.uuid("A").toString()));
    }

    @Test
    void playerBackBeforeTheWalkoverCheckStillGetsTheDuel() throws Exception {
        TournamentRig rig = new TournamentRig(world, "");
        prepare(rig);
        for (String name : List.of("A", "B")) {
            rig.linkedPlayer(name);
            rig.click("d" + name);
        }
        rig.say("900", "!fecharinscricao");
        // B leaves before the day starts and is back before the 5-minute check fires, so the check
        // starts B's duel instead of a walkover.
        rig.test.quit("B");
        announceAndStart(rig);
        rig.test.join("B");
        assertEquals(1, rig.fire(5, TimeUnit.MINUTES));
        rig.test.tick(1);
        assertNotNull(rig.test.<DuelManager>get("duelManager").getActiveDuel(TestServer.uuid("B")));
    }

    @Test
    void confirmedUnderADayAheadStillRunsAndEndsWithNobodyEnrolled() throws Exception {
        TournamentRig rig = new TournamentRig(world, "");
        // Less than a day ahead, so right after the overrides the phase is already
        // BRACKET_ANNOUNCED, as asserted below.
        ZonedDateTime start = ZonedDateTime.now().plusHours(5);
        rig.say("900", "!tournament override day " + start.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
        rig.say("900", "!tournament override time " + start.getHour() + ":" + start.getMinute());
        assertEquals(TournamentPhase.BRACKET_ANNOUNCED, rig.tm.getRecord().getEnrollmentPhase());
        // With nobody enrolled, the day's timer finishes the tournament at once and lifts the
        // queue lock.
        rig.fireLast();
        assertEquals(TournamentPhase.FINISHED, rig.tm.getRecord().getEnrollmentPhase());
        assertFalse(rig.test.<DuelManager>get("duelManager").isTournamentLocked());
    }

    @Test
    void fivePlayersResumeAfterRestartMidRound() throws Exception {
        TournamentRig rig = new TournamentRig(world, "");
        prepare(rig);
        List<String> names = List.of("E", "Q1", "Q2", "Q3", "Q4");
        for (String name : names) {
            rig.linkedPlayer(name);
            rig.click("d" + name);
        }
        // E becomes the top seed; enrollment is then closed by the English command with five
        // players.
        rig.test.<RankingManager>get("rankingManager").getOrCreateRecord(TestServer.uuid("E")).applyEloResult(400, true);
        rig.say("900", "!closeenrollment");
        announceAndStart(rig);
        // Five players in eight slots give three byes and one real duel, which is live.
        assertEquals(List.of(BracketStatus.BYE, BracketStatus.IN_PROGRESS, BracketStatus.BYE, BracketStatus.BYE),
                round(rig, 0).stream().map(BracketMatch::getStatus).collect(Collectors.toList()));

        // The server stops mid-duel; battles do not survive it.
        rig.test.stop();
        // BattleRegistry is a static instance that outlives the test server, so Q3's battle is
        // closed here as a restart would lose it.
        BattleRegistry.INSTANCE.closeBattle(BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(
                rig.test.server.getPlayerList().getPlayerByName("Q3")));
        // A new rig on the same world reloads tournament.json; all five rejoin with an eevee so
        // the interrupted duel can start again.
        TournamentRig again = new TournamentRig(world, "");
        for (String name : names) again.test.givePokemon(again.test.join(name), "eevee level=20");
        // The queue lock is restored from disk before any tick.
        assertTrue(again.test.<DuelManager>get("duelManager").isTournamentLocked());
        again.test.tick(2);
        // After two ticks the interrupted round 0 duel is running again.
        assertEquals(BracketStatus.IN_PROGRESS, round(again, 0).get(1).getStatus());
        List<BracketMatch> second = round(again, 1);
        // Reloading does not apply the byes again: E still waits alone in round 1, and Q1 meets
        // Q2.
        assertEquals(TestServer.uuid("E") + " null", players(second.get(0)), "each bye reaches its match once");
        assertEquals(TestServer.uuid("Q1") + " " + TestServer.uuid("Q2"), players(second.get(1)));

        playOut(again);
        // E, as player 1 in each round, wins the final in round 2.
        assertEquals(TestServer.uuid("E").toString(), round(again, 2).get(0).getWinnerUuid());
        assertTrue(texts(again.test.join("Q4")).contains(P + "The tournament is over! Champion: E"));
    }
}
