/*
 * Runs duels through their per-tick work on a TestServer, reusing ChallengeDuelTest's helpers. One
 * test lets three duels reach battle_timeout and checks how each is decided, the per-second timer
 * and the cleanup. The other checks how an occupied arena treats players who stand inside it.
 * Ticks are advanced by hand at 20 per second, so the asserted counts depend on exact tick totals.
 */
package com.cyvenor.carena.duel;

import static com.cyvenor.carena.duel.ChallengeDuelTest.actor;
import static com.cyvenor.carena.duel.ChallengeDuelTest.arenaServer;
import static com.cyvenor.carena.duel.ChallengeDuelTest.assertAt;
import static com.cyvenor.carena.duel.ChallengeDuelTest.player;
import static com.cyvenor.carena.duel.ChallengeDuelTest.ranking;
import static com.cyvenor.carena.duel.ChallengeDuelTest.said;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cyvenor.carena.Receiver;
import com.cyvenor.carena.TestServer;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7: duel ticks (timeout result, action-bar timer, arena boundary). */
class DuelTicksTest {

    @TempDir
    Path world;

    /**
     * Keeps only the countdown texts out of everything the player received.
     */
    private static List<String> timerLines(ServerPlayer player) {
        return TestServer.texts(player).stream().filter(t -> t.startsWith("Time left:")).toList();
    }

    @Test
    void timeoutWinsByPokemonAliveThenHpShareElseDraw() throws Exception {
        Receiver hooks = new Receiver();
        // battle_timeout = 1 gives each duel 60 seconds, which is 1200 ticks below.
        TestServer test = arenaServer(world, "[battle]\nbattle_timeout = 1\n[discord]\nwebhook_enabled = true\n"
                + "webhook_url = \"" + hooks.url() + "\"\n");
        ServerPlayer admin = test.join("Admin");
        // Adds a2 at (200, 64, 0) and a3 at (300, 64, 0), so the three duels get one arena each
        // and start together.
        for (int i = 2; i <= 3; i++) {
            admin.teleportTo(100 * i, 64, 0);
            test.run("Admin", "/carena admin arenaset a" + i);
        }
        // Ash keeps two Pokémon at 1 HP, Gary one of two at full HP: more alive beats a higher HP share.
        ServerPlayer ash = player(test, "Ash", 0, 0, "pikachu level=20", "eevee level=20");
        ServerPlayer gary = player(test, "Gary", 0, 0, "gengar level=20", "lucario level=20");
        // Equal count: Blue's lower HP share loses.
        ServerPlayer red = player(test, "Red", 0, 0, "charmander level=30");
        ServerPlayer blue = player(test, "Blue", 0, 0, "squirtle level=30");
        // Same Pokémon, full HP: draw.
        ServerPlayer leaf = player(test, "Leaf", 0, 0, "bulbasaur level=10");
        ServerPlayer silver = player(test, "Silver", 0, 0, "bulbasaur level=10");
        for (ServerPlayer[] pair : new ServerPlayer[][] {{ash, gary}, {red, blue}, {leaf, silver}}) {
            test.run(pair[0].getName().getString(), "/challenge " + pair[1].getName().getString());
            test.run(pair[1].getName().getString(), "/challenge accept");
        }
        PokemonBattle first = BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(ash);
        // HP is set on the original Pokémon behind each battle Pokémon. Ash has two alive at 1 HP
        // and Gary one alive at full HP, so Ash wins on count.
        actor(first, ash).getPokemonList().forEach(bp -> bp.getOriginalPokemon().setCurrentHealth(1));
        actor(first, gary).getPokemonList().get(1).getOriginalPokemon().setCurrentHealth(0);
        PokemonBattle second = BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(blue);
        // Blue's single Pokémon drops to 50 HP while Red's stays full: the count is equal, so the
        // lower share loses.
        actor(second, blue).getPokemonList().get(0).getOriginalPokemon().setCurrentHealth(50);

        // Nothing shows for 19 ticks; the first line, 59 s, appears at tick 20.
        test.tick(19);
        assertTrue(timerLines(ash).isEmpty());
        test.tick(1);
        assertEquals(List.of("Time left: 0 min 59 s"), timerLines(ash));
        assertEquals(List.of("Time left: 0 min 59 s"), timerLines(gary), "each second, to both players");
        // After 1199 ticks there have been lines at ticks 20, 40, ..., 1180, which makes 59, and
        // the duels are still running.
        test.tick(1179);
        assertEquals(59, timerLines(leaf).size());
        assertEquals(DuelState.IN_BATTLE, ((DuelManager) test.get("duelManager")).getActiveDuel(ash.getUUID()).getState());

        // Tick 1200 ends all three at once.
        test.tick(1);
        List<String> results = TestServer.texts(gary).stream().filter(t -> t.contains("defeated") || t.contains("draw"))
                .toList();
        assertEquals(3, results.size(), results.toString());
        assertTrue(results.contains("[CArena] Ash defeated Gary! (ELO 0)"), results.toString());
        assertTrue(results.contains("[CArena] Red defeated Blue! (ELO 0)"), results.toString());
        assertTrue(results.contains("[CArena] The duel ended in a draw!"), results.toString());
        assertEquals(1, ranking(world, ash).get("wins").getAsInt());
        assertEquals(1, ranking(world, blue).get("losses").getAsInt());
        assertNull(ranking(world, leaf), "a draw records nothing");
        // Of the first four requests, two carry TIMEOUT.
        assertEquals(2, hooks.await(4).stream().filter(r -> r.body().contains("\"TIMEOUT\"")).count());
        hooks.close();
        for (ServerPlayer p : List.of(ash, gary, red, blue, leaf, silver)) {
            assertNull(BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(p));
            // All six players return to the block centre of (0, 0), where they stood.
            assertAt(p, 0.5, 64, 0.5);
        }
        test.tick(40);
        // The count stays at 59 once the duels are over.
        assertEquals(59, timerLines(leaf).size(), "no timer after the end");
    }

