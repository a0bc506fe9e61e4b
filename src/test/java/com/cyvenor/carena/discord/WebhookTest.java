/*
 * Starts a TestServer whose discord config points the webhook URLs at local Receiver instances,
 * triggers game events through commands, ticks and a forged battle victory, and checks each posted
 * embed's title, colour, description and fields. embed() waits until a receiver holds a given
 * total number of requests and returns the last one with a matching title, so the counts in each
 * test are cumulative. win() ends the winner's current battle by emitting the victory event
 * directly and ticking once. The last test shows that disabled notify settings post nothing and
 * that, with no status URL, online and offline notices go to webhook_url.
 */
package com.cyvenor.carena.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cyvenor.carena.Receiver;
import com.cyvenor.carena.TestServer;
import com.cyvenor.carena.ranking.PlayerRecord;
import com.cyvenor.carena.ranking.RankingManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each webhook posted to a local receiver, checked by its embed's title, fields and colour. */
class WebhookTest {

    /**
     * English locale; each test appends its own [discord] and other sections.
     */
    private static final String EN = "[i18n]\nlanguage = \"en_us\"\n";

    @TempDir
    Path world;

    @Test
    void arenaQueueMatchDuelResultWithEloAndPromotion() throws Exception {
        // One receiver stands in for webhook_url and one for status_webhook_url;
        // try-with-resources closes both.
        try (Receiver hooks = new Receiver(); Receiver status = new Receiver()) {
            TestServer test = TestServer.behindLicence(world, EN + "[discord]\nwebhook_enabled = true\nwebhook_url = \""
                    + hooks.url() + "\"\nstatus_webhook_url = \"" + status.url() + "\"\nnotify_match_found = true\n"
                    + "notify_queue_activity = true\nnotify_arena_change = true\n");
            // Start-up posts the online notice to the status receiver, and it is that receiver's
            // first request.
            assertTrue(status.await(1).get(0).body().contains("CArena Online"));
            test.server.setOp("Admin");
            test.run("Admin", "/carena admin arenaset a1");
            JsonObject created = embed(hooks, 1, "Arena Criada");
            // Arena creation is request 1 on the main receiver.
            assertEquals(3066993, created.get("color").getAsInt());
            assertTrue(created.get("description").getAsString().startsWith("**a1** criada por Admin"));

            ServerPlayer alice = test.join("Alice");
            ServerPlayer bob = test.join("Bob");
            test.withPokemon("Alice", 10);
            test.withPokemon("Bob", 10);
            // A challenge that is accepted starts a casual battle; its result is request 2 and
            // carries no ELO fields.
            test.run("Alice", "/challenge Bob");
            test.run("Bob", "/challenge accept");
            win(test, alice);
            JsonObject casual = embed(hooks, 2, "Duel result");
            assertEquals(0x57F287, casual.get("color").getAsInt());
            Map<String, String> fields = fields(casual);
            assertEquals("Alice", fields.get("Winner"));
            assertEquals("Bob", fields.get("Loser"));
            assertEquals("a1", fields.get("Arena"));
            assertEquals("Challenge", fields.get("Type"));
            assertEquals("VICTORY", fields.get("Result"));
            assertTrue(!fields.containsKey("Winner ELO"), "no ELO for a casual duel");

            // both past placement and just under Prata (1100): Alice's win promotes her
            RankingManager ranking = test.get("rankingManager");
            // Each record is moved to exactly 1095 by a delta of 1095 minus its ELO, e.g. a record
            // at 800 gets +295, and placement is completed so the ranked result counts towards a
            // division.
            for (ServerPlayer p : List.of(alice, bob)) {
                PlayerRecord rec = ranking.getOrCreateRecord(p.getUUID());
                rec.applyEloResult(1095 - rec.getElo(), true);
                rec.completePlacement();
            }
            test.run("Alice", "/ranked");
            // Alice's queue join is request 3; Bob's is request 4, and the tick that pairs them
            // posts the match as request 5.
            JsonObject queued = embed(hooks, 3, "Fila Ranked");
            assertEquals(0xE74C3C, queued.get("color").getAsInt());
            assertTrue(queued.get("description").getAsString().contains("**Alice** entrou na fila ranked. (ELO: 1095, 1 na fila)"));
            test.run("Bob", "/ranked");
            test.tick(1);
            JsonObject found = embed(hooks, 5, "Match Encontrado!");
            assertTrue(found.get("description").getAsString().matches("\\*\\*(Alice|Bob)\\*\\* vs \\*\\*(Alice|Bob)\\*\\*\\n.*"));
            // Both accept and a tick starts the ranked battle; the win posts the result and the
            // promotion as requests 6 and 7, and embed(7) scans all seven for each title.
            test.run("Alice", "/matchaccept");
            test.run("Bob", "/matchaccept");
            test.tick(1);
            win(test, alice);
            JsonObject ranked = embed(hooks, 7, "Duel result");
            fields = fields(ranked);
            assertEquals("Ranked", fields.get("Type"));
            int elo = ranking.getRecord(alice.getUUID()).getElo();
            assertTrue(elo >= 1100);
            // The winner field shows the new ELO with a signed gain from 1095, e.g. 1112 becomes
            // "1112 (+17)"; the loser's delta is negative, so no plus sign is prepended.
            assertEquals(elo + " (+" + (elo - 1095) + ")", fields.get("Winner ELO"));
            int bobElo = ranking.getRecord(bob.getUUID()).getElo();
            assertEquals(bobElo + " (" + (bobElo - 1095) + ")", fields.get("Loser ELO"));
            assertEquals("🗡 Prata", fields.get("Winner division"));
            assertEquals("⚔ Bronze", fields.get("Loser division"));
            JsonObject promotion = embed(hooks, 7, "Division promotion!");
            assertEquals(0xFFD700, promotion.get("color").getAsInt());
            assertEquals("**Alice** was promoted to the **Prata** division!", promotion.get("description").getAsString());

            test.run("Admin", "/carena admin arenadelete a1");
            JsonObject deleted = embed(hooks, 8, "Arena Deletada");
            assertEquals(15158332, deleted.get("color").getAsInt());
            assertEquals("**a1** removida por Admin", deleted.get("description").getAsString());
            // The status receiver still holds only its start-up request.
            assertEquals(1, status.requests.size(), "arena changes go to webhook_url, not the status webhook");
        }
    }

