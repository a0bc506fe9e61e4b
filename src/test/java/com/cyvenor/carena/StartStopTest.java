/*
 * Checks startup gating. With a refused or absent licence the commands still register but nothing
 * behind the licence runs. With the licence step bypassed, a start and a stop post online and
 * offline notices to the status webhook only.
 */
package com.cyvenor.carena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {

    @TempDir
    Path world;

    @Test
    void startWithoutAcceptedLicenceEnablesNothingButKeepsCommands() throws Exception {
        try (Receiver api = new Receiver()) {
            api.status = 403;
            api.answer = "{\"valid\":false}";
            String key = "[license]\nlicense_key = \"KEY-1\"\n";
            // Three configs: empty, key only, and key with URL; only the last gives the validator
            // an address to ask.
            for (String toml : List.of("", key, key + "[web]\nweb_api_url = \"" + api.url() + "\"\n")) {
                TestServer test = TestServer.start(world, toml);
                // prizeStore is set only on the licensed path, so null shows that path never ran.
                assertNull(test.get("prizeStore"), toml);
                for (String command : List.of("challenge", "normal", "ranked", "leave", "arena", "matchaccept",
                        "matchdecline", "bossraid", "carena")) {
                    assertNotNull(test.server.getCommands().getDispatcher().getRoot().getChild(command), command);
                }
                ServerPlayer steve = test.run("Steve", "/leave");
                test.tick(20);
                test.quit("Steve");
                // Exactly one message, the /leave reply, shows ticks and logout triggered nothing
                // else.
                assertEquals(1, steve.getReceivedMessages().size(), "the command answers, nothing else runs");
                test.stop();
            }
            // One request across three starts shows that a missing key or URL skips the network
            // check.
            assertEquals(1, api.requests.size(), "only the run with key and URL asks the API");
            assertEquals("/api/license/validate", api.requests.get(0).path());
            assertTrue(api.requests.get(0).body().contains("KEY-1"));
        }
    }

    @Test
    void stopBehindLicencePostsOfflineToStatusWebhook() throws Exception {
        try (Receiver hooks = new Receiver(); Receiver status = new Receiver()) {
            // hooks stands in for the general webhook and status for the status webhook; both
            // notices must reach status alone.
            TestServer test = TestServer.behindLicence(world, "[discord]\nwebhook_enabled = true\nwebhook_url = \""
                    + hooks.url() + "\"\nstatus_webhook_url = \"" + status.url() + "\"\n");
            assertTrue(status.await(1).get(0).body().contains("CArena Online"));
            test.stop();
            assertTrue(status.await(2).get(1).body().contains("CArena Offline"));
            // Ensures neither notice leaked to the general webhook URL.
            assertTrue(hooks.requests.isEmpty());
        }
    }
}
