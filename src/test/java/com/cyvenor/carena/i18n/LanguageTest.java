/*
 * Checks the mod's text lookup. The configured language picks the en_us or pt_br texts, with pt_br
 * for any language it does not know. Every carena.* key written as a string literal in the main
 * sources must also exist in both language files.
 */
package com.cyvenor.carena.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvenor.carena.TestServer;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageTest {

    @TempDir
    Path dir;

    /**
     * Each language gets its own world folder under the temp directory. The arena command's reply
     * is a message with arguments, so substitution is checked as well.
     */
    private String reply(String language) throws Exception {
        TestServer test = TestServer.behindLicence(dir.resolve(language), "[i18n]\nlanguage = \"" + language + "\"\n");
        test.server.setOp("Admin");
        // run joins Admin at spawn, so the arena lands at (0, 64, 0) with the default radius of
        // 20.
        ServerPlayer admin = test.run("Admin", "/carena admin arenaset Main");
        return TestServer.last(admin);
    }

    @Test
    void languageSettingChoosesTheTextsWithTheirArguments() throws Exception {
        assertEquals("[CArena] Arena Main created at BlockPos{x=0, y=64, z=0} with a radius of 20 blocks.",
                reply("en_us"));
        String portuguese = "[CArena] Arena Main criada em BlockPos{x=0, y=64, z=0} com raio de 20 blocos.";
        assertEquals(portuguese, reply("pt_br"));
        assertEquals(portuguese, reply("xx_yy"), "an unknown language falls back to pt_br");
    }

    @Test
    void bothFilesHoldEveryKeyTheCodeUses() throws IOException {
        Set<String> used = new TreeSet<>();
        // Only whole literals that begin with carena. count; a key assembled at run time is not
        // found.
        Pattern literal = Pattern.compile("\"(carena\\.[a-z_.0-9]+)\"");
        // The path is resolved against the working directory of the test run.
        try (Stream<Path> files = Files.walk(Path.of("../src/main/java"))) {
            // The cast turns the stream's iterator into an Iterable for the for-each, while the
            // try still closes the walk.
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                if (file.endsWith("Permissions.java")) continue; // permission node names, not texts
                Matcher m = literal.matcher(Files.readString(file));
                while (m.find()) used.add(m.group(1));
            }
        }
        for (String language : new String[] {"pt_br", "en_us"}) {
            Map<?, ?> texts;
            try (var in = new InputStreamReader(CarenaLang.class.getResourceAsStream("/assets/carena/lang/" + language + ".json"),
                    StandardCharsets.UTF_8)) {
                texts = new Gson().fromJson(in, Map.class);
            }
            Set<String> missing = new TreeSet<>(used);
            // Whatever remains are keys the code uses but this file lacks.
            missing.removeAll(texts.keySet());
            assertTrue(missing.isEmpty(), language + " lacks " + missing);
        }
    }
}
