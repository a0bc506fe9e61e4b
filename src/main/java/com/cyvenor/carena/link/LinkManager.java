package com.cyvenor.carena.link;

import com.cyvenor.carena.shadow.jda.api.JDA;
import com.cyvenor.carena.shadow.jda.api.entities.Guild;
import com.cyvenor.carena.shadow.jda.api.entities.Role;
import com.cyvenor.carena.shadow.jda.api.entities.UserSnowflake;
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
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the relationship between Minecraft UUIDs and Discord user IDs.
 *
 * <p>Persists the link map in {@code links.json} under the world's {@code carena/}
 * directory. Inverse lookups are O(n) on a HashMap.
 *
 * <p>Pending 6-digit codes live only in memory — they expire after 5 minutes
 * and do not survive restarts.
 */
public class LinkManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("CArena");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type LINK_MAP_TYPE = new TypeToken<Map<String, String>>() {}.getType();
    private static final Random RANDOM = new SecureRandom();

    private static final long CODE_TTL_MS = 300_000L; // 5 minutes

    /**
     * Keyed by UUID.toString(). tryLink keeps each Discord ID in at most one entry.
     */
    private final Map<String, String> links = new HashMap<>(); // uuid -> discordId
    /**
     * Code to pending link. Each code names one player, and generateCode keeps at most one live
     * code per player.
     */
    private final ConcurrentHashMap<String, PendingLink> pendingCodes = new ConcurrentHashMap<>();
    private Path filePath;

    private record PendingLink(UUID uuid, long expiresAt) {
        boolean isExpired() {
            // Strict comparison: a code used at exactly expiresAt is still valid.
            return System.currentTimeMillis() > expiresAt;
        }
    }

    /**
     * Loads persisted links from {@code carena/links.json} inside the world folder.
     * Creates the {@code carena/} directory if it does not exist yet.
     */
    public void init(MinecraftServer server) {
        // Save links inside carena/
        Path carenaDir = server.getWorldPath(LevelResource.ROOT).resolve("carena");
        try {
            // A failure is only logged. filePath is still set, so later saves fail and log too.
            Files.createDirectories(carenaDir);
        } catch (IOException e) {
            LOGGER.error("[CArena] Failed to create carena directory: {}", e.getMessage());
        }
        this.filePath = carenaDir.resolve("links.json");
        // Cleared before load so re-initializing for another world drops the old links.
        links.clear();
        load();
        LOGGER.info("[CArena] Loaded {} account links", links.size());
    }

    /**
     * Test entrypoint that initializes the manager with an arbitrary
     * directory instead of a real {@link MinecraftServer}.
     *
     * @param tempDir directory that will hold {@code links.json}
     */
    public void initForTest(Path tempDir) {
        this.filePath = tempDir.resolve("links.json");
        this.links.clear();
        // No config / no Discord → cargoIdLink empty
        this.cargoIdLinkSupplier = () -> "";
    }

    // ── Link operations ──

    /**
     * Generates a random 6-digit code bound to the given player UUID.
     * If the player already has a non-expired code, returns the existing one.
     *
     * @param playerUuid Minecraft player UUID
     * @return 6-digit numeric code
     */
    public String generateCode(UUID playerUuid) {
        // Purging first means the loop below only sees live codes. A player whose code expired
        // gets a fresh one.
        cleanExpired();

        // If player already has a pending code, return it (avoid duplicates)
        for (var entry : pendingCodes.entrySet()) {
            if (entry.getValue().uuid.equals(playerUuid) && !entry.getValue().isExpired()) {
                return entry.getKey();
            }
        }

        String code;
        do {
            // Values 0..999999 are zero-padded to six digits, e.g. 42 becomes "000042". The loop
            // retries only while the code collides with a live one.
            code = String.format("%06d", RANDOM.nextInt(1_000_000));
        } while (pendingCodes.containsKey(code));

        // With generation at time T, the code is accepted until T + 300 000 ms.
        pendingCodes.put(code, new PendingLink(playerUuid, System.currentTimeMillis() + CODE_TTL_MS));
        return code;
    }

    /**
     * Attempts to consume a pending code and create the link.
     *
     * @param code          6-digit code provided by the Discord user
     * @param discordUserId Discord user snowflake
     * @param jda           JDA instance used to assign the Discord role (may be null)
     * @return the linked Minecraft UUID on success, or {@code null} if the code is
     *         invalid, expired, or the role assignment failed
     */
    public UUID tryLink(String code, String discordUserId, JDA jda) {
        cleanExpired();
        // Removed before any check, so a code is single-use. A role failure below still consumes
        // it, and the player must run link again.
        PendingLink pending = pendingCodes.remove(code);

        // Covers a code that expired between the purge and its removal.
        if (pending == null || pending.isExpired()) {
            return null;
        }

        // Assign Discord role, if configured
        String roleId = getCargoIdLink();
        // A missing or empty role ID skips Discord entirely and links without assigning a role.
        if (jda != null && roleId != null && !roleId.isEmpty()) {
            try {
                List<Guild> guilds = jda.getGuilds();
                if (guilds.isEmpty()) {
                    LOGGER.error("[CArena] Link blocked: bot is not in any guild");
                    return null;
                }
                // Only the first guild the bot is in is used.
                Guild guild = guilds.get(0);
                Role role = guild.getRoleById(roleId);
                if (role == null) {
                    LOGGER.error("[CArena] Link blocked: cargo_id_link role '{}' not found in guild", roleId);
                    return null;
                }
                // complete() blocks until Discord answers, so a failed assignment can still stop
                // the link from being stored.
                guild.addRoleToMember(UserSnowflake.fromId(discordUserId), role).complete();
            } catch (Exception e) {
                LOGGER.error("[CArena] Link blocked: role assignment failed for Discord {}: {}", discordUserId, e.getMessage());
                return null;
            }
        }

        // Remove any previous Minecraft link for the same Discord ID
        links.values().removeIf(id -> id.equals(discordUserId));
        // Remove any previous Discord link for the same Minecraft UUID
        links.remove(pending.uuid.toString());

        links.put(pending.uuid.toString(), discordUserId);
        // A failed save is only logged; the link still holds in memory until restart.
        save();

        LOGGER.info("[CArena] Account linked: MC {} <-> Discord {}", pending.uuid, discordUserId);
        return pending.uuid;
    }

    /**
     * Removes a link AND revokes the Discord role if {@code cargo_id_link} is configured.
     *
     * @param minecraftUuid Minecraft player UUID
     * @param jda           JDA instance (may be null)
     * @return true if something was unlinked
     */
    public boolean unlinkWithRole(UUID minecraftUuid, JDA jda) {
        // The link is removed and saved before revoking the role, so the unlink stands even if
        // Discord fails.
        String discordUserId = links.remove(minecraftUuid.toString());
        if (discordUserId == null) return false;

        save();
        LOGGER.info("[CArena] Account unlinked: MC {}", minecraftUuid);

        String roleId = getCargoIdLink();
        if (jda != null && roleId != null && !roleId.isEmpty()) {
            try {
                List<Guild> guilds = jda.getGuilds();
                if (!guilds.isEmpty()) {
                    Guild guild = guilds.get(0);
                    Role role = guild.getRoleById(roleId);
                    if (role != null) {
                        // Asynchronous; the outcome is only logged and does not change the return
                        // value.
                        guild.removeRoleFromMember(UserSnowflake.fromId(discordUserId), role)
                                .queue(
                                        success -> LOGGER.info("[CArena] Role removed for Discord {}", discordUserId),
                                        error -> LOGGER.warn("[CArena] Role removal failed for Discord {}: {}", discordUserId, error.getMessage())
                                );
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("[CArena] Could not remove role on unlink: {}", e.getMessage());
            }
        }

        return true;
    }

    /**
     * Supplier lazily evaluated by {@link #getCargoIdLink()}. Defaults to
     * reading {@code com.cyvenor.carena.config.CarenaConfig} via reflection;
     * {@link #initForTest(Path)} replaces it with an empty value.
     */
    private Supplier<String> cargoIdLinkSupplier = this::loadCargoIdLinkFromConfig;

    private String getCargoIdLink() {
        // Evaluated on every call, so a changed config value applies to the next link or unlink.
        return cargoIdLinkSupplier.get();
    }

    private String loadCargoIdLinkFromConfig() {
        try {
            // Any failure here, such as a missing class or field, a null value or a non-String,
            // yields "", which turns off role handling.
            Class<?> configClass = Class.forName("com.cyvenor.carena.config.CarenaConfig");
            Object config = configClass.getDeclaredField("CONFIG").get(null);
            Object cargoIdLink = config.getClass().getDeclaredField("cargoIdLink").get(config);
            return (String) cargoIdLink.getClass().getMethod("get").invoke(cargoIdLink);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the Discord user ID for a given Minecraft UUID.
     *
     * @param minecraftUuid Minecraft player UUID
     * @return Discord snowflake, or {@code null} if not linked
     */
    public String getDiscordId(UUID minecraftUuid) {
        return links.get(minecraftUuid.toString());
    }

    /**
     * Returns the Minecraft UUID for a given Discord user ID (inverse lookup).
     *
     * @param discordUserId Discord user snowflake
     * @return Minecraft UUID, or {@code null} if not linked
     */
    public UUID getMinecraftUuid(String discordUserId) {
        // Linear scan returning the first match. Discord IDs are kept unique by tryLink, so at
        // most one entry matches.
        for (var entry : links.entrySet()) {
            if (entry.getValue().equals(discordUserId)) {
                return UUID.fromString(entry.getKey());
            }
        }
        return null;
    }

    /**
     * Removes the link for the given Minecraft UUID.
     *
     * @param minecraftUuid player UUID to unlink
     * @return true if a link existed and was removed
     */
    public boolean unlink(UUID minecraftUuid) {
        // Unlike unlinkWithRole, this leaves any Discord role in place.
        String removed = links.remove(minecraftUuid.toString());
        if (removed != null) {
            save();
            LOGGER.info("[CArena] Account unlinked: MC {}", minecraftUuid);
            return true;
        }
        return false;
    }

    /**
     * Checks whether the given Minecraft UUID is currently linked to a Discord account.
     *
     * @param minecraftUuid player UUID
     * @return true if linked
     */
    public boolean isLinked(UUID minecraftUuid) {
        return links.containsKey(minecraftUuid.toString());
    }

    /**
     * @return number of linked accounts
     */
    public int getLinkCount() {
        return links.size();
    }

    // ── Internal helpers ──

    private void cleanExpired() {
        // Only pending codes expire; stored links never do.
        pendingCodes.entrySet().removeIf(e -> e.getValue().isExpired());
    }

    private void load() {
        // No file means no links. The first save creates it.
        if (!Files.exists(filePath)) {
            return;
        }
        try (BufferedReader reader = Files.newBufferedReader(filePath)) {
            Map<String, String> loaded = GSON.fromJson(reader, LINK_MAP_TYPE);
            // Gson yields null for an empty file. Entries are added to whatever links already
            // holds.
            if (loaded != null) {
                links.putAll(loaded);
            }
        } catch (Exception e) {
            // A parse error adds nothing, so after init the map stays empty.
            LOGGER.error("[CArena] Failed to load links.json: {}", e.getMessage());
        }
    }

    private void save() {
        // Before init or initForTest there is no path, and changes stay in memory only.
        if (filePath == null) return;
        // Writes to links.json.tmp and then moves it over links.json. An interrupted write leaves
        // the old file intact.
        Path tmp = filePath.resolveSibling(filePath.getFileName() + ".tmp");
        try (BufferedWriter writer = Files.newBufferedWriter(tmp)) {
            GSON.toJson(links, writer);
        } catch (IOException e) {
            LOGGER.error("[CArena] Failed to write links.json: {}", e.getMessage());
            // Skips the move so a partially written tmp never replaces links.json.
            return;
        }
        try {
            Files.move(tmp, filePath,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            try {
                // Used when the filesystem cannot move atomically; the replace is then not atomic.
                Files.move(tmp, filePath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                LOGGER.error("[CArena] Failed to move links.json: {}", ex.getMessage());
            }
        } catch (IOException e) {
            LOGGER.error("[CArena] Failed to move links.json: {}", e.getMessage());
        }
    }
}