    @Test
    void intruderInOccupiedArenaIsPushedOutButNotDuellistsSpectatorsOrBypass() throws Exception {
        TestServer test = arenaServer(world, "");
        ServerPlayer admin = test.join("Admin");
        ServerPlayer may = player(test, "May", 0, 0, "pikachu level=20");
        ServerPlayer max = player(test, "Max", 0, 0, "eevee level=20");
        // Gold stands at offset (3, 4) from the centre (100, 0), 5 blocks away and inside radius
        // 10, but the arena is free, so nothing moves him.
        ServerPlayer gold = player(test, "Gold", 103, 4);
        test.tick(10);
        assertAt(gold, 103, 64, 4); // the arena is free

        test.run("May", "/challenge Max");
        test.run("Max", "/challenge accept");
        // The op admin stands inside the occupied arena and is left where he is.
        admin.teleportTo(99, 64, 0);
        test.tick(10);
        assertEquals("You cannot enter an arena while a duel is in progress.", said(gold));
        // The push runs along (3, 4)/5 from the centre out to radius + 2 = 12, which gives (107.2,
        // 9.6); the half-block centring makes it (107.7, 10.1).
        assertAt(gold, 107.7, 65, 10.1); // along its line from the centre to radius + 2
        assertAt(admin, 99, 64, 0);
        assertAt(may, 95.5, 65, 0.5);
        assertAt(max, 105.5, 65, 0.5);

        admin.teleportTo(100, 64, 30);
        // Sets a1's spectator point at (100, 64, 30); /arena spec sends a player to its block
        // centre, one block up.
        test.run("Admin", "/carena admin arenasetspec a1");
        ServerPlayer ethan = player(test, "Ethan", 0, 0);
        test.run("Ethan", "/arena spec");
        assertAt(ethan, 100.5, 65, 30.5);
        ethan.teleportTo(101, 64, 1);
        gold.teleportTo(98, 64, -2);
        test.tick(10);
        // With a spectator point set, an intruder is sent there instead of along the line. The
        // spectator Ethan, inside the arena, is neither moved nor warned.
        assertAt(gold, 100.5, 65, 30.5); // to the spectator point
        assertAt(ethan, 101, 64, 1);
        assertFalse(TestServer.texts(ethan).contains("[CArena] You cannot enter an arena while a duel is in progress."));
    }
}
