/*
 * Drives the tournament planning cycle through a TournamentRig: in-game commands, Discord messages
 * sent with say and read with posts, and timers fired by hand. Channels 100 and 101 are the
 * tournament channels and 900 the admin channel. The tests cover the ban list commands and their
 * storage. They then follow the status from IDLE through BAN_POLL_OPEN and AWAITING_ADMIN to
 * ANNOUNCED, where each 12-hour timer closes one round of polls and an admin's overrides or
 * confirm open enrollment. State is read from the live TournamentRecord and from tournament.json.
 */
package com.cyvenor.carena.tournament;

import static com.cyvenor.carena.TestServer.last;

import com.cyvenor.carena.TestServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TournamentCycleTest {

    /**
     * Prefix on every in-game reply compared through last().
     */
    static final String P = "[CArena] ";

    @TempDir
    Path world;

    @Test
    void banListInGameAndOnDiscord() throws Exception {
        TournamentRig rig = new TournamentRig(world, "");
        rig.test.server.setOp("Admin");
        // Names are matched ignoring case and stored in lower case, while replies echo the name as
        // typed.
        ServerPlayer admin = rig.test.run("Admin", "/carena admin banlist add Mewtwo");
        assertEquals(P + "Mewtwo was added to the ban list.", last(admin));
        rig.test.run("Admin", "/carena admin banlist add MEWTWO");
        assertEquals(P + "MEWTWO is already on the ban list.", last(admin));
        rig.test.run("Admin", "/carena admin banlist add Zekrom");
        // Removal ignores case too, so ZEKROM removes the stored Zekrom.
        rig.test.run("Admin", "/carena admin banlist remove ZEKROM");
        assertEquals(P + "ZEKROM was removed from the ban list.", last(admin));
        rig.test.run("Admin", "/carena admin banlist remove Zekrom");
        assertEquals(P + "Zekrom is not on the ban list.", last(admin));

        // Steve is not an op: he can list the bans, but his add below leaves the list as it was.
        ServerPlayer steve = rig.test.run("Steve", "/carena banlist");
        assertEquals(List.of(P + "Banned Pokemon:", P + " - mewtwo"), TestServer.texts(steve));
        rig.test.run("Steve", "/carena admin banlist add Pikachu");
        // The ban list is persisted in tournament.json.
        assertTrue(Files.readString(world.resolve("carena/tournament.json")).contains("\"mewtwo\""));
        assertEquals(List.of("mewtwo"), rig.tm.getBanList());

        // The reply in channel 100 is the only log entry, so the message in 555 must add nothing.
        rig.say("100", "!banlist");
        assertTrue(rig.posts("100").get(0).contains(" - mewtwo"), rig.log.toString());
        rig.say("555", "!banlist");
        assertEquals(1, rig.log.size(), "!banlist outside the tournament channels is ignored");
    }

    @Test
    void weeklyCycleFromForcedPollsToEnrollment() throws Exception {
        TournamentRig rig = new TournamentRig(world, "");
        rig.test.server.setOp("Admin");
        ServerPlayer admin = rig.test.run("Admin", "/carena admin tournament status");
        assertEquals(P + "No tournament in progress.", last(admin));
        rig.test.run("Admin", "/carena admin tournament cancel");
        assertEquals(P + "No active tournament.", last(admin));

        // Forcing posts four messages to each tournament channel, with the day poll second and the
        // time poll third. It records one day poll and one suggestion thread per channel.
        rig.test.run("Admin", "/carena admin tournament force");
        assertEquals(P + "Tournament polls sent to Discord.", last(admin));
        rig.flush();
        for (String channel : List.of("100", "101")) {
            List<String> posts = rig.posts(channel);
            assertEquals(4, posts.size(), posts.toString());
            assertTrue(posts.get(1).contains("Votacao de dia!") && posts.get(2).contains("Votacao de horario"));
        }
        TournamentRecord record = rig.tm.getRecord();
        assertEquals(2, record.dayPollMessageIds.size());
        assertEquals(2, record.suggestionThreadIds.size());
        // A second force is refused once the polls are open.
        rig.test.run("Admin", "/carena admin tournament force");
        assertEquals(P + "Polls can only be forced while the tournament is idle.", last(admin));
        rig.test.run("Admin", "/carena admin tournament status");
        assertEquals(P + "The tournament polls are open on Discord.", last(admin));

        // Cancel from POLLS_OPEN clears the cycle; forcing again starts over.
        rig.test.run("Admin", "/carena admin tournament cancel");
        assertEquals(P + "Tournament cancelled.", last(admin));
        assertEquals(TournamentState.IDLE, record.getStatus());
        assertTrue(record.dayPollMessageIds.isEmpty());
        // Clearing the log makes the post indexes below count from the new cycle only.
        rig.log.clear();
        rig.test.run("Admin", "/carena admin tournament force");
        rig.flush();

        // 12 h later the suggestion threads are read into a ban poll (the cancelled cycle's timer is gone).
        record.suggestionThreadIds.forEach((channel, thread) ->
                rig.histories.put(thread, List.of("Mewtwo", " mewtwo ", "Rayquaza", "x".repeat(60))));
        // Each thread's history holds one name twice, in different case and spacing, plus a second
        // name and a 60-character entry.
        assertEquals(1, rig.fire(12, TimeUnit.HOURS));
        rig.flush();
        assertEquals(TournamentState.BAN_POLL_OPEN, record.getStatus());
        assertEquals(2, record.banPollMessageIds.size());
        // Index 4 is the first post after the four sent by the force.
        assertTrue(rig.posts("100").get(4).contains("Votacao de Pokemon banidos!"));

        // 12 h later the results: a day winner, a tie on the time, one ban voted in.
        String channel = record.dayPollMessageIds.keySet().iterator().next();
        // Votes go on the polls of the first channel in the day poll map. Domingo wins the day 4
        // to 1, 14:00 and 16:00 tie at 3 each, and mewtwo gets 2 ban votes to rayquaza's 0.
        rig.votes(record.dayPollMessageIds.get(channel), "Sexta-feira", 1, "Sabado", 0, "Domingo", 4);
        rig.votes(record.timePollMessageIds.get(channel), "14:00", 3, "16:00", 3, "18:00", 1);
        rig.votes(record.banPollMessageIds.get(channel), "mewtwo", 2, "rayquaza", 0);
        assertEquals(1, rig.fire(12, TimeUnit.HOURS));
        rig.flush();
        assertEquals(TournamentState.AWAITING_ADMIN, record.getStatus());
        // Channel 900 receives a single results post that names the tie, the leading day and the
        // ban.
        List<String> admins = rig.posts("900");
        assertEquals(1, admins.size());
        assertTrue(admins.get(0).contains("Empate no horario: 14:00, 16:00 (3 votos cada)")
                && admins.get(0).contains("Dia atual=Domingo") && admins.get(0).contains("=mewtwo"), admins.get(0));
        rig.test.run("Admin", "/carena admin tournament status");
        assertEquals(P + "Polls closed; waiting for an admin to confirm.", last(admin));

        // The admin settles the tie: both overrides announce the tournament and open enrollment.
        rig.say("100", "!tournament override day Domingo");
        // The same override sent in tournament channel 100 leaves the status unchanged.
        assertEquals(TournamentState.AWAITING_ADMIN, record.getStatus(), "admin commands only in the admin channel");
        rig.say("900", "!tournament override day Domingo");
        // After the time override the tournament is announced; 18:00 was not among the tied
        // options, so an override is not limited to them.
        rig.say("900", "!tournament override time 18:00");
        assertEquals(TournamentState.ANNOUNCED, record.getStatus());
        assertEquals(TournamentPhase.ENROLLMENT_OPEN, record.getEnrollmentPhase());
        // Both tournament channels receive the announcement and an empty enrollment post with four
        // slots.
        for (String c : List.of("100", "101")) {
            assertTrue(rig.posts(c).stream().anyMatch(p -> p.contains("[Torneio Agendado!]")
                    && p.contains("Dia=Domingo") && p.contains("Horario=18:00") && p.contains("Pokemon Banidos=mewtwo")));
            assertTrue(rig.posts(c).stream().anyMatch(p -> p.contains("[Tournament enrollment - Domingo 18:00]")
                    && p.contains("Slots=0/4")));
        }
        // Entries 1 and 2 in channel 900 are the replies to the two overrides, after the results
        // post at index 0.
        assertEquals(List.of("900> Dia definido: Domingo", "900> Horario definido: 18:00"),
                rig.posts("900").subList(1, 3));
        rig.test.run("Admin", "/carena admin tournament status");
        assertEquals(P + "Tournament announced for Domingo at 18:00.", last(admin));

        // Status questions are answered in a tournament channel, and the history lists the chosen
        // day, time and ban.
        rig.say("101", "!torneio");
        assertTrue(lastPost(rig.log).contains("Tournament announced for Domingo at 18:00."), lastPost(rig.log));
        rig.say("101", "!tournament history");
        assertTrue(lastPost(rig.log).contains("Domingo") && lastPost(rig.log).contains("18:00")
                && lastPost(rig.log).contains("mewtwo"), lastPost(rig.log));
        // Both the history and the enrollment phase reach disk.
        String json = Files.readString(world.resolve("carena/tournament.json"));
        assertTrue(json.contains("\"history\"") && json.contains("\"ENROLLMENT_OPEN\""), json);
    }

    @Test
    void banPollFallsBackToBanListAndConfirmAnnounces() throws Exception {
        TournamentRig rig = new TournamentRig(world, "");
        // Eleven names, one more than the ten the ban poll takes.
        List<String> bans = List.of("kyogre", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j");
        bans.forEach(rig.tm::addBan);
        rig.test.server.setOp("Admin");
        rig.test.run("Admin", "/carena admin tournament force");
        rig.flush();
        TournamentRecord record = rig.tm.getRecord();
        // No suggestion histories are set, so the ban poll is built from the ban list.
        rig.fire(12, TimeUnit.HOURS);
        rig.flush();
        String channel = record.dayPollMessageIds.keySet().iterator().next();
        assertEquals(2, record.banPollMessageIds.size(), "no suggestions: the ban list's first ten are the poll");
        // The day poll's second answer, which the later check shows to be Saturday.
        String saturday = rig.answerOf("Qual o dia do torneio?", 1);
        rig.votes(record.dayPollMessageIds.get(channel), "Sexta-feira", 0, saturday, 2);
        rig.votes(record.timePollMessageIds.get(channel), "20:00", 5);
        rig.votes(record.banPollMessageIds.get(channel), "kyogre", 0);
        rig.fire(12, TimeUnit.HOURS);
        rig.flush();
        assertTrue(rig.posts("900").get(0).contains("[Resultados das votacoes de torneio]")
                && rig.posts("900").get(0).contains("Dia=" + saturday) && rig.posts("900").get(0).contains("Horario=20:00"));
        // With no tie to settle, confirm alone announces the tournament.
        rig.say("900", "!tournament confirm");
        assertEquals(TournamentState.ANNOUNCED, record.getStatus());
        // The poll's own day name is understood: enrollment closes 24 h before Saturday 20:00.
        ZonedDateTime closes = Instant.ofEpochMilli(record.getEnrollmentClosesAt()).atZone(ZoneId.systemDefault());
        // Saturday 20:00 minus 24 hours is Friday 20:00 in the system time zone.
        assertEquals(List.of(DayOfWeek.FRIDAY, 20, 0), List.of(closes.getDayOfWeek(), closes.getHour(), closes.getMinute()));
        // The history entry keeps all eleven bans, including the one the poll could not hold and
        // kyogre with no votes.
        assertEquals(1, record.getHistory().size());
        assertEquals(bans, record.getHistory().get(0).getBans());
    }

    /**
     * Last entry of the whole log across all channels; an empty log makes get(-1) throw.
     */
    private static String lastPost(List<String> log) {
        return log.get(log.size() - 1);
    }
}
