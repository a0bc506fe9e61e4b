/*
 * Drives challenge duels end to end on a TestServer. Players are placed and given Pokémon, and the
 * /challenge commands run as those players. Assertions then read chat, positions, the duel and
 * arena managers, Cobblemon's battle registry, ranking.json and webhook bodies. DuelTicksTest
 * imports the static helpers, so their signatures are shared. Each test owns a fresh world in the
 * @TempDir, and steps within a test depend on order: each command sees the busy and occupied state
 * the earlier ones left.
 */
package com.cyvenor.carena.duel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cyvenor.carena.TestServer;
import com.cyvenor.carena.arena.ArenaManager;
import com.cyvenor.carena.Receiver;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3 and 8: challenge duels from invite to result, through the mod's commands and battle events. */
class ChallengeDuelTest {

    /**
     * JUnit gives each test a new empty directory; it serves as the world folder, and the mod's
     * files such as carena/ranking.json are read from under it.
     */
    @TempDir
    Path world;

    /** en_us, arena "a1" of radius 10 centred on (100, 64, 0), made by an op through the admin command. */
    static TestServer arenaServer(Path world, String toml) throws Exception {
        // The radius of 10 comes from default_radius here; the extra TOML is appended so callers
        // can add sections such as [discord] or [battle].
        TestServer test = TestServer.behindLicence(world,
                "[i18n]\nlanguage = \"en_us\"\n[arena]\ndefault_radius = 10\n" + toml);
        ServerPlayer admin = test.join("Admin");
        test.server.setOp("Admin");
        // The arena is set where the admin stands, so its centre is this spot; duellists are later
        // expected at x 95.5 and 105.5, five blocks either side of it.
        admin.teleportTo(100, 64, 0);
        test.run("Admin", "/carena admin arenaset a1");
        // The admin then moves 200 blocks off along z, well outside the radius-10 arena.
        admin.teleportTo(0, 64, -200);
        return test;
    }

    /** A new player standing at (x, 64, z) who owns the given Pokémon. */
    static ServerPlayer player(TestServer test, String name, double x, double z, String... pokemon) {
        ServerPlayer player = test.join(name);
        player.teleportTo(x, 64, z);
        // With no Pokémon names the player owns none, which later tests use to make a battle that
        // cannot start.
        test.givePokemon(player, pokemon);
        return player;
    }

    static BattleActor actor(PokemonBattle battle, ServerPlayer player) {
        // Matches on UUID among the battle's actors; orElseThrow fails the test if the player
        // takes no part in that battle.
        return battle.getActors().stream().filter(a -> a.getUuid().equals(player.getUUID())).findFirst().orElseThrow();
    }

    static void assertAt(ServerPlayer player, double x, double y, double z) {
        // The message carries the actual coordinates so a failure shows where the player ended up.
        // The 1e-9 tolerance only absorbs floating-point noise, so half-block offsets still count.
        String where = player.getName().getString() + " at " + player.getX() + " " + player.getY() + " " + player.getZ();
        assertEquals(x, player.getX(), 1e-9, where);
        assertEquals(y, player.getY(), 1e-9, where);
        assertEquals(z, player.getZ(), 1e-9, where);
    }

    /** The last text the player got, without the mod's "[CArena] " prefix. */
    static String said(ServerPlayer player) {
        // Only a prefix at the very start is removed, so text that merely contains it elsewhere is
        // left as is.
        return TestServer.last(player).replaceFirst("^\\[CArena\\] ", "");
    }

    static JsonObject ranking(Path world, ServerPlayer player) throws Exception {
        // The file is parsed anew on every call, so it reflects what the mod has written so far.
        // The top-level object is keyed by UUID string, and getAsJsonObject gives null for a
        // player with no record.
        JsonObject all = JsonParser.parseString(Files.readString(world.resolve("carena/ranking.json"))).getAsJsonObject();
        return all.getAsJsonObject(player.getUUID().toString());
    }

