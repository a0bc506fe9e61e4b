package com.cyvenor.carena.web;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds each captured battle log from the battle's end until the duel result takes it.
 */
public class ReplayCollector {

    public static final ReplayCollector INSTANCE = new ReplayCollector();

    private final Map<UUID, List<String>> logs = new ConcurrentHashMap<>();

    private ReplayCollector() {
    }

    public void store(UUID battleId, List<String> log) {
        if (battleId == null || log == null) return;
        logs.put(battleId, log);
    }

    /** Removes and returns the stored log, or null when none was stored for this battle. */
    public List<String> retrieve(UUID battleId) {
        return battleId == null ? null : logs.remove(battleId);
    }
}
