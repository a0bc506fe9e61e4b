/*
 * Tests the web API integration against a local Receiver HTTP server: the admin sync command, a
 * ranked duel's payload, retries from the on-disk queue under carena/web-queue, the trophy post at
 * tournament end, and licence checks at start and on ticks. Each test starts a TestServer with
 * TOML naming the receiver's URL and key, then checks recorded requests and the number of queue
 * files. Failed posts show up as queue files that the server sends again on a 600-tick cycle.
 * Delivery happens off the test thread, so the tests wait by polling or sleeping.
 */
package com.cyvenor.carena.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cyvenor.carena.Receiver;
import com.cyvenor.carena.TestServer;
import com.cyvenor.carena.ranking.PlayerRecord;
import com.cyvenor.carena.ranking.RankingManager;
import com.cyvenor.carena.stubs.webapi.WebApiStandIn;
import com.cyvenor.carena.tournament.TournamentManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebApiTest {

    /**
     * The key written into the config; tests check each request carries it.
     */
    private static final String KEY = "web-key-11";

    @TempDir
    Path dir;

    /**
     * Minimal config turning the web API on with the given URL and KEY.
     */
    private static String toml(String url) {
        return "[i18n]\nlanguage = \"en_us\"\n[web]\nweb_enabled = true\nweb_api_url = \"" + url
                + "\"\nweb_api_key = \"" + KEY + "\"\n";
    }

    /** A URL on 127.0.0.1 whose port nobody listens on. */
    private static String deadUrl() throws Exception {
        // Binds an ephemeral loopback port and closes the socket on leaving the try, so the URL
        // points at a port with no listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /**
     * Counts entries in the queue directory, reading 0 before the directory exists.
     */
    private static long queued(Path world) throws Exception {
        Path queue = world.resolve("carena/web-queue");
        if (!Files.isDirectory(queue)) return 0;
        try (Stream<Path> files = Files.list(queue)) {
            return files.count();
        }
    }

    /**
     * Polls up to 500 times at 20 ms, about 10 seconds, then asserts, so a timeout reports the
     * count actually reached.
     */
    private static void awaitQueued(Path world, long n) throws Exception {
        for (int i = 0; i < 500 && queued(world) != n; i++) Thread.sleep(20);
        assertEquals(n, queued(world));
    }

    private static JsonObject json(Receiver.Request request) {
        return JsonParser.parseString(request.body()).getAsJsonObject();
    }

    /**
     * Finds a player's entry in the snapshot array by UUID string and fails the test if none
     * matches.
     */
    private static JsonObject snapshotOf(JsonObject payload, UUID uuid) {
        for (JsonElement e : payload.getAsJsonArray("snapshot")) {
            if (e.getAsJsonObject().get("uuid").getAsString().equals(uuid.toString())) return e.getAsJsonObject();
        }
        throw new AssertionError("no snapshot for " + uuid);
    }

    /**
     * Joins a player named Admin and makes them an operator so admin commands run.
     */
    private static ServerPlayer admin(TestServer test) {
        ServerPlayer admin = test.join("Admin");
        test.server.setOp("Admin");
        return admin;
    }

    /** Arena set by an op, both players with 10 Pokémon queue ranked and accept; Ash wins by BATTLE_VICTORY. */
    private static void rankedDuelWonByAsh(TestServer test) {
        test.run("Admin", "/carena admin arenaset a1");
        ServerPlayer ash = test.join("Ash");
        ServerPlayer gary = test.join("Gary");
        for (ServerPlayer p : List.of(ash, gary)) {
            for (int i = 0; i < 10; i++) {
                // Ten Pokémon each; once add to the party returns false, the rest go to the PC.
                var pokemon = PokemonProperties.Companion.parse("pikachu level=20", " ", "=").create();
                if (!Cobblemon.INSTANCE.getStorage().getParty(p).add(pokemon)) {
                    Cobblemon.INSTANCE.getStorage().getPC(p).add(pokemon);
                }
            }
            // Both players enter the ranked queue, then both accept the match below, which starts
            // the battle.
            test.run(p.getName().getString(), "/ranked");
        }
        test.run("Ash", "/matchaccept");
        test.run("Gary", "/matchaccept");
        PokemonBattle battle = BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(ash);
        // Adds a move line to the battle's Showdown log, so the replay log checked later contains
        // it.
        battle.getShowdownMessages().add("|move|p1a: Pikachu|Thunderbolt|p2a: Pikachu");
        // Actor order is not assumed; Ash's side is found by UUID and Gary's is the other one.
        BattleActor ashSide = battle.getActors().get(0).getUuid().equals(ash.getUUID())
                ? battle.getActors().get(0) : battle.getActors().get(1);
        BattleActor garySide = battle.getActors().get(0) == ashSide ? battle.getActors().get(1) : battle.getActors().get(0);
        // Emits the victory event directly instead of playing the battle out.
        CobblemonEvents.BATTLE_VICTORY.emit(new BattleVictoryEvent(battle, List.of(ashSide), List.of(garySide)));
    }

    @Test
    void syncPostsOneSnapshotOfEveryRecord() throws Exception {
        try (Receiver api = new Receiver()) {
            TestServer test = TestServer.behindLicence(dir.resolve("a"), toml(api.url()));
            ServerPlayer admin = admin(test);
            test.run("Admin", "/carena admin sync");
            // With no ranking records yet, the sync reports 0.
            assertTrue(TestServer.last(admin).startsWith("Sync enviado! 0 "), TestServer.last(admin));

            RankingManager ranking = test.get("rankingManager");
            UUID ash = test.join("Ash").getUUID();
            UUID offline = UUID.randomUUID();
            // One result creates records for both players, the offline one too, so the next sync
            // reports 2.
            ranking.recordEloResult(ash, offline);
            test.run("Admin", "/carena admin sync");
            assertTrue(TestServer.last(admin).startsWith("Sync enviado! 2 "), TestServer.last(admin));

            Receiver.Request request = api.await(1).get(0);
            assertEquals("/api/replays", request.path());
            assertEquals(KEY, request.apiKey());
            JsonObject payload = json(request);
            assertEquals("FORCE_SYNC", payload.get("reason").getAsString());
            assertEquals(2, payload.getAsJsonArray("snapshot").size());
            PlayerRecord record = ranking.getRecord(ash);
            JsonObject snap = snapshotOf(payload, ash);
            assertEquals("Ash", snap.get("name").getAsString());
            assertEquals(record.getElo(), snap.get("elo").getAsInt());
            assertEquals(1, snap.get("wins").getAsInt());
            assertEquals(0, snap.get("losses").getAsInt());
            assertTrue(snap.has("division") && snap.has("placementComplete"), snap.toString());
            assertEquals(1, snapshotOf(payload, offline).get("losses").getAsInt());
            // After a successful post the queue ends empty and no second request is made.
            awaitQueued(test.world, 0);
            assertEquals(1, api.requests.size());
        }

        // With web disabled, sync answers with an error line rendered in red.
        TestServer off = TestServer.behindLicence(dir.resolve("b"), "[web]\nweb_enabled = false\n");
        ServerPlayer admin = admin(off);
        off.run("Admin", "/carena admin sync");
        assertTrue(TestServer.last(admin).startsWith("Web API nao configurada"), TestServer.last(admin));
        List<Component> got = admin.getReceivedMessages();
        assertEquals(ChatFormatting.RED, got.get(got.size() - 1).getStyle().getColor());
    }

    @Test
    void rankedDuelWithApiDownIsRetriedUntilDeliveredOnce() throws Exception {
        try (Receiver api = new Receiver()) {
            // 503 makes the first post fail, so the payload is written to the disk queue.
            api.status = 503;
            TestServer test = TestServer.behindLicence(dir, toml(api.url()));
            admin(test);
            rankedDuelWonByAsh(test);

            JsonObject payload = json(api.await(1).get(0));
            awaitQueued(test.world, 1);
            RankingManager ranking = test.get("rankingManager");
            UUID ash = test.join("Ash").getUUID();
            UUID gary = test.join("Gary").getUUID();
            assertEquals("RANKED", payload.get("duelType").getAsString());
            assertEquals("VICTORY", payload.get("reason").getAsString());
            assertEquals("a1", payload.get("arenaName").getAsString());
            assertEquals(ash.toString(), payload.get("winnerUuid").getAsString());
            assertEquals("Gary", payload.get("loserName").getAsString());
            int winnerAfter = ranking.getRecord(ash).getElo();
            int loserAfter = ranking.getRecord(gary).getElo();
            // Both players start at 800, so each delta must equal the after value minus 800.
            assertEquals(800, payload.get("winnerEloBefore").getAsInt());
            assertEquals(winnerAfter, payload.get("winnerEloAfter").getAsInt());
            assertEquals(winnerAfter - 800, payload.get("winnerEloDelta").getAsInt());
            assertEquals(800, payload.get("loserEloBefore").getAsInt());
            assertEquals(loserAfter, payload.get("loserEloAfter").getAsInt());
            assertEquals(loserAfter - 800, payload.get("loserEloDelta").getAsInt());
            assertTrue(payload.has("winnerDivision") && payload.has("loserDivision"), payload.toString());
            JsonArray log = payload.getAsJsonArray("replayLog");
            assertTrue(log.toString().contains("Thunderbolt") && log.toString().contains("|win|Ash"), log.toString());
            assertEquals(1, snapshotOf(payload, gary).get("losses").getAsInt());

            // From here the receiver accepts with 204.
            api.status = 204;
            // A retry while the failed post is still under way skips it; the next one sends it.
            for (int i = 0; i < 20 && api.requests.size() < 2; i++) {
                test.tick(600);
                Thread.sleep(250);
            }
            // The resent body must equal the first attempt's payload exactly.
            assertEquals(payload, json(api.await(2).get(1)));
            awaitQueued(test.world, 0);
            // One more cycle after the queue empties must not post again.
            test.tick(600);
            Thread.sleep(300);
            assertEquals(2, api.requests.size(), "delivered once, not again");
        }
    }

    @Test
    void unreachableApiKeepsPayloadOnDiskAcrossRestart() throws Exception {
        // Every post to this URL fails, so the sync payload stays queued.
        TestServer first = TestServer.behindLicence(dir, toml(deadUrl()));
        RankingManager ranking = first.get("rankingManager");
        ranking.recordEloResult(first.join("Ash").getUUID(), first.join("Gary").getUUID());
        admin(first);
        first.run("Admin", "/carena admin sync");
        // The sleep gives the off-thread attempt time to fail and write its queue file.
        Thread.sleep(500);
        assertEquals(1, queued(dir));
        first.tick(600); // retried, still unreachable
        Thread.sleep(500);
        assertEquals(1, queued(dir));
        // The second server reuses the same world directory, so it finds the file left by the
        // first.
        first.stop();

        try (Receiver api = new Receiver()) {
            TestServer second = TestServer.behindLicence(dir, toml(api.url()));
            // 599 ticks is one short of the retry interval, so nothing is sent yet.
            second.tick(599);
            Thread.sleep(200);
            assertTrue(api.requests.isEmpty(), "retried only every 600 ticks");
            // The 600th tick triggers the retry.
            second.tick(1);
            Receiver.Request request = api.await(1).get(0);
            assertEquals(KEY, request.apiKey());
            assertEquals("FORCE_SYNC", json(request).get("reason").getAsString());
            awaitQueued(dir, 0);
        }
    }

    @Test
    void championTrophyIsPosted() throws Exception {
        try (Receiver api = new Receiver()) {
            Path world = dir;
            // Offline-mode style name UUID for "Ash", so the player joined below matches the
            // enrolled entry.
            UUID ash = UUID.nameUUIDFromBytes("OfflinePlayer:Ash".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            Files.createDirectories(world.resolve("carena"));
            // Tournament state is written before the server starts, so it loads with three
            // enrolled players and a one-entry ban list.
            Files.writeString(world.resolve("carena/tournament.json"), "{\"status\":\"ANNOUNCED\",\"scheduledDate\":"
                    + "\"2026-12-19\",\"banList\":[\"mewtwo\"],\"enrolledPlayers\":[\"" + ash + "\",\"" + UUID.randomUUID()
                    + "\",\"" + UUID.randomUUID() + "\"]}");
            TestServer test = TestServer.behindLicence(world, toml(api.url()) + "[tournament]\ntournament_enabled = true\n");
            test.join("Ash");
            RankingManager ranking = test.get("rankingManager");
            ranking.recordEloResult(ash, UUID.randomUUID());
            TournamentManager tournament = test.get("tournamentManager");
            // Finishes the tournament directly with Ash as champion, which triggers the trophy
            // post.
            tournament.onTournamentFinished(ash);

            Receiver.Request request = api.await(1).get(0);
            assertEquals("/api/trophies", request.path());
            assertEquals(KEY, request.apiKey());
            JsonObject trophy = json(request);
            assertEquals(ash.toString(), trophy.get("championUuid").getAsString());
            assertEquals("Ash", trophy.get("playerName").getAsString());
            assertEquals("2026-12-19", trophy.get("tournamentDate").getAsString());
            assertEquals(3, trophy.get("participantCount").getAsInt());
            assertEquals("[\"mewtwo\"]", trophy.getAsJsonArray("banList").toString());
            assertEquals(ranking.getRecord(ash).getElo(), trophy.get("championElo").getAsInt());
            test.stop();
        }
    }

    @Test
    void licenceRefusedOrUnansweredDisablesStartAndIsRecheckedOnTicks() throws Exception {
        String licence = "[license]\nlicense_key = \"LIC-11\"\n";
        try (Receiver api = new Receiver();
             ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            api.status = 200;
            // Each body is treated as refused: false, a string instead of a boolean, and non-JSON.
            // Every start leaves prizeStore null.
            for (String answer : List.of("{\"valid\":false}", "{\"valid\":\"true\"}", "not json")) {
                api.answer = answer;
                // The bodies differ in length, so each start gets its own world directory.
                TestServer test = TestServer.start(dir.resolve("r" + answer.length()), licence + toml(api.url()));
                assertNull(test.get("prizeStore"), answer);
                test.stop();
            }
            assertEquals(3, api.requests.size());
            assertTrue(api.requests.get(0).body().contains("LIC-11"));

            long before = System.nanoTime();
            TestServer timeout = TestServer.start(dir.resolve("t"),
                    licence + toml("http://127.0.0.1:" + silent.getLocalPort()));
            assertNull(timeout.get("prizeStore"), "timeout");
            // Start must return within 20 seconds even though the server never replies.
            assertTrue(System.nanoTime() - before < 20_000_000_000L, "the wait is bounded");
            timeout.stop();

            // A port with no listener also leaves prizeStore null.
            assertNull(TestServer.start(dir.resolve("u"), licence + toml(deadUrl())).get("prizeStore"), "unreachable");

            String standIn = deadUrl();
            // The WebApiStandIn server is started on a freshly freed port, and validation against
            // it leaves prizeStore null as well.
            WebApiStandIn.main(new String[] {standIn.substring(standIn.lastIndexOf(':') + 1)});
            assertNull(TestServer.start(dir.resolve("s"), licence + toml(standIn)).get("prizeStore"), "stand-in");

            // Behind the licence the validator asks again every 72000 ticks, with the key.
            api.requests.clear();
            TestServer running = TestServer.behindLicence(dir.resolve("b"), licence + toml(api.url()));
            // No check happens before tick 72000.
            running.tick(71999);
            assertTrue(api.requests.isEmpty());
            // The 72000th tick sends the validation request with the licence key.
            running.tick(1);
            Receiver.Request recheck = api.await(1).get(0);
            assertEquals("/api/license/validate", recheck.path());
            assertEquals("LIC-11", json(recheck).get("key").getAsString());
        }
    }
}