    @Test
    void challengeFromInviteToVictory() throws Exception {
        // The Receiver collects webhook requests; try-with-resources closes it even when an
        // assertion fails.
        try (Receiver hooks = new Receiver()) {
            TestServer test = arenaServer(world,
                    "[discord]\nwebhook_enabled = true\nwebhook_url = \"" + hooks.url() + "\"\n");
            hooks.await(1); // CArena Online
            // Managers are fetched by name from the running mod so the test can check state that
            // chat does not show.
            ArenaManager arenas = test.get("arenaManager");
            DuelManager duels = test.get("duelManager");
            // Ash starts at (-30, 64, 7), away from everyone else, so the return trip after the
            // duel is checked against a distinct spot.
            ServerPlayer ash = player(test, "Ash", -30, 7, "pikachu level=20");
            ServerPlayer gary = player(test, "Gary", 0, 0, "eevee level=20");

            test.run("Ash", "/challenge Gary");
            assertEquals("Challenge sent to Gary.", said(ash));
            // The invite is the last component Gary received. Its clickable parts are siblings
            // whose style carries a click event, and they must come as accept, then decline.
            Component invite = gary.getReceivedMessages().get(gary.getReceivedMessages().size() - 1);
            assertTrue(invite.getString().contains("Ash has challenged you to a duel!"), invite.getString());
            List<String> clicks = invite.getSiblings().stream().filter(c -> c.getStyle().getClickEvent() != null)
                    .map(c -> c.getStyle().getClickEvent().getValue()).toList();
            assertEquals(List.of("/challenge accept", "/challenge decline"), clicks);

            test.run("Gary", "/challenge accept");
            assertTrue(TestServer.texts(ash).contains("[CArena] Gary accepted your challenge!"));
            // Accepting teleports both at once: challenger to x 95.5, challenged to 105.5, both at
            // y 65, one above the centre's 64, and on block centres.
            assertAt(ash, 95.5, 65, 0.5);
            assertAt(gary, 105.5, 65, 0.5);
            DuelSession session = duels.getActiveDuel(ash.getUUID());
            assertEquals(DuelState.IN_BATTLE, session.getState());
            assertTrue(arenas.isOccupied("a1"));
            // The session's battle id must be the one Cobblemon registered for Gary, tying the
            // duel to the real battle.
            assertEquals(session.getBattleId(), BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(gary).getBattleId());

            // This one win drives everything checked next: the result message, ranking, return
            // teleport, arena release and webhook.
            TestServer.win(gary);
            for (ServerPlayer p : List.of(ash, gary)) {
                // A challenge duel changes no rating, so both players see an ELO change of 0.
                assertEquals("Gary defeated Ash! (ELO 0)", said(p));
            }
            assertEquals(1, ranking(world, gary).get("wins").getAsInt());
            assertEquals(1, ranking(world, ash).get("losses").getAsInt());
            // Each player returns to the block centre of where they stood: Ash from (-30, 7) to
            // (-29.5, 7.5), Gary from (0, 0) to (0.5, 0.5).
            assertAt(ash, -29.5, 64, 7.5);
            assertAt(gary, 0.5, 64, 0.5);
            assertFalse(arenas.isOccupied("a1"));
            assertNull(duels.getActiveDuel(ash.getUUID()));
            assertNull(BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(ash));
            // await(2) waits for two requests; the first is the startup notice, so index 1 holds
            // the result.
            String result = hooks.await(2).get(1).body();
            assertTrue(result.contains("Gary") && result.contains("Challenge") && result.contains("VICTORY"), result);

            test.run("Ash", "/challenge Gary"); // both are free again
            assertEquals("Challenge sent to Gary.", said(ash));
        }
    }

    @Test
    void challengeRefusalsDeclineAndExpiry() throws Exception {
        // The challenge_timeout of 10 is in seconds, which the sleep further down relies on.
        TestServer test = arenaServer(world, "[battle]\nchallenge_timeout = 10\n");
        ServerPlayer brock = player(test, "Brock", 0, 0, "gengar level=20");
        ServerPlayer misty = player(test, "Misty", 0, 0, "snorlax level=20");
        ServerPlayer dawn = player(test, "Dawn", 0, 0, "lucario level=20");

        test.run("Brock", "/challenge Brock");
        assertEquals("You cannot challenge yourself.", said(brock));
        test.run("Brock", "/challenge Misty");
        // Brock already has a challenge out to Misty, so a second one from him is refused.
        test.run("Brock", "/challenge Dawn");
        assertEquals("You are already busy (in a queue, challenge or duel).", said(brock));
        // Dawn's two attempts cover both sides: a player with an outgoing challenge counts as
        // busy, and a target with a pending challenge cannot receive another.
        test.run("Dawn", "/challenge Brock");
        assertEquals("Brock is busy right now.", said(dawn));
        test.run("Dawn", "/challenge Misty");
        assertEquals("Misty already has a pending challenge.", said(dawn));

        test.run("Misty", "/challenge decline");
        assertEquals("You declined the challenge.", said(misty));
        // The challenger is told of the decline, and the challenge is gone, so a later accept
        // finds nothing.
        assertEquals("Misty declined your challenge.", said(brock));
        test.run("Misty", "/challenge accept");
        assertEquals("You have no pending challenge.", said(misty));

        test.run("Brock", "/challenge Dawn"); // freed by the decline
        assertEquals("Challenge sent to Dawn.", said(brock));
        // Twenty ticks pass and the challenge must still be pending, which shows that expiry is
        // not counted in ticks.
        test.tick(20);
        assertTrue(((DuelManager) test.get("duelManager")).isPlayerBusy(brock.getUUID()));
        Thread.sleep(10_100); // challenge_timeout is measured in seconds since the challenge
        // One tick after ten real seconds lets the expiry check run; both sides are told.
        test.tick(1);
        assertEquals("The challenge has expired.", said(brock));
        assertEquals("The challenge has expired.", said(dawn));
        test.run("Dawn", "/challenge accept");
        assertEquals("You have no pending challenge.", said(dawn));
        // After the expiry Brock is free to challenge again.
        test.run("Brock", "/challenge Misty");
        assertEquals("Challenge sent to Misty.", said(brock));
    }

