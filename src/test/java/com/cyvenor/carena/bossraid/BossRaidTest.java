/*
 * Tests boss raids: an admin starts, inspects and stops a raid, players queue and fight the same
 * boss NPC in turn with its HP carried from fight to fight, and a defeat produces a damage ranking
 * and XP shared by damage. Fights are ended by setting the boss Pokémon's health and then emitting
 * Cobblemon's BATTLE_VICTORY event directly, so damage equals the HP before the fight minus the HP
 * set. Other tests cover an admin jumping the queue and server ticks driving expiry and automatic
 * spawns. A local Receiver catches the webhook notices.
 */
package com.cyvenor.carena.bossraid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.entity.npc.NPCBattleActor;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cyvenor.carena.Receiver;
import com.cyvenor.carena.TestServer;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BossRaidTest {

    private static final String P = "[CArena] ";

    @TempDir
    Path world;

    /**
     * Shared config: English messages, spawn_radius 50 and base_xp_reward 1000; the bossraid
     * string adds per-test keys.
     */
    private static String toml(Receiver hooks, String bossraid) {
        return "[i18n]\nlanguage = \"en_us\"\n[discord]\nwebhook_enabled = true\nwebhook_url = \"" + hooks.url()
                + "\"\nnotify_server_start = false\n[bossraid]\nspawn_radius = 50\nbase_xp_reward = 1000\n" + bossraid;
    }

    /**
     * Takes the first NPC in the overworld, or null when none; the tests rely on the boss being
     * the only NPC.
     */
    private static NPCEntity boss(TestServer test) {
        List<NPCEntity> npcs = test.server.overworld().getAllEntities().stream()
                .filter(e -> e instanceof NPCEntity).map(e -> (NPCEntity) e).toList();
        return npcs.isEmpty() ? null : npcs.get(0);
    }

    /** Ends the player's running battle against the boss NPC, the boss left with bossHpLeft. */
    private static void finishFight(ServerPlayer player, int bossHpLeft, boolean playerWins) {
        // Fails the test if the player has no running battle, so a turn that never started shows
        // up here.
        PokemonBattle battle = BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(player);
        assertNotNull(battle, player.getName().getString() + " fights");
        BattleActor human = battle.getActors().stream().filter(a -> a instanceof PlayerBattleActor).findFirst().get();
        BattleActor npc = battle.getActors().stream().filter(a -> a instanceof NPCBattleActor).findFirst().get();
        // Health is set on the NPC side's original Pokémon; the next fight's start HP (17 in the
        // queue test) shows the raid carries this value forward.
        npc.getPokemonList().get(0).getOriginalPokemon().setCurrentHealth(bossHpLeft);
        // The winner and loser lists decide whether the boss side lost; with playerWins false the
        // boss survives at bossHpLeft.
        CobblemonEvents.BATTLE_VICTORY.emit(new BattleVictoryEvent(battle,
                List.of(playerWins ? human : npc), List.of(playerWins ? npc : human)));
    }

    @Test
    void adminStartsShowsAndStopsRaid() throws Exception {
        try (Receiver hooks = new Receiver()) {
            TestServer test = TestServer.behindLicence(world, toml(hooks, ""));
            ServerPlayer steve = test.join("Steve");
            test.server.setOp("Admin");
            ServerPlayer admin = test.join("Admin");

            // An unknown species is refused before anything spawns.
            test.run("Admin", "/carena admin bossraid start missingno 50");
            assertEquals(P + "Invalid Pokemon: missingno.", TestServer.last(admin));
            test.run("Admin", "/carena admin bossraid stop");
            assertEquals(P + "No raid is active.", TestServer.last(admin));
            test.run("Steve", "/bossraid join");
            assertEquals(P + "There is no active raid right now.", TestServer.last(steve));

            test.run("Admin", "/carena admin bossraid start mewtwo 70");
            NPCEntity npc = boss(test);
            assertNotNull(npc);
            assertTrue(npc.isInvulnerable());
            // The boss spawns within spawn_radius 50 of 0.5 on both x and z.
            assertTrue(Math.abs(npc.getX() - 0.5) <= 50 && Math.abs(npc.getZ() - 0.5) <= 50);
            assertEquals(64, npc.getY(), "on the ground");
            // Floored to the block coordinates used in the spawn and status messages.
            int x = (int) Math.floor(npc.getX());
            int z = (int) Math.floor(npc.getZ());
            // Mewtwo (base HP 106) at level 70: 2 * 106 * 70 / 100 + 70 + 10 = 228
            String spawned = P + "A boss has appeared: Mewtwo Lv.70 (HP 228) at " + x + ", 64, " + z
                    + "! Use /bossraid join to fight.";
            // The spawn announcement reaches Steve, who is not an admin.
            assertTrue(TestServer.texts(steve).contains(spawned), TestServer.texts(steve).toString());
            assertTrue(TestServer.texts(admin).contains(P + "Raid started: mewtwo level 70."));
            String hook = hooks.await(1).get(0).body();
            assertTrue(hook.contains("Boss Raid!") && hook.contains("Mewtwo Lv.70") && hook.contains("HP: 228"), hook);

            // Only one raid can be active; a second start is refused.
            test.run("Admin", "/carena admin bossraid start charizard 50");
            assertEquals(P + "A raid is already active.", TestServer.last(admin));
            test.run("Admin", "/carena admin bossraid status");
            assertEquals(P + "Active raid: Mewtwo Lv.70, HP 228/228, at " + x + ", 64, " + z + ", 0 in queue.",
                    TestServer.last(admin));

            test.run("Admin", "/carena admin bossraid stop");
            assertEquals(P + "Raid stopped.", TestServer.last(admin));
            // Stopping tells players the boss was not defeated, then removes the NPC.
            assertEquals(P + "The raid ended without the boss being defeated.", TestServer.last(steve));
            assertTrue(npc.isRemoved());
            assertNull(boss(test));
            test.run("Admin", "/carena admin bossraid status");
            assertEquals(P + "No raid is active.", TestServer.last(admin));
        }
    }

    @Test
    void challengersFightInTurnUntilDefeatThenRankingAndXp() throws Exception {
        try (Receiver hooks = new Receiver()) {
            TestServer test = TestServer.behindLicence(world, toml(hooks, ""));
            ServerPlayer ash = test.join("Ash");
            ServerPlayer misty = test.join("Misty");
            test.givePokemon(ash, "charmander level=5");
            test.givePokemon(misty, "charmander level=5");
            // Pikachu (base HP 35) at level 10: 27 HP
            test.console("/carena admin bossraid start pikachu 10");
            // Waiting for the spawn notice here makes the defeat notice the second request later.
            hooks.await(1);

            test.run("Ash", "/bossraid join");
            List<String> joined = TestServer.texts(ash);
            // The first joiner's battle starts at once; the turn message comes before the queue
            // confirmation, hence the second-last line.
            assertEquals(P + "Your turn! Battle against Pikachu, boss HP: 27/27.", joined.get(joined.size() - 2));
            assertTrue(TestServer.last(ash).startsWith(P + "You joined the queue for the raid against Pikachu (HP 27/27) at "));
            // Bob queues without a Pokémon, so his turn will fail to start.
            ServerPlayer bob = test.run("Bob", "/bossraid join"); // no Pokémon: his turn cannot start
            test.run("Misty", "/bossraid join");
            test.run("Ash", "/bossraid join");
            assertEquals(P + "You are already in the raid queue.", TestServer.last(ash));
            test.run("Misty", "/bossraid join");
            assertEquals(P + "You are already in the raid queue.", TestServer.last(misty));
            assertNull(BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(misty), "Misty waits her turn");
            test.console("/carena admin bossraid status");
            // Two in queue means Bob and Misty; Ash, who is fighting, is not counted.
            assertTrue(test.consoleTexts().get(test.consoleTexts().size() - 1).endsWith(", 2 in queue."));

            // Ash loses leaving 17 of 27: 10 damage. Bob is next but cannot battle and is
            // reported, so Misty's turn follows.
            finishFight(ash, 17, false);
            assertEquals(P + "Could not start the battle against the boss.", TestServer.last(bob));
            assertTrue(TestServer.texts(misty).contains(P + "Ash dealt 10 damage! Boss HP: 17/27"));
            assertEquals(P + "Your turn! Battle against Pikachu, boss HP: 17/27.", TestServer.last(misty));
            NPCEntity npc = boss(test);
            PokemonBattle mistyBattle = BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(misty);
            BattleActor bossSide = mistyBattle.getActors().stream()
                    .filter(a -> a instanceof NPCBattleActor).findFirst().get();
            // Misty's battle starts with the boss at 17, the HP left by Ash, against the same NPC.
            assertEquals(17, bossSide.getPokemonList().get(0).getHealth(), "the next fight starts at the shared HP");
            assertEquals(npc, ((NPCBattleActor) bossSide).getNpc());

            // Misty wins at 0 HP: 17 - 0 = 17 damage, which defeats the boss.
            finishFight(misty, 0, true);
            List<String> seen = TestServer.texts(ash);
            assertTrue(seen.contains(P + "Misty dealt 17 damage! Boss HP: 0/27"), seen.toString());
            assertTrue(seen.contains(P + "The boss Pikachu has been defeated!"));
            int ranking = seen.indexOf(P + "Damage ranking:");
            // Shares of total damage 27: 17 / 27 = 63% for Misty, 10 / 27 = 37% for Ash; the
            // ranking line text is compared as printed.
            assertTrue(seen.get(ranking + 1).startsWith(" #1 Misty \u2014 17 dano (63"), seen.get(ranking + 1));
            assertTrue(seen.get(ranking + 2).startsWith(" #2 Ash \u2014 10 dano (37"), seen.get(ranking + 2));
            // 1000 * 10 / 27 = 370 XP: level 5 (125) + 370 = 495, still level 7
            assertTrue(seen.contains(P + "Reward for the raid against Pikachu: 10 damage (37% of the total)."));
            assertTrue(seen.contains(P + "Charmander gained 370 XP (Lv.5 \u2192 Lv.7!)"), seen.toString());
            // Misty's reward: 1000 * 17 / 27 = 629 XP with integer division, taking Charmander
            // from level 5 to 9.
            assertTrue(TestServer.texts(misty).contains(P + "Charmander gained 629 XP (Lv.5 \u2192 Lv.9!)"));
            assertEquals(9, Cobblemon.INSTANCE.getStorage().getParty(misty).get(0).getLevel());
            // A defeat removes the boss NPC and clears the raid, as the status check below shows.
            assertTrue(npc.isRemoved());
            String hook = hooks.await(2).get(1).body();
            assertTrue(hook.contains("Boss Derrotado!") && hook.contains("2 participantes") && hook.contains("#1 Misty"),
                    hook);
            test.console("/carena admin bossraid status");
            assertEquals(P + "No raid is active.", test.consoleTexts().get(test.consoleTexts().size() - 1));
        }
    }

    @Test
    void adminJoinJumpsQueueAndTeleportsWhenFree() throws Exception {
        try (Receiver hooks = new Receiver()) {
            TestServer test = TestServer.behindLicence(world, toml(hooks, ""));
            test.server.setOp("Brock");
            ServerPlayer brock = test.join("Brock");
            ServerPlayer gary = test.join("Gary");
            ServerPlayer may = test.join("May");
            for (ServerPlayer p : List.of(brock, gary, may)) test.givePokemon(p, "eevee level=20");
            test.console("/carena admin bossraid start snorlax 20");
            NPCEntity npc = boss(test);

            // With nobody fighting, the admin join teleports Brock onto the boss and starts his
            // battle at once.
            test.run("Brock", "/carena admin bossraid join");
            assertEquals(npc.getX(), brock.getX());
            assertEquals(npc.getZ(), brock.getZ());
            assertNotNull(BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(brock));
            // Brock loses with the boss at its max HP minus 5, so the raid stays active.
            finishFight(brock, boss(test).getParty().get(0).getHp() - 5, false);

            test.run("Gary", "/bossraid join");
            test.run("May", "/bossraid join");
            // Brock rejoins while Gary fights and May waits; the admin join puts him at the front,
            // ahead of May.
            test.run("Brock", "/carena admin bossraid join");
            assertTrue(TestServer.last(brock).contains("at the front of the queue"), TestServer.last(brock));
            // Gary leaves the boss at 1 HP and loses; the next turn goes to Brock, not May.
            finishFight(gary, 1, false);
            assertNotNull(BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(brock), "Brock goes before May");
            assertNull(BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(may));

            // Gary is not an op, so the admin join does nothing for him.
            test.run("Gary", "/carena admin bossraid join");
            assertFalse(TestServer.texts(gary).stream().anyMatch(t -> t.contains("front of the queue")),
                    "not an admin: the subtree is hidden");
        }
    }

    @Test
    void ticksExpireRaidAndAutoSpawnFromPool() throws Exception {
        try (Receiver hooks = new Receiver()) {
            // A raid lasts 10 minutes, automatic raids start every hour, and the pool holds only
            // Gengar at level 40.
            TestServer test = TestServer.behindLicence(world, toml(hooks,
                    "duration_minutes = 10\nauto_enabled = true\nauto_interval_hours = 1\nboss_pool = \"gengar:40\"\n"));
            ServerPlayer steve = test.join("Steve");

            // At 20 ticks a second an hour is 72000 ticks; one tick short, nothing has spawned.
            test.tick(72000 - 1);
            assertNull(boss(test));
            test.tick(1);
            assertNotNull(boss(test), "one hour of ticks spawns a boss");
            assertTrue(TestServer.last(steve).startsWith(P + "A boss has appeared: Gengar Lv.40 (HP "));
            assertTrue(hooks.await(1).get(0).body().contains("Gengar Lv.40"));

            // 10 minutes is 12000 ticks; the boss is still there one tick before the limit.
            test.tick(12000 - 1);
            assertNotNull(boss(test));
            test.tick(1);
            assertNull(boss(test), "ten minutes later it expired");
            List<String> seen = TestServer.texts(steve);
            // Expiry sends the time-up message, then the general undefeated-end message.
            assertEquals(P + "Time is up for the raid against Gengar.", seen.get(seen.size() - 2));
            assertEquals(P + "The raid ended without the boss being defeated.", seen.get(seen.size() - 1));
            String hook = hooks.await(2).get(1).body();
            assertTrue(hook.contains("Boss Raid Expirou") && hook.contains("HP restante"), hook);
        }
    }
}
