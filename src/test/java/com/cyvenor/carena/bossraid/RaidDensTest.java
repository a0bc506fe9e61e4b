/*
 * Tests the mode where raids run through the Raid Dens mod. When the mod counts as loaded and
 * raiddens_enabled is true, an automatic spawn runs a crd dens command instead of spawning an NPC,
 * manual starts are refused, and joining only teleports the player to the den. Damage comes from
 * Cobblemon victory events for players who fired RAID_BATTLE_START, and the raid finishes when
 * RAID_END has arrived for each of its battlers. A stub crd command registered in the test records
 * the den lines. The second test checks that with either the mod or the setting missing, raids
 * stay NPC raids.
 */
package com.cyvenor.carena.bossraid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.npc.NPCBattleActor;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cyvenor.carena.Receiver;
import com.cyvenor.carena.TestServer;
import com.mojang.brigadier.arguments.ArgumentType;
import com.necro.raid.dens.common.events.RaidBattleStartEvent;
import com.necro.raid.dens.common.events.RaidEndEvent;
import com.necro.raid.dens.common.events.RaidEvents;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RaidDensTest {

    private static final String P = "[CArena] ";

    @TempDir
    Path world;

    /**
     * Automatic raids every hour from a pool holding only Garchomp at level 90; raidDens sets
     * raiddens_enabled.
     */
    private static String toml(Receiver hooks, boolean raidDens) {
        return "[i18n]\nlanguage = \"en_us\"\n[discord]\nwebhook_enabled = true\nwebhook_url = \"" + hooks.url()
                + "\"\nnotify_server_start = false\n[bossraid]\nspawn_radius = 50\nbase_xp_reward = 1000\n"
                + "auto_enabled = true\nauto_interval_hours = 1\nboss_pool = \"garchomp:90\"\nraiddens_enabled = "
                + raidDens + "\n";
    }

    /** The player's battle against the den's boss ends; the boss lost `damage` HP. */
    private static void denBattle(TestServer test, ServerPlayer player, int damage, boolean playerWins) {
        // A standalone battle between a fresh Lucario and a Garchomp at its max HP minus damage,
        // so the reported damage is recovered from the HP left.
        Pokemon bossMon = PokemonProperties.Companion.parse("garchomp level=90", " ", "=").create();
        bossMon.setCurrentHealth(bossMon.getHp() - damage);
        Pokemon own = PokemonProperties.Companion.parse("lucario level=50", " ", "=").create();
        PlayerBattleActor human = new PlayerBattleActor(player, List.of(new BattlePokemon(own)));
        NPCBattleActor boss = new NPCBattleActor(new NPCEntity(test.server.overworld()),
                List.of(new BattlePokemon(bossMon)));
        PokemonBattle battle = new PokemonBattle(BattleFormat.Companion.getGEN_9_SINGLES(), human, boss);
        CobblemonEvents.BATTLE_VICTORY.emit(new BattleVictoryEvent(battle,
                List.of(playerWins ? human : boss), List.of(playerWins ? boss : human)));
    }

    @Test
    void denRaidRunsThroughItsEvents() throws Exception {
        // Marks the Raid Dens mod as loaded for the plugin's checks.
        ModList.get().setLoaded("cobblemonraiddens", true);
        try (Receiver hooks = new Receiver()) {
            TestServer test = TestServer.behindLicence(world, toml(hooks, true));
            // An hour passes while crd is not yet a command, so no den spawns and no raid becomes
            // active.
            test.tick(72000); // no crd command yet: the den cannot spawn
            test.console("/carena admin bossraid status");
            assertEquals(P + "No raid is active.", last(test.consoleTexts()));
            // The Raid Dens mod's own command, as far as this test needs it: it records each den line.
            List<String> crd = new ArrayList<>();
            // Greedy argument: takes the rest of the input at once so the whole den line parses as
            // one argument.
            ArgumentType<String> rest = reader -> {
                String text = reader.getRemaining();
                while (reader.canRead()) reader.skip();
                return text;
            };
            test.server.getCommands().getDispatcher().register(Commands.literal("crd").then(Commands.literal("dens")
                    .then(Commands.argument("args", rest).executes(ctx -> {
                        // The recorded input is the full command text, without a leading slash.
                        crd.add(ctx.getInput());
                        return 1;
                    }))));
            ServerPlayer ash = test.join("Ash");
            ServerPlayer misty = test.join("Misty");
            test.givePokemon(ash, "lucario level=50");

            // In den mode a manual start is refused even from the console.
            test.console("/carena admin bossraid start mewtwo 50");
            assertEquals(P + "Raids are in den mode; manual start is disabled.", last(test.consoleTexts()));
            test.run("Ash", "/bossraid join");
            assertEquals(P + "There is no active raid right now.", TestServer.last(ash));

            // Another hour with crd registered: this time the den is spawned and exactly one line
            // is recorded.
            test.tick(72000);
            assertEquals(1, crd.size());
            // The line reads "crd dens x 64 z boss=...", so words 2 and 4 are the den's x and z.
            String[] line = crd.get(0).split(" ");
            int x = Integer.parseInt(line[2]);
            int z = Integer.parseInt(line[4]);
            assertEquals("crd dens " + x + " 64 " + z + " boss=cobblemonraiddens:garchomp", crd.get(0));
            assertTrue(Math.abs(x) <= 50 && Math.abs(z) <= 50);
            // HP shows 0 because in den mode the plugin builds no boss of its own.
            assertEquals(P + "A boss has appeared: garchomp Lv.90 (HP 0) at " + x + ", 64, " + z
                    + "! Use /bossraid join to fight.", TestServer.last(misty));
            assertTrue(hooks.await(1).get(0).body().contains("garchomp Lv.90 apareceu"));

            test.run("Ash", "/bossraid join");
            assertEquals(P + "You were taken to the raid against garchomp at " + x + ", 64, " + z + ".",
                    TestServer.last(ash));
            // The player lands in the middle of the den block, one block higher: (x + 0.5, 65.0, z
            // + 0.5).
            assertEquals(List.of(x + 0.5, 65.0, z + 0.5), List.of(ash.getX(), ash.getY(), ash.getZ()));
            test.server.setOp("Brock");
            ServerPlayer brock = test.join("Brock");
            test.givePokemon(brock, "eevee level=20");
            test.run("Brock", "/carena admin bossraid join");
            assertEquals(P + "You were taken to the raid against garchomp at " + x + ", 64, " + z + ".",
                    TestServer.last(brock));
            assertEquals(List.of(x + 0.5, 65.0, z + 0.5), List.of(brock.getX(), brock.getY(), brock.getZ()));
            // The world holds no entities, so no boss NPC was spawned for the den.
            assertTrue(test.server.overworld().getAllEntities().isEmpty(), "no boss NPC beside the den");

            // Only players who fired RAID_BATTLE_START count as den battlers.
            RaidEvents.RAID_BATTLE_START.emit(new RaidBattleStartEvent(ash));
            RaidEvents.RAID_BATTLE_START.emit(new RaidBattleStartEvent(misty));
            // Ash deals 30 and Misty 10; the announced boss HP stays 0/0 since no maximum is
            // known.
            denBattle(test, ash, 30, true);
            denBattle(test, misty, 10, false);
            // A duel elsewhere during the den raid is no raid battle.
            ServerPlayer gary = test.join("Gary");
            Pokemon garyMon = PokemonProperties.Companion.parse("eevee level=20", " ", "=").create();
            Pokemon mayMon = PokemonProperties.Companion.parse("eevee level=20", " ", "=").create();
            mayMon.setCurrentHealth(0);
            PlayerBattleActor garySide = new PlayerBattleActor(gary, List.of(new BattlePokemon(garyMon)));
            PlayerBattleActor maySide = new PlayerBattleActor(test.join("May"), List.of(new BattlePokemon(mayMon)));
            CobblemonEvents.BATTLE_VICTORY.emit(new BattleVictoryEvent(new PokemonBattle(
                    BattleFormat.Companion.getGEN_9_SINGLES(), garySide, maySide), List.of(garySide), List.of(maySide)));
            assertTrue(TestServer.texts(ash).stream().noneMatch(t -> t.contains("Gary dealt")), "not a den battler");
            assertTrue(TestServer.texts(ash).contains(P + "Misty dealt 10 damage! Boss HP: 0/0"));

            // Ash's end alone does not finish the raid because Misty, also a battler, has not
            // ended yet.
            RaidEvents.RAID_END.emit(new RaidEndEvent(ash, true));
            test.console("/carena admin bossraid status");
            assertTrue(last(test.consoleTexts()).startsWith(P + "Active raid: garchomp Lv.90"), "Misty still fights");
            RaidEvents.RAID_END.emit(new RaidEndEvent(misty, false));
            List<String> seen = TestServer.texts(misty);
            int ranking = seen.indexOf(P + "Damage ranking:");
            assertTrue(ranking > 0 && seen.contains(P + "The boss garchomp has been defeated!"), seen.toString());
            // Total damage 40: 30 / 40 = 75% for Ash and 10 / 40 = 25% for Misty; no third line,
            // so Gary is not ranked.
            assertTrue(seen.get(ranking + 1).startsWith(" #1 Ash \u2014 30 dano (75"), seen.get(ranking + 1));
            assertTrue(seen.get(ranking + 2).startsWith(" #2 Misty \u2014 10 dano (25"), seen.get(ranking + 2));
            assertTrue(seen.stream().noneMatch(t -> t.startsWith(" #3")), seen.toString());
            assertTrue(seen.contains(P + "Reward for the raid against garchomp: 10 damage (25% of the total)."));
            // Ash's reward: 1000 * 30 / 40 = 750 XP.
            assertTrue(TestServer.texts(ash).contains(P + "Lucario gained 750 XP"), TestServer.texts(ash).toString());
            assertTrue(hooks.await(2).get(1).body().contains("Boss Derrotado!"));
            test.console("/carena admin bossraid status");
            assertEquals(P + "No raid is active.", last(test.consoleTexts()));

            // The next den: its only battler loses, so the raid ends undefeated; later events are not ours.
            test.tick(72000);
            assertEquals(2, crd.size());
            // Misty has not started a battle in this den, so her end event is treated as another
            // den's and ignored.
            RaidEvents.RAID_END.emit(new RaidEndEvent(misty, true)); // a raid at another den
            test.console("/carena admin bossraid status");
            assertTrue(last(test.consoleTexts()).startsWith(P + "Active raid: garchomp"), "not our den's end");
            RaidEvents.RAID_BATTLE_START.emit(new RaidBattleStartEvent(ash));
            // The only battler's raid ends with false, so this raid ends undefeated.
            RaidEvents.RAID_END.emit(new RaidEndEvent(ash, false));
            assertEquals(P + "The raid ended without the boss being defeated.", TestServer.last(misty));
            // An end event after the raid is over changes nothing; Misty's last message is
            // unchanged.
            RaidEvents.RAID_END.emit(new RaidEndEvent(misty, true));
            assertEquals(P + "The raid ended without the boss being defeated.", TestServer.last(misty));
        }
    }

    @Test
    void withoutTheModOrTheSettingRaidsStayNpcRaids() throws Exception {
        // First pass: mod loaded but setting off; second: setting on but mod not loaded.
        for (boolean[] setup : new boolean[][] {{true, false}, {false, true}}) {
            ModList.get().setLoaded("cobblemonraiddens", setup[0]);
            try (Receiver hooks = new Receiver()) {
                TestServer test = TestServer.behindLicence(world, toml(hooks, setup[1]));
                test.console("/carena admin bossraid start mewtwo 50");
                // In both setups a manual start works, so raids stay NPC raids.
                assertEquals(P + "Raid started: mewtwo level 50.", last(test.consoleTexts()));
                test.console("/carena admin bossraid stop");
            }
        }
    }

    private static String last(List<String> texts) {
        return texts.get(texts.size() - 1);
    }
}