    @Test
    void bossSpawnExpiryAndDefeat() throws Exception {
        try (Receiver hooks = new Receiver()) {
            // A 10-minute raid and notify_server_start = false, so the spawn embed is the first
            // request.
            TestServer test = TestServer.behindLicence(world, EN + "[bossraid]\nduration_minutes = 10\n[discord]\n"
                    + "webhook_enabled = true\nwebhook_url = \"" + hooks.url() + "\"\nnotify_server_start = false\n");
            test.console("/carena admin bossraid start charizard 20");
            JsonObject spawn = embed(hooks, 1, "Boss Raid!");
            assertEquals(0xFFD700, spawn.get("color").getAsInt());
            assertTrue(spawn.get("description").getAsString().contains("Lv.20 apareceu!"));
            assertTrue(spawn.get("description").getAsString().contains("Desaparece em 10 minutos!"));

            // 10 minutes × 60 seconds × 20 ticks is 12000 ticks; one more passes the expiry.
            test.tick(10 * 60 * 20 + 1);
            JsonObject expired = embed(hooks, 2, "Boss Raid Expirou");
            assertEquals(0x95A5A6, expired.get("color").getAsInt());
            assertTrue(expired.get("description").getAsString().contains("desapareceu sem ser derrotado!"));

            test.console("/carena admin bossraid start charizard 20");
            embed(hooks, 3, "Boss Raid!");
            ServerPlayer alice = test.join("Alice");
            test.withPokemon("Alice", 1);
            test.run("Alice", "/bossraid join");
            win(test, alice); // the boss NPC's side loses with its Pokémon fainted
            JsonObject defeated = embed(hooks, 4, "Boss Derrotado!");
            // The defeat embed counts one participant and names the player who joined.
            assertTrue(defeated.get("description").getAsString().contains("1 participantes"));
            assertTrue(defeated.get("description").getAsString().contains("Alice"));
        }
    }

