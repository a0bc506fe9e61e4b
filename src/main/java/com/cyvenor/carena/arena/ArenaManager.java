/*
 * Keeps the in-memory arena list, which is loaded from and saved through ArenaStore, plus
 * occupancy and spectator sets keyed by arena name. init must run first because it sets the file
 * path that addArena, removeArena and saveArenas write to. Occupancy and spectators are never
 * written to disk, so after a restart every loaded arena starts free. Only allocateArena is
 * synchronized; the other methods use the same collections without locking.
 */
package com.cyvenor.carena.arena;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArenaManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("CArena");

    private final List<ArenaData> arenas = new ArrayList<>();
    /**
     * Names of arenas in use. An arena counts as available exactly when its name is absent from
     * this set.
     */
    private final Set<String> occupiedArenas = new HashSet<>();
    /**
     * Spectator UUIDs per arena name. An entry is created by the first addSpectator call and
     * dropped when the arena is released or removed.
     */
    private final Map<String, Set<UUID>> spectators = new HashMap<>();
    private Path filePath;

    public void init(MinecraftServer server) {
        Path carenaDir = server.getWorldPath(LevelResource.ROOT).resolve("carena");
        try {
            Files.createDirectories(carenaDir);
        } catch (IOException e) {
            LOGGER.error("[CArena] Failed to create carena directory: {}", e.getMessage());
        }

        this.filePath = carenaDir.resolve("arenas.json");
        // Clearing first means a repeated init replaces the list instead of appending a second
        // copy of every arena.
        this.arenas.clear();
        this.arenas.addAll(ArenaStore.load(filePath));

        LOGGER.info("[CArena] Loaded {} arenas", arenas.size());
    }

    public void addArena(ArenaData arena) {
        arenas.add(arena);
        ArenaStore.save(filePath, arenas);
        LOGGER.info("[CArena] Arena '{}' registered at {} (radius: {})",
                arena.getName(), arena.getCenter(), arena.getRadius());
    }

    /**
     * Picks at random among free arenas but does not mark the choice occupied, so the result is
     * only a peek. allocateArena does the pick and the occupation in one step.
     */
    public ArenaData getAvailableArena() {
        List<ArenaData> available = new ArrayList<>();
        for (ArenaData arena : arenas) {
            if (!occupiedArenas.contains(arena.getName())) {
                available.add(arena);
            }
        }

        if (available.isEmpty()) {
            return null;
        }

        // Example: with three free arenas, nextInt(3) returns 0, 1 or 2, and that index is read
        // from the filtered list rather than from arenas.
        return available.get(new Random().nextInt(available.size()));
    }

    /**
     * Makes the same random choice as getAvailableArena, then adds the name to occupiedArenas
     * inside this synchronized method, so concurrent allocateArena callers get different arenas.
     * Returns null when every arena is occupied or none exist.
     */
    public synchronized ArenaData allocateArena() {
        List<ArenaData> available = new ArrayList<>();
        for (ArenaData arena : arenas) {
            if (!occupiedArenas.contains(arena.getName())) {
                available.add(arena);
            }
        }

        if (available.isEmpty()) {
            return null;
        }

        ArenaData chosen = available.get(new Random().nextInt(available.size()));
        occupiedArenas.add(chosen.getName());
        return chosen;
    }

    public void occupyArena(String name) {
        occupiedArenas.add(name);
    }

    /**
     * Also discards the arena's spectator set, so getSpectators returns an empty set for it
     * afterwards.
     */
    public void releaseArena(String name) {
        occupiedArenas.remove(name);
        spectators.remove(name);
        LOGGER.info("[CArena] Arena '{}' released", name);
    }

    /**
     * Linear search by exact, case-sensitive name. addArena does not reject duplicates, so the
     * first match wins; null means no arena has this name.
     */
    public ArenaData getArena(String name) {
        for (ArenaData arena : arenas) {
            if (arena.getName().equals(name)) {
                return arena;
            }
        }
        return null;
    }

    public int getArenaCount() {
        return arenas.size();
    }

    public int getAvailableCount() {
        int count = 0;
        for (ArenaData arena : arenas) {
            if (!occupiedArenas.contains(arena.getName())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Read-only view that still reflects later adds and removes made through this manager.
     */
    public List<ArenaData> getAllArenas() {
        return Collections.unmodifiableList(arenas);
    }

    /**
     * Removes only the first arena with this name, then clears its occupancy and spectators and
     * rewrites the file.
     */
    public boolean removeArena(String name) {
        ArenaData found = null;
        for (ArenaData arena : arenas) {
            if (arena.getName().equals(name)) {
                found = arena;
                break;
            }
        }

        if (found == null) {
            return false;
        }

        arenas.remove(found);
        occupiedArenas.remove(name);
        spectators.remove(name);
        ArenaStore.save(filePath, arenas);
        LOGGER.info("[CArena] Arena '{}' removed", name);
        return true;
    }

    public boolean isOccupied(String name) {
        return occupiedArenas.contains(name);
    }

    public void saveArenas() {
        ArenaStore.save(filePath, arenas);
    }

    // --- Spectator tracking ---

    public void addSpectator(String arenaName, UUID playerUuid) {
        spectators.computeIfAbsent(arenaName, k -> new HashSet<>()).add(playerUuid);
    }

    /**
     * No arena name is given, so the player is removed from every arena's set; sets left empty
     * stay in the map.
     */
    public void removeSpectator(UUID playerUuid) {
        spectators.values().forEach(set -> set.remove(playerUuid));
    }

    public boolean isSpectator(String arenaName, UUID playerUuid) {
        Set<UUID> set = spectators.get(arenaName);
        return set != null && set.contains(playerUuid);
    }

    public Set<UUID> getSpectators(String arenaName) {
        Set<UUID> set = spectators.get(arenaName);
        // When present, the live internal set is returned, so changing it changes tracking. The
        // fallback empty set cannot be modified.
        return set != null ? set : Collections.emptySet();
    }

    public List<String> getOccupiedArenaNames() {
        // Returns a copy, so callers can iterate over it while releasing arenas.
        return new ArrayList<>(occupiedArenas);
    }
}
