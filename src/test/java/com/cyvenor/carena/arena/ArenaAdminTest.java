/*
 * Exercises the admin arena commands on a simulated server: creating an arena at the admin's
 * block, setting its spectator point, listing arenas, deleting them, and the arenas.json file
 * written under the world directory. Each test builds a fresh TestServer on a JUnit temp directory
 * from the English config in EN. Some tests point a webhook at a local Receiver so the
 * arena-change notices can be counted and read. The static helpers admin, duel and file are reused
 * by ArenaSpecTest. The restart test stops one server and starts another on the same directory to
 * check that arenas load again.
 */
package com.cyvenor.carena.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvenor.carena.Receiver;
import com.cyvenor.carena.TestServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10: /carena admin arenaset, arenasetspec, arenalist, arenadelete and the arena file. */
class ArenaAdminTest {

    /**
     * Prefix on every plugin message the tests compare; ArenaSpecTest reuses it.
     */
    static final String P = "[CArena] ";
    /**
     * Base config for every test here: English messages and a default radius of 10, which is why
     * each new arena reports a radius of 10 blocks.
     */
    static final String EN = "[i18n]\nlanguage = \"en_us\"\n[arena]\ndefault_radius = 10\n";

    /**
     * A new directory for each test, so one test's arenas.json is never read by another.
     */
    @TempDir
    Path world;

    /** An op named Admin, online, standing at block (x, 64, z). */
    static ServerPlayer admin(TestServer test, int x, int z) {
        // Op status is what makes the admin subtree usable; refusalsAndPermissions shows the node
        // stays hidden from a non-op.
        test.server.setOp("Admin");
        ServerPlayer admin = test.join("Admin");
        // The +0.5 puts the player in the middle of block (x, 64, z), so the arena centre recorded
        // from the position is exactly that block, e.g. (0, 64, 0) for admin(test, 0, 0).
        admin.teleportTo(x + 0.5, 64, z + 0.5);
        return admin;
    }

    /** Two players with a Pokémon each; the first challenges, the second accepts: the duel takes a free arena. */
    static void duel(TestServer test, String p1, String p2) {
        // Both players need a Pokémon for the challenge to become a duel; the accepted duel
        // occupies an arena, which arenalist later reports as "In a duel".
        test.givePokemon(test.join(p1), "pikachu level=20");
        test.givePokemon(test.join(p2), "eevee level=20");
        test.run(p1, "/challenge " + p2);
        test.run(p2, "/challenge accept");
    }

    /**
     * Reads and parses the file again on each call, so every assertion sees what the last command
     * wrote.
     */
    static JsonArray file(Path world) throws Exception {
        return JsonParser.parseString(Files.readString(world.resolve("carena/arenas.json"))).getAsJsonArray();
    }