    @Test
    void notifySettingsOffSendNothingAndStatusFallsBackToWebhookUrl() throws Exception {
        try (Receiver hooks = new Receiver()) {
            String base = EN + "[discord]\nwebhook_enabled = true\nwebhook_url = \"" + hooks.url() + "\"\n";
            // Duel, boss and start/stop notices are all switched off.
            TestServer test = TestServer.behindLicence(world, base + "notify_duel_result = false\n"
                    + "notify_boss_spawn = false\nnotify_server_start = false\nnotify_server_stop = false\n");
            test.server.setOp("Admin");
            test.run("Admin", "/carena admin arenaset a1");
            ServerPlayer alice = test.join("Alice");
            test.withPokemon("Alice", 1);
            test.withPokemon("Bob", 1);
            // Both players join the normal queue and a tick pairs them, giving the battle that
            // win() ends.
            test.run("Alice", "/normal");
            test.run("Bob", "/normal");
            test.tick(1);
            win(test, alice);
            test.console("/carena admin bossraid start charizard 20");
            test.stop();
            // Gives any asynchronous post time to arrive before asserting that none came.
            Thread.sleep(500);
            assertTrue(hooks.requests.isEmpty(), "nothing posted: " + hooks.requests);

            // Restarting with only the base config leaves status_webhook_url unset, so the online
            // and offline notices arrive at webhook_url as requests 1 and 2.
            test = TestServer.behindLicence(world, base);
            assertEquals("CArena Online", embed(hooks, 1, "CArena Online").get("title").getAsString());
            test.stop();
            assertEquals(0xED4245, embed(hooks, 2, "CArena Offline").get("color").getAsInt());
        }
    }

    // ── helpers ──

    /** The player's battle ends in their victory, as Cobblemon reports it. */
    private static void win(TestServer test, ServerPlayer winner) {
        PokemonBattle battle = BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(winner);
        assertNotNull(battle, "a battle is running for " + winner.getName().getString());
        List<BattleActor> winners = new ArrayList<>();
        List<BattleActor> losers = new ArrayList<>();
        for (BattleActor actor : battle.getActors()) {
            // Only the player actor with the winner's UUID counts as a winner; every other actor,
            // player or not, is a loser.
            boolean won = actor instanceof PlayerBattleActor && actor.getUuid().equals(winner.getUUID());
            (won ? winners : losers).add(actor);
            // Zeroes the health of every Pokémon on a non-player losing side, such as a boss NPC,
            // so its side reads as fainted.
            if (!won && !(actor instanceof PlayerBattleActor)) {
                for (BattlePokemon bp : actor.getPokemonList()) bp.getOriginalPokemon().setCurrentHealth(0);
            }
        }
        // Emits the victory event directly instead of playing the battle, then ticks once so the
        // server-side handling runs.
        CobblemonEvents.BATTLE_VICTORY.emit(new BattleVictoryEvent(battle, winners, losers));
        test.tick(1);
    }

    /** Waits for n requests in all, then gives the last embed titled so. */
    private static JsonObject embed(Receiver hooks, int n, String title) throws InterruptedException {
        JsonObject found = null;
        for (Receiver.Request request : hooks.await(n)) {
            // Only the first embed of each request body is read.
            JsonObject embed = JsonParser.parseString(request.body()).getAsJsonObject()
                    .getAsJsonArray("embeds").get(0).getAsJsonObject();
            // A later match overwrites an earlier one, so the last request with that title is
            // returned.
            if (embed.get("title").getAsString().equals(title)) found = embed;
        }
        assertNotNull(found, title + " not among " + hooks.requests);
        return found;
    }

    private static Map<String, String> fields(JsonObject embed) {
        Map<String, String> fields = new HashMap<>();
        for (JsonElement field : embed.getAsJsonArray("fields")) {
            // Maps field name to value; a repeated name keeps its last value.
            fields.put(field.getAsJsonObject().get("name").getAsString(), field.getAsJsonObject().get("value").getAsString());
        }
        return fields;
    }
}