    @Test
    void noFreeArenaWaitsAndBattleThatCannotStartRollsBack() throws Exception {
        // Only a1 exists, so once Red and Blue take it every other accepted duel has to wait.
        TestServer test = arenaServer(world, "");
        ArenaManager arenas = test.get("arenaManager");
        DuelManager duels = test.get("duelManager");
        ServerPlayer red = player(test, "Red", 10, 0, "charmander level=20");
        ServerPlayer blue = player(test, "Blue", 20, 0, "squirtle level=20");
        ServerPlayer leaf = player(test, "Leaf", 30, 0, "bulbasaur level=20");
        ServerPlayer silver = player(test, "Silver", 40, 0, "gyarados level=20");
        // Nobody gets no Pokémon, so any battle involving Nobody cannot start.
        ServerPlayer nobody = player(test, "Nobody", 50, 0);
        ServerPlayer gold = player(test, "Gold", 60, 0, "eevee level=20");

        test.run("Red", "/challenge Blue");
        test.run("Blue", "/challenge accept");
        test.run("Gold", "/challenge Nobody");
        test.run("Nobody", "/challenge accept");
        test.run("Leaf", "/challenge Silver");
        test.run("Silver", "/challenge accept");
        // A waiting duel moves no one: Leaf stays at exactly (30, 64, 0), not on a block centre.
        assertEquals("No free arena. Waiting for an arena...", said(leaf));
        assertAt(leaf, 30, 64, 0);
        assertTrue(duels.isPlayerBusy(silver.getUUID()));
        test.quit("Leaf"); // back before an arena frees: still in the waiting duel
        // The rejoined Leaf gets no new Pokémon; the waiting duel still holds Leaf as busy after
        // the logout.
        leaf = player(test, "Leaf", 30, 0);
        test.run("Leaf", "/challenge Blue");
        assertEquals("You are already busy (in a queue, challenge or duel).", said(leaf));

        TestServer.win(red); // the first waiting duel cannot battle, rolls back and hands the arena on
        assertEquals("The battle could not be started; the duel was cancelled.", said(gold));
        // Gold goes back to the block centre of (60, 0) and is no longer busy.
        assertAt(gold, 60.5, 64, 0.5);
        assertFalse(duels.isPlayerBusy(gold.getUUID()));
        // The arena then passes to the next waiting duel, Leaf against Silver, at the same two
        // duelling spots.
        assertAt(leaf, 95.5, 65, 0.5);
        assertAt(silver, 105.5, 65, 0.5);
        assertEquals(DuelState.IN_BATTLE, duels.getActiveDuel(leaf.getUUID()).getState());
        TestServer.win(silver);
        assertFalse(arenas.isOccupied("a1"));

        // With the arena free, a duel against Nobody starts at once and fails at once. It is
        // cancelled for both players, their positions are restored and the arena stays free.
        test.run("Red", "/challenge Nobody");
        test.run("Nobody", "/challenge accept");
        for (ServerPlayer p : List.of(red, nobody)) {
            assertEquals("The battle could not be started; the duel was cancelled.", said(p));
            assertFalse(duels.isPlayerBusy(p.getUUID()));
        }
        assertAt(red, 10.5, 64, 0.5);
        assertAt(nobody, 50.5, 64, 0.5);
        assertFalse(arenas.isOccupied("a1"));
        assertNull(duels.getActiveDuel(red.getUUID()));

        // A tournament duel whose battle cannot start between two online players still reports: player1 wins.
        List<UUID> results = new ArrayList<>();
        // The callback gets (winner, loser) before startTournamentDuel returns, since the list is
        // checked with no tick in between.
        duels.startTournamentDuel(red.getUUID(), nobody.getUUID(), (w, l) -> results.addAll(List.of(w, l)));
        assertEquals(List.of(red.getUUID(), nobody.getUUID()), results);
        assertFalse(duels.isPlayerBusy(red.getUUID()));
    }