    @Test
    void adminSetsSpecListsAndDeletesArenas() throws Exception {
        try (Receiver hooks = new Receiver()) {
            // notify_arena_change is on and the server-start notice is off, so the first webhook
            // request is the creation of north.
            TestServer test = TestServer.behindLicence(world, EN + "[discord]\nwebhook_enabled = true\nwebhook_url = \""
                    + hooks.url() + "\"\nnotify_arena_change = true\nnotify_server_start = false\n");
            ServerPlayer admin = admin(test, 0, 0);
            test.run("Admin", "/carena admin arenaset north");
            assertEquals(P + "Arena north created at BlockPos{x=0, y=64, z=0} with a radius of 10 blocks.",
                    TestServer.last(admin));
            // await(1) waits until one request has arrived and returns the list; the next line
            // reads the same request through requests.
            assertTrue(hooks.await(1).get(0).body().contains("Arena Criada"));
            assertTrue(hooks.requests.get(0).body().contains("**north** criada por Admin"));

            // (0.5, 70, 11.5) is 11 blocks from the centre on z, outside radius 10; the stored
            // point is the block (0, 70, 11).
            admin.teleportTo(0.5, 70, 11.5);
            test.run("Admin", "/carena admin arenasetspec north");
            assertTrue(TestServer.last(admin).startsWith(P + "Spectator point of arena north set at"));
            JsonObject north = file(world).get(0).getAsJsonObject();
            assertEquals("north", north.get("name").getAsString());
            assertEquals(10, north.get("radius").getAsInt());
            assertEquals("minecraft:overworld", north.get("dimension").getAsString());
            // The spectator point is saved as a nested object with block coordinates.
            assertEquals("{\"x\":0,\"y\":70,\"z\":11}", north.get("specPoint").toString());

            // North is the only arena at this point, so this duel takes it; that drives both the
            // "In a duel" listing and the refused deletion below.
            duel(test, "Steve", "Alex");
            // Creating south in the Nether checks that each arena stores its own dimension.
            admin.teleportTo(test.server.getLevel(Level.NETHER), 100.5, 64, 0.5, Set.of(), 0f, 0f);
            test.run("Admin", "/carena admin arenaset south");
            assertEquals("minecraft:the_nether", file(world).get(1).getAsJsonObject().get("dimension").getAsString());
            assertTrue(hooks.await(2).get(1).body().contains("**south** criada por Admin"));
            // Cleared so that texts(admin) holds only the list output.
            admin.getReceivedMessages().clear();
            test.run("Admin", "/carena admin arenalist");
            assertEquals(List.of(P + "Registered arenas (2):",
                    "  - north - center 0, 64, 0 | radius 10 | spectator [0, 70, 11] | In a duel",
                    "  - south - center 100, 64, 0 | radius 10 | spectator none | Free"), TestServer.texts(admin));

            // A busy arena cannot be deleted; north stays in the file, as the size check below
            // confirms.
            test.run("Admin", "/carena admin arenadelete north");
            assertEquals(P + "This arena has a duel in progress and cannot be deleted.", TestServer.last(admin));
            test.run("Admin", "/carena admin arenadelete south");
            assertEquals(P + "Arena south deleted.", TestServer.last(admin));
            assertEquals(1, file(world).size());
            assertEquals("north", file(world).get(0).getAsJsonObject().get("name").getAsString());
            // The third request is the removal notice for south, after the two creation notices.
            assertTrue(hooks.await(3).get(2).body().contains("**south** removida por Admin"));
        }
    }

