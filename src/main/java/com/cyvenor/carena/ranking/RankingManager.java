/*
 * Keeps each player's ranking record in memory, keyed by UUID, and persists the whole map as JSON
 * in a carena folder inside the world directory. init must run before any other call because it
 * sets the file path that load and save use; it then reads the file and closes overdue placements.
 * A ranked result flows through EloManager for deltas, PlayerRecord for applying them and
 * DivisionManager for before-and-after divisions. Each recording call rewrites the full file
 * through a temporary file and a move.
 */
package com.cyvenor.carena.ranking;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RankingManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("CArena");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The TypeToken keeps the generic type, so Gson builds PlayerRecord values; keys stay strings
     * because JSON object keys are strings.
     */
    private static final Type RECORD_MAP_TYPE =
            new TypeToken<Map<String, PlayerRecord>>() {}.getType();

    private final Map<UUID, PlayerRecord> records = new HashMap<>();
    /**
     * Null until init runs; load and save both dereference it.
     */
    private Path filePath;

    /**
     * Initializes the manager: ensures the carena directory exists, loads
     * any previously saved rankings, and checks for expired placement periods.
     */
    public void init(MinecraftServer server) {
        Path carenaDir = server.getWorldPath(LevelResource.ROOT).resolve("carena");
        try {
            // A failure is only logged, and later saves into the missing directory then fail and
            // log as well.
            Files.createDirectories(carenaDir);
        } catch (IOException e) {
            LOGGER.error("[CArena] Failed to create carena directory: {}", e.getMessage());
        }
        this.filePath = carenaDir.resolve("ranking.json");
        // Clearing first means a repeated init does not mix in records from an earlier world.
        records.clear();
        load();
        // Runs after load so deadlines read from the file are checked; it may save right away.
        checkExpiredPlacements();
        LOGGER.info("[CArena] Loaded {} player rankings", records.size());
    }

    private void load() {
        if (!Files.exists(filePath)) {
            LOGGER.info("[CArena] No ranking file found, starting fresh");
            return;
        }
        try (BufferedReader reader = Files.newBufferedReader(filePath)) {
            // Gson returns null for an empty file, which the check below treats as no records.
            Map<String, PlayerRecord> loaded = GSON.fromJson(reader, RECORD_MAP_TYPE);
            if (loaded != null) {
                // A malformed UUID key throws here and sends the load to the catch, while records
                // put before it remain in the map.
                loaded.forEach((key, rec) -> records.put(UUID.fromString(key), rec));
            }
        } catch (Exception e) {
            LOGGER.error("[CArena] Failed to load rankings from {}: {}", filePath, e.getMessage());
            // The unreadable file is copied aside, so the next save cannot lose the stored rankings.
            try {
                // The copy is named ranking.json.broken- followed by the current milliseconds; if
                // copying fails, startup still continues with whatever was read.
                Files.copy(filePath,
                        filePath.resolveSibling(filePath.getFileName() + ".broken-" + System.currentTimeMillis()));
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Iterates all loaded records and completes placement for any player
     * whose 7-day deadline has passed without completing 10 matches.
     * Only affects players that have at least one match (placementDeadlineEpoch > 0).
     */
    private void checkExpiredPlacements() {
        // Example: a player whose first placement match was eight days ago has a deadline of that
        // time plus 604800 seconds, which is now in the past, so placement completes at their
        // current ELO.
        long now = Instant.now().getEpochSecond();
        boolean changed = false;
        for (Map.Entry<UUID, PlayerRecord> entry : records.entrySet()) {
            PlayerRecord rec = entry.getValue();
            if (!rec.isPlacementComplete()
                    && rec.getPlacementDeadlineEpoch() > 0
                    && rec.getPlacementDeadlineEpoch() < now) {
                rec.completePlacement();
                LOGGER.info("[CArena] Expired placement for player {} - assigned division based on ELO {}",
                        entry.getKey(), rec.getElo());
                changed = true;
            }
        }
        // Saves only when a record changed, so a normal startup does not rewrite the file.
        if (changed) {
            save();
        }
    }

    /**
     * Records an ELO-based ranked result. Computes deltas, applies them,
     * checks division promotions/demotions, and saves to disk.
     *
     * @return EloResult with all delta and division information
     */
    public EloResult recordEloResult(UUID winnerUuid, UUID loserUuid) {
        // Unknown players get a fresh record at 800 ELO still in placement, and the save below
        // persists it.
        PlayerRecord winner = records.computeIfAbsent(winnerUuid, k -> new PlayerRecord());
        PlayerRecord loser  = records.computeIfAbsent(loserUuid,  k -> new PlayerRecord());

        // Divisions are read before the deltas are applied so the ordinals can be compared
        // afterwards.
        Division winnerDivBefore = DivisionManager.getDivision(winner.getElo());
        Division loserDivBefore  = DivisionManager.getDivision(loser.getElo());

        boolean winnerWasInPlacement = !winner.isPlacementComplete();
        boolean loserWasInPlacement  = !loser.isPlacementComplete();

        // Both deltas come from the pre-match ELOs; updating the winner first would shift the
        // loser's expected score.
        int[] deltas = EloManager.computeDeltas(winner, loser);
        int winnerDelta = deltas[0];
        int loserDelta  = deltas[1];

        winner.applyEloResult(winnerDelta, true);
        loser.applyEloResult(loserDelta, false);

        Division winnerDivAfter = DivisionManager.getDivision(winner.getElo());
        Division loserDivAfter  = DivisionManager.getDivision(loser.getElo());

        // Checked after the update, so a division change on the match that completes placement
        // counts, while changes on earlier placement matches do not.
        boolean winnerPromoted = winnerDivAfter.ordinal() > winnerDivBefore.ordinal()
                && winner.isPlacementComplete();
        boolean loserDemoted   = loserDivAfter.ordinal() < loserDivBefore.ordinal()
                && loser.isPlacementComplete();

        // A player with 9 placement matches is still in placement before; the 10th sets placement
        // complete, making this true.
        boolean winnerPlacementJustCompleted = winnerWasInPlacement && winner.isPlacementComplete();
        boolean loserPlacementJustCompleted  = loserWasInPlacement  && loser.isPlacementComplete();

        // Saved before returning, so the file holds both updated records whatever the caller does
        // with the result.
        save();

        return new EloResult(winnerDelta, loserDelta, winnerDivAfter, loserDivAfter,
                winnerPromoted, loserDemoted, winner, loser,
                winnerPlacementJustCompleted, loserPlacementJustCompleted);
    }

    private void save() {
        // UUIDs become string keys so the layout matches what load reads back.
        Map<String, PlayerRecord> serializable = new HashMap<>();
        records.forEach((uuid, rec) -> serializable.put(uuid.toString(), rec));

        Path tmpPath = filePath.resolveSibling("ranking.json.tmp");
        try (BufferedWriter writer = Files.newBufferedWriter(tmpPath)) {
            GSON.toJson(serializable, writer);
        } catch (IOException e) {
            LOGGER.error("[CArena] Failed to write ranking temp file: {}", e.getMessage());
            // Returning here keeps a partial temp file from replacing the existing ranking.json.
            return;
        }

        try {
            try {
                // ATOMIC_MOVE swaps the file in one step, so a crash cannot leave a half-written
                // ranking.json; filesystems without it fall back to a plain replace.
                Files.move(tmpPath, filePath,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmpPath, filePath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            LOGGER.error("[CArena] Failed to save rankings to {}: {}", filePath, e.getMessage());
        }
    }

    /** Returns an existing record or creates a new one for the given UUID. */
    public PlayerRecord getOrCreateRecord(UUID uuid) {
        // Unlike the recording methods, this does not save; a new record reaches disk only with
        // the next save.
        return records.computeIfAbsent(uuid, k -> new PlayerRecord());
    }

    /**
     * Records a casual (non-ranked) result: increments wins for winner
     * and losses for loser using addWin()/addLoss() (no ELO changes).
     */
    public void recordCasualResult(UUID winnerUuid, UUID loserUuid) {
        // Only the win and loss counters change; ELO and placement progress stay as they are,
        // though unseen players still get a record.
        PlayerRecord winner = records.computeIfAbsent(winnerUuid, k -> new PlayerRecord());
        PlayerRecord loser  = records.computeIfAbsent(loserUuid,  k -> new PlayerRecord());
        winner.addWin();
        loser.addLoss();
        save();
    }

    /**
     * Returns null for unknown players rather than creating a record.
     */
    public PlayerRecord getRecord(UUID uuid) {
        return records.get(uuid);
    }

    public Map<UUID, PlayerRecord> getAllRecords() {
        // The map is copied, so callers cannot change it and later additions do not show, but the
        // PlayerRecord values are the same live objects.
        return Collections.unmodifiableMap(new HashMap<>(records));
    }
}