    @Test
    void arenaInMissingDimensionStartsNoBattle() throws Exception {
        // arenas.json is written before the server starts, so the mod loads this arena, whose
        // dimension names a level the server does not have.
        Files.createDirectories(world.resolve("carena"));
        Files.writeString(world.resolve("carena/arenas.json"),
                "[{\"name\":\"x\",\"x\":0,\"y\":64,\"z\":0,\"radius\":10,\"dimension\":\"minecraft:nowhere\"}]");
        // There is no [arena] section and no admin, so the arena from the file is the only one.
        TestServer test = TestServer.behindLicence(world, "[i18n]\nlanguage = \"en_us\"\n");
        DuelManager duels = test.get("duelManager");
        ServerPlayer hilda = player(test, "Hilda", 0, 0, "pikachu level=20");
        player(test, "Hilbert", 0, 0, "eevee level=20");
        test.run("Hilda", "/challenge Hilbert");
        test.run("Hilbert", "/challenge accept");
        // Accepting leaves no battle, no session and no busy mark; no message is checked.
        assertNull(BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(hilda));
        assertNull(duels.getActiveDuel(hilda.getUUID()));
        assertFalse(duels.isPlayerBusy(hilda.getUUID()));
    }

    @Test
    void fleeLosesAndLogoutForfeitsAndCancelsChallenges() throws Exception {
        Receiver hooks = new Receiver();
        TestServer test = arenaServer(world,
                "[discord]\nwebhook_enabled = true\nwebhook_url = \"" + hooks.url() + "\"\n");
        DuelManager duels = test.get("duelManager");
        ServerPlayer may = player(test, "May", 0, 0, "charmander level=20");
        ServerPlayer max = player(test, "Max", 0, 0, "squirtle level=20");

        test.run("May", "/challenge Max");
        test.run("Max", "/challenge accept");
        PokemonBattle battle = BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(may);
        // Raises the event Cobblemon emits when a player flees, naming Max's actor; the mod then
        // ends the duel with Max as the loser.
        CobblemonEvents.BATTLE_FLED.emit(new BattleFledEvent(battle, (PlayerBattleActor) actor(battle, max)));
        assertEquals("May defeated Max! (ELO 0)", said(max));
        assertEquals(1, ranking(world, may).get("wins").getAsInt());
        assertNull(duels.getActiveDuel(may.getUUID()));
        assertAt(max, 0.5, 64, 0.5);
        // The two requests are the startup notice and the result, whose body names the FLEE reason
        // in quotes.
        assertTrue(hooks.await(2).stream().anyMatch(r -> r.body().contains("\"FLEE\"")));

        ServerPlayer norman = player(test, "Norman", 0, 0);
        test.run("Norman", "/challenge May"); // still pending when May logs out mid-duel
        // May is the target of Norman's challenge, yet she can still send her own, and that duel
        // starts.
        test.run("May", "/challenge Max");
        test.run("Max", "/challenge accept");
        // A logout mid-duel is a forfeit: Max wins and May's loss is recorded. The battle, the
        // busy marks and the arena are cleared, and Norman's pending challenge to May is
        // cancelled.
        test.quit("May");
        assertEquals("Max defeated May! (ELO 0)", said(max));
        assertEquals("The challenged player left the server; the challenge was cancelled.", said(norman));
        assertFalse(duels.isPlayerBusy(norman.getUUID()));
        assertEquals(1, ranking(world, may).get("losses").getAsInt());
        assertNull(BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(max));
        assertFalse(duels.isPlayerBusy(max.getUUID()));
        assertFalse(((ArenaManager) test.get("arenaManager")).isOccupied("a1"));
        // The third request is the result for the disconnect.
        assertTrue(hooks.await(3).stream().anyMatch(r -> r.body().contains("\"DISCONNECT\"")));
        hooks.close();

        player(test, "Wally", 0, 0);
        test.run("Max", "/challenge Wally");
        // A target who leaves cancels the challenge, and the challenger is told.
        test.quit("Wally");
        assertEquals("The challenged player left the server; the challenge was cancelled.", said(max));
        assertFalse(duels.isPlayerBusy(max.getUUID()));
        test.run("Norman", "/challenge Max");
        // A challenger who leaves sends the target the other message, and the challenge is gone
        // for the target as well.
        test.quit("Norman");
        assertEquals("The challenger left the server; the challenge was cancelled.", said(max));
        test.run("Max", "/challenge accept");
        assertEquals("You have no pending challenge.", said(max));
    }
}