    @Test
    void refusalsAndPermissions() throws Exception {
        try (Receiver hooks = new Receiver()) {
            // Webhook on, arena-change notices off (the default).
            TestServer test = TestServer.behindLicence(world, EN + "[discord]\nwebhook_enabled = true\nwebhook_url = \""
                    + hooks.url() + "\"\nnotify_server_start = false\n");
            ServerPlayer admin = admin(test, 0, 0);
            test.run("Admin", "/carena admin arenaset north");
            // The second arenaset with the same name is refused; the count of 1 checked later
            // shows no duplicate was stored.
            test.run("Admin", "/carena admin arenaset north");
            assertEquals(P + "An arena named north already exists.", TestServer.last(admin));

            // The console has no position to take a centre from, so the command needs a player.
            test.console("/carena admin arenaset east");
            assertEquals("A player is required to run this command here", test.consoleTexts().get(test.consoleTexts().size() - 1));

            // Guest is not an op; run returns the player it ran the command as.
            ServerPlayer guest = test.run("Guest", "/carena admin arenaset west");
            assertFalse(test.server.getCommands().getDispatcher().getRoot().getChild("carena").getChild("admin")
                    .canUse(guest.createCommandSourceStack()), "the admin node is hidden from a non-admin");
            test.run("Guest", "/carena admin arenalist");
            // Every reply to the non-op is an unknown-command error, because the admin node is
            // hidden from him.
            assertTrue(TestServer.texts(guest).stream().allMatch(t -> t.startsWith("Unknown command")), "" + TestServer.texts(guest));

            // Radius 10 around (0, 0): (6, 8) lies on the edge, which counts as inside.
            admin.teleportTo(6.5, 64, 8.5);
            // This refusal must leave the spectator point unset, which the getSpecPoint and file
            // checks below confirm.
            test.run("Admin", "/carena admin arenasetspec north");
            assertEquals(P + "You must stand outside the arena radius to set the spectator point.", TestServer.last(admin));
            test.run("Admin", "/carena admin arenasetspec nowhere");
            assertEquals(P + "Arena nowhere not found.", TestServer.last(admin));
            test.run("Admin", "/carena admin arenadelete nowhere");
            assertEquals(P + "Arena nowhere not found.", TestServer.last(admin));
            // Fetches the live arena manager from the test server by name.
            ArenaManager arenas = test.get("arenaManager");
            assertEquals(1, arenas.getArenaCount());
            assertNull(arenas.getArena("north").getSpecPoint());
            // With no spectator point the saved entry has no specPoint key at all.
            assertFalse(file(world).get(0).getAsJsonObject().has("specPoint"));

            test.run("Admin", "/carena admin arenadelete north");
            // Deleting the last arena leaves an empty JSON array in the file.
            assertEquals("[]", file(world).toString());
            test.run("Admin", "/carena admin arenalist");
            assertEquals(P + "No arenas registered.", TestServer.last(admin));
            // The pause gives a late webhook request time to arrive before asserting that none was
            // sent.
            Thread.sleep(300);
            assertTrue(hooks.requests.isEmpty(), "no arena-change notice when notify_arena_change is off");
        }
    }

    @Test
    void arenasLoadAgainAfterRestartUntilABrokenEntry() throws Exception {
        TestServer test = TestServer.behindLicence(world, EN);
        admin(test, 0, 0);
        test.run("Admin", "/carena admin arenaset north");
        // From (0.5, 70, 30.5) the spectator point becomes block (0, 70, 30), 30 blocks from the
        // centre.
        test.join("Admin").teleportTo(0.5, 70, 30.5);
        test.run("Admin", "/carena admin arenasetspec north");
        // Stopping the server lets a second one on the same directory start from the saved file.
        test.stop();

        ArenaManager reloaded = TestServer.behindLicence(world, EN).get("arenaManager");
        ArenaData north = reloaded.getArena("north");
        assertEquals(1, reloaded.getArenaCount());
        // Centre, radius and spectator point are compared as one flat list: (0, 64, 0), 10, then
        // (0, 70, 30).
        assertEquals(List.of(0, 64, 0, 10, 0, 70, 30), List.of(north.getCenter().getX(), north.getCenter().getY(),
                north.getCenter().getZ(), north.getRadius(), north.getSpecPoint().getX(), north.getSpecPoint().getY(),
                north.getSpecPoint().getZ()));
        assertEquals("minecraft:overworld", north.getDimension().location().toString());

        // Entry a is complete, b has only a name and x, and c is complete again; the assertions
        // below show loading keeps a and keeps neither b nor the entry after it.
        Files.writeString(world.resolve("carena/arenas.json"), "[{\"name\":\"a\",\"x\":1,\"y\":64,\"z\":1,\"radius\":10,"
                + "\"dimension\":\"minecraft:the_nether\"},{\"name\":\"b\",\"x\":1},{\"name\":\"c\",\"x\":1,\"y\":64,"
                + "\"z\":1,\"radius\":10,\"dimension\":\"minecraft:overworld\"}]");
        ArenaManager partial = TestServer.behindLicence(world, EN).get("arenaManager");
        assertEquals(List.of("a"), partial.getAllArenas().stream().map(ArenaData::getName).toList());
        // The loaded arena keeps the Nether dimension it was written with.
        assertEquals("minecraft:the_nether", partial.getArena("a").getDimension().location().toString());
    }
}
