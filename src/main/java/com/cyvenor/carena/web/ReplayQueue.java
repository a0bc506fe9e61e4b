package com.cyvenor.carena.web;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Payloads waiting for delivery, one JSON file each in one folder, so they survive a restart.
 * A payload's id is its file name.
 */
public class ReplayQueue {

    private static final Logger LOGGER = LoggerFactory.getLogger("CArena");
    private final Path dir;

    public ReplayQueue(Path dir) {
        this.dir = dir;
    }

    /** Writes the JSON to a new file and returns its id, or null when it could not be written. */
    public String add(String json) {
        // The millisecond prefix keeps the files in the order they were queued.
        String id = System.currentTimeMillis() + "-" + UUID.randomUUID() + ".json";
        try {
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(id), json);
            return id;
        } catch (IOException e) {
            LOGGER.warn("[CArena] Could not queue web payload in {}: {}", dir, e.getMessage());
            return null;
        }
    }

    /** Every queued payload, id to JSON, oldest first. A missing folder gives an empty map. */
    public Map<String, String> pending() {
        Map<String, String> result = new LinkedHashMap<>();
        if (!Files.isDirectory(dir)) return result;
        List<Path> files;
        try (Stream<Path> stream = Files.list(dir)) {
            files = stream.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            LOGGER.warn("[CArena] Could not list web queue {}: {}", dir, e.getMessage());
            return result;
        }
        for (Path file : files) {
            try {
                result.put(file.getFileName().toString(), Files.readString(file));
            } catch (IOException e) {
                LOGGER.warn("[CArena] Could not read queued web payload {}: {}", file, e.getMessage());
            }
        }
        return result;
    }

    public void remove(String id) {
        try {
            Files.deleteIfExists(dir.resolve(id));
        } catch (IOException e) {
            LOGGER.warn("[CArena] Could not remove queued web payload {}: {}", id, e.getMessage());
        }
    }
}
