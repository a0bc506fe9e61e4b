package com.cyvenor.carena.tournament;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-backed store for tournament prize items.
 *
 * <ul>
 *   <li><b>prizes.json</b> — list of SNBT item strings.</li>
 *   <li><b>pending-prizes.json</b> — champion UUID → list of SNBT strings,
 *       retained until the champion logs in and receives their items.</li>
 * </ul>
 *
 * <p>Items are stored as SNBT strings. At delivery time,
 * {@code ItemStack.parseOptional()} reconstructs each stack server-side.</p>
 *
 * <p>Both files use write-then-rename for crash safety.</p>
 */
public class PrizeStore {

    private static final Logger LOGGER = LoggerFactory.getLogger("CArena");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path prizesFile;
    private final Path pendingFile;

    public PrizeStore(Path dataDir) {
        this.prizesFile  = dataDir.resolve("prizes.json");
        this.pendingFile = dataDir.resolve("pending-prizes.json");
    }

    // ── Public API ────────────────────────────────────────────────────────

    /**
     * Saves the configured prize items to {@code prizes.json}.
     *
     * @param snbtItems list of SNBT item strings
     */
    public synchronized void setPrizes(List<String> snbtItems) {
        // Replaces the whole file; a write failure is only logged, so callers are not told.
        atomicWrite(prizesFile, snbtItems);
        LOGGER.info("[CArena] PrizeStore: {} prize item(s) saved to {}",
            snbtItems.size(), prizesFile);
    }

