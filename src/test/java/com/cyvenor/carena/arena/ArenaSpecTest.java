/*
 * Tests /arena spec on a simulated server. A spectator is sent to the spectator point of the
 * duel's arena, is recorded as a spectator of that arena, and is sent back to the exact place and
 * dimension they came from when the duel ends. Requests with no duel, an unknown arena, an arena
 * with no duel or no spectator point, or a player already busy are refused without moving anyone.
 * With several duels the command only lists them as clickable messages. northWithDuel builds the
 * shared fixture from ArenaAdminTest's helpers.
 */
package com.cyvenor.carena.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvenor.carena.TestServer;
import com.cyvenor.carena.duel.DuelManager;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: /arena spec [arena]. */
class ArenaSpecTest {

    static final String P = ArenaAdminTest.P;

    @TempDir
    Path world;

    /** Arena north at (0, 64, 0) with its spectator point at (0, 70, 20); a duel running in it. */
    static TestServer northWithDuel(Path world) throws Exception {
        TestServer test = TestServer.behindLicence(world, ArenaAdminTest.EN);
        ServerPlayer admin = ArenaAdminTest.admin(test, 0, 0);
        test.run("Admin", "/carena admin arenaset north");
        // (0, 70, 20) is 20 blocks from the centre, outside the default radius of 10, so the
        // spectator point is accepted.
        admin.teleportTo(0.5, 70, 20.5);
        test.run("Admin", "/carena admin arenasetspec north");
        // Names differ from the other tests': Cobblemon's battle registry is static in this JVM.
        ArenaAdminTest.duel(test, "Red", "Blue");
        return test;
    }

    /**
     * Position as a list so a whole location is compared in one assertion.
     */
    static List<Double> pos(ServerPlayer player) {
        return List.of(player.getX(), player.getY(), player.getZ());
    }

    @Test
    void specTeleportsToTheOneActiveDuelAndBackWhenItEnds() throws Exception {
        TestServer test = northWithDuel(world);
        ServerPlayer viewer = test.join("Viewer");
        // The viewer starts in the Nether, so the return trip must restore the dimension as well
        // as the coordinates.
        viewer.teleportTo(test.server.getLevel(Level.NETHER), -16.5, 64, 44.5, Set.of(), 0f, 0f);
        test.run("Viewer", "/arena spec");
        assertEquals(P + "Watching the duel in arena north.", TestServer.last(viewer));
        // Arrival is at the middle of the stored block (0, 70, 20), one block higher: (0.5, 71.0,
        // 20.5).
        assertEquals(List.of(0.5, 71.0, 20.5), pos(viewer));
        ArenaManager arenas = test.get("arenaManager");
        assertTrue(arenas.isSpectator("north", viewer.getUUID()));
        // A second spectator leaves before the duel ends; the end of the duel still has to return
        // Viewer as checked below.
        test.run("Gone", "/arena spec");
        test.quit("Gone");

        // Blue's win ends the only duel, which triggers the return of every spectator.
        TestServer.win(test.join("Blue"));
        assertEquals(List.of(-16.5, 64.0, 44.5), pos(viewer));
        assertEquals(Level.NETHER, viewer.level().dimension());
        DuelManager duels = test.get("duelManager");
        // Once returned, the viewer has no saved origin and is no longer listed as a spectator of
        // north.
        assertNull(duels.getSpectatorOrigin(viewer.getUUID()));
        assertFalse(arenas.isSpectator("north", viewer.getUUID()));
    }

    @Test
    void specRefusesOrListsWithoutTeleport() throws Exception {
        TestServer test = TestServer.behindLicence(world, ArenaAdminTest.EN);
        // No arena exists yet, so no duel can be running.
        ServerPlayer viewer = test.run("Viewer", "/arena spec");
        assertEquals(P + "No duels in progress right now.", TestServer.last(viewer));

        ServerPlayer admin = ArenaAdminTest.admin(test, 0, 0);
        test.run("Admin", "/carena admin arenaset north");
        ArenaAdminTest.duel(test, "Steve", "Alex");
        // South is 100 blocks away, so its radius of 10 does not overlap north.
        admin.teleportTo(100.5, 64, 0.5);
        test.run("Admin", "/carena admin arenaset south");
        test.run("Viewer", "/arena spec nowhere");
        assertEquals(P + "Arena nowhere not found.", TestServer.last(viewer));
        test.run("Viewer", "/arena spec south");
        assertEquals(P + "There is no duel in progress in arena south.", TestServer.last(viewer));
        // North has a duel but no spectator point, so there is nowhere to send the viewer.
        test.run("Viewer", "/arena spec north");
        assertEquals(P + "Arena north has no spectator point set.", TestServer.last(viewer));

        // A second duel takes the remaining arena, south, so two duels run and a bare /arena spec
        // lists them instead of teleporting.
        ArenaAdminTest.duel(test, "Ash", "Misty");
        viewer.getReceivedMessages().clear();
        test.run("Viewer", "/arena spec");
        List<Component> got = viewer.getReceivedMessages();
        assertEquals(P + "Duels in progress - click one to watch:", got.get(0).getString());
        // Every message after the header carries a click event running /arena spec with one arena
        // name; sorted so the check does not rely on listing order.
        assertEquals(List.of("/arena spec north", "/arena spec south"), got.subList(1, got.size()).stream()
                .map(c -> c.getStyle().getClickEvent().getValue()).sorted().toList());
        assertEquals(List.of(0.5, 64.0, 0.5), pos(viewer), "no teleport while picking");

        // A duelist is busy; so is a queued player.
        ServerPlayer steve = test.run("Steve", "/arena spec north");
        assertEquals(P + "You cannot spectate while in a queue, challenge or duel.", TestServer.last(steve));
        // /normal puts Queued in a queue, which blocks spectating just like being a duelist.
        ServerPlayer queued = test.run("Queued", "/normal");
        test.run("Queued", "/arena spec north");
        assertEquals(P + "You cannot spectate while in a queue, challenge or duel.", TestServer.last(queued));
        DuelManager duels = test.get("duelManager");
        // Refused or listing-only requests store no origin for anyone.
        assertNull(duels.getSpectatorOrigin(viewer.getUUID()));
        assertNull(duels.getSpectatorOrigin(steve.getUUID()));
    }
}