    /**
     * Loads prize item SNBT strings from {@code prizes.json}.
     *
     * @return a (possibly empty) list of SNBT strings
     */
    public List<String> loadPrizes() {
        // Not synchronized: reads whatever file atomicWrite last moved into place.
        if (!Files.exists(prizesFile)) return new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(prizesFile)) {
            Type listType = new TypeToken<List<String>>() {}.getType();
            List<String> result = GSON.fromJson(reader, listType);
            // Gson returns null for an empty file. Malformed JSON throws JsonSyntaxException,
            // which is not an IOException and is not caught here.
            return result != null ? result : new ArrayList<>();
        } catch (IOException e) {
            LOGGER.warn("[CArena] PrizeStore: failed to load prizes.json: {}", e.getMessage());
            return new ArrayList<>();
        }
    }

    /** @return {@code true} if at least one prize item is registered. */
    public boolean hasPrizes() {
        return !loadPrizes().isEmpty();
    }

    /**
     * Queues a prize delivery for an offline champion.
     *
     * @param uuidStr   champion UUID string
     * @param snbtItems item SNBT strings to deliver on next login
     */
    public synchronized void addPendingDelivery(String uuidStr, List<String> snbtItems) {
        // Read, change and write stay under the lock so concurrent calls keep each other's
        // entries.
        Map<String, List<String>> pending = loadPendingMap();
        // A second delivery for the same UUID replaces the queued list instead of extending it.
        pending.put(uuidStr, snbtItems);
        atomicWrite(pendingFile, pending);
        LOGGER.info("[CArena] PrizeStore: queued {} prize(s) for offline champion {}",
            snbtItems.size(), uuidStr);
    }

    /**
     * Retrieves and removes the pending delivery for the given UUID.
     *
     * @param uuidStr champion UUID string
     * @return the SNBT item strings queued for this player, or {@code null} if none or if the
     *         removal could not be saved
     */
    public synchronized List<String> takePendingDelivery(String uuidStr) {
        Map<String, List<String>> pending = loadPendingMap();
        // The removal is written back before returning; a failed write leaves the entry on disk,
        // so nothing is handed out now and it is delivered on a later login instead of again.
        List<String> items = pending.remove(uuidStr);
        if (items != null) {
            if (!atomicWrite(pendingFile, pending)) return null;
            LOGGER.info("[CArena] PrizeStore: retrieved and removed pending delivery for {}", uuidStr);
        }
        return items;
    }

    /**
     * Delivers all registered prizes to the online champion, or queues them
     * for offline delivery on next login.
     *
     * @param championUuid UUID of the tournament champion
     * @param server       running {@link MinecraftServer}
     */
    public void deliverPrizes(UUID championUuid, MinecraftServer server) {
        List<String> prizes = loadPrizes();
        if (prizes.isEmpty()) {
            LOGGER.info("[CArena] PrizeStore: no prizes configured, skipping delivery for {}", championUuid);
            return;
        }

        // null when the champion is not online.
        ServerPlayer player = server.getPlayerList().getPlayer(championUuid);
        if (player != null) {
            // Inventory changes run as a task on the server thread.
            server.execute(() -> giveItems(player, prizes, server));
        } else {
            addPendingDelivery(championUuid.toString(), prizes);
        }
    }

    /**
     * Called on every player login. Delivers any pending prize items and
     * notifies the player via a chat message.
     *
     * @param player the player who just joined
     * @param server running {@link MinecraftServer}
     */
    public void onPlayerLogin(ServerPlayer player, MinecraftServer server) {
        String uuidStr = player.getUUID().toString();
        // The entry leaves the file now, before the items are handed over on the server thread.
        List<String> pending = takePendingDelivery(uuidStr);
        // An empty queued list is dropped without any message.
        if (pending == null || pending.isEmpty()) return;

        LOGGER.info("[CArena] PrizeStore: delivering {} pending prize(s) to {}",
            pending.size(), player.getName().getString());
        server.execute(() -> {
            player.sendSystemMessage(Component.translatable("carena.prize.pending_login"));
            giveItems(player, pending, server);
        });
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    /**
     * Parses {@code snbtList} SNBT strings into {@link ItemStack}s and adds
     * them to the player's inventory.  Items that do not fit are dropped at
     * the player's feet.  Sends a chat notification when done.
     *
     * @param player   recipient
     * @param snbtList SNBT item strings
     * @param server   running server (for {@link ItemStack#parseOptional} via registry access)
     */
    public void giveItems(ServerPlayer player, List<String> snbtList, MinecraftServer server) {
        boolean anyDropped = false;
        for (String snbt : snbtList) {
            try {
                // Each item has its own try, so one bad string is logged and the rest still
                // arrive.
                CompoundTag tag = TagParser.parseTag(snbt);
                ItemStack stack = ItemStack.parseOptional(server.registryAccess(), tag);
                // parseOptional yields an empty stack for data it cannot read instead of throwing.
                if (stack.isEmpty()) {
                    LOGGER.warn("[CArena] PrizeStore: failed to parse item SNBT: {}", snbt);
                    continue;
                }
                // add can insert part of the stack and shrink it; only the remainder is dropped.
                boolean added = player.getInventory().add(stack);
                if (!added) {
                    player.drop(stack, false);
                    anyDropped = true;
                }
            } catch (Exception e) {
                LOGGER.warn("[CArena] PrizeStore: error giving item {}: {}", snbt, e.getMessage());
            }
        }
        // Sent once after the loop, even if some or all items failed.
        player.sendSystemMessage(Component.translatable("carena.prize.delivered"));
        if (anyDropped) {
            player.sendSystemMessage(Component.translatable("carena.prize.delivered_dropped"));
        }
    }

    // ── File I/O helpers ──────────────────────────────────────────────────

    private Map<String, List<String>> loadPendingMap() {
        if (!Files.exists(pendingFile)) return new HashMap<>();
        try (BufferedReader reader = Files.newBufferedReader(pendingFile)) {
            Type mapType = new TypeToken<Map<String, List<String>>>() {}.getType();
            Map<String, List<String>> result = GSON.fromJson(reader, mapType);
            return result != null ? result : new HashMap<>();
        } catch (IOException e) {
            LOGGER.warn("[CArena] PrizeStore: failed to load pending-prizes.json: {}", e.getMessage());
            return new HashMap<>();
        }
    }

    private boolean atomicWrite(Path filePath, Object data) {
        // The temp file sits beside the target so the rename stays on one file system, which
        // ATOMIC_MOVE needs.
        Path tmp = filePath.resolveSibling(filePath.getFileName() + ".tmp");
        try {
            Files.createDirectories(filePath.getParent());
            // Closing the writer flushes the full JSON before the move.
            try (BufferedWriter writer = Files.newBufferedWriter(tmp)) {
                GSON.toJson(data, writer);
            }
            try {
                // Readers see the old or the new file, never a partial one.
                Files.move(tmp, filePath,
                    StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Fallback without atomic rename; this replace has no atomicity guarantee.
                Files.move(tmp, filePath, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            // The temp file may remain after a failure.
            LOGGER.error("[CArena] PrizeStore: failed to write {}: {}", filePath, e.getMessage());
            return false;
        }
    }
}
