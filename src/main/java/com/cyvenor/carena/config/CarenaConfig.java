/*
 * Declares the mod's configuration schema with NeoForge's ModConfigSpec and publishes one shared
 * instance of it. The static initializer passes the private constructor to Builder.configure,
 * which runs it against a fresh builder and returns both the filled-in CarenaConfig and the
 * finished spec. CONFIG holds the typed value handles the rest of the mod reads, and CONFIG_SPEC
 * is the object the loader binds to a file. The constructor opens named sections (i18n, battle,
 * arena, bossraid, license, web, discord, tournament) with push and closes each with pop, so every
 * key lands under exactly one table. Handles read their values from the loaded file, so reads
 * belong after the spec has been loaded.
 */
package com.cyvenor.carena.config;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class CarenaConfig {

    /**
     * Built schema produced alongside CONFIG in the static block; the handles in CONFIG resolve
     * their values only through this spec once it is loaded.
     */
    public static final ModConfigSpec CONFIG_SPEC;
    /**
     * Single instance, created once in the static block; the constructor is private, so no other
     * instance can be built.
     */
    public static final CarenaConfig CONFIG;

    // Battle settings
    public final ModConfigSpec.BooleanValue enableBattleLogging;
    /**
     * Minutes, bounded 1 to 60 with a default of 10.
     */
    public final ModConfigSpec.IntValue battleTimeout;
    /**
     * Seconds, not minutes like battleTimeout: bounded 10 to 120, default 30.
     */
    public final ModConfigSpec.IntValue challengeTimeout;

    // Arena settings
    public final ModConfigSpec.IntValue defaultRadius;

    // i18n settings
    public final ModConfigSpec.ConfigValue<String> language;

    // Boss Raid settings
    public final ModConfigSpec.IntValue bossRaidSpawnRadius;
    /**
     * Off by default, so automatic spawning happens only when a server owner turns it on.
     */
    public final ModConfigSpec.BooleanValue bossRaidAutoEnabled;
    /**
     * Hours between automatic spawns, bounded 1 to 24, default 4.
     */
    public final ModConfigSpec.IntValue bossRaidIntervalHours;
    public final ModConfigSpec.IntValue bossRaidDurationMinutes;
    /**
     * The spec keeps this as a plain string and checks no format, so a malformed entry passes
     * loading unchanged.
     */
    public final ModConfigSpec.ConfigValue<String> bossRaidPool; // "mewtwo:100,charizard:80,tyranitar:90"
    /**
     * Bounded 100 to 100000, default 5000.
     */
    public final ModConfigSpec.IntValue bossRaidBaseXp;
    public final ModConfigSpec.BooleanValue raidDensEnabled;

    // License settings
    public final ModConfigSpec.ConfigValue<String> licenseKey;

    // Web sync settings
    public final ModConfigSpec.BooleanValue webEnabled;
    /**
     * Both web strings default to empty and are not validated as a URL or key format here.
     */
    public final ModConfigSpec.ConfigValue<String> webApiUrl;
    public final ModConfigSpec.ConfigValue<String> webApiKey;

    // Discord webhook settings
    public final ModConfigSpec.BooleanValue webhookEnabled;
    /**
     * Plain strings with empty defaults; the spec does not check that they hold a well-formed
     * webhook URL.
     */
    public final ModConfigSpec.ConfigValue<String> webhookUrl;
    public final ModConfigSpec.ConfigValue<String> statusWebhookUrl;
    public final ModConfigSpec.BooleanValue webhookDuelResult;
    public final ModConfigSpec.BooleanValue webhookPromotion;
    public final ModConfigSpec.BooleanValue webhookBossSpawn;
    public final ModConfigSpec.BooleanValue webhookBossDefeated;
    public final ModConfigSpec.BooleanValue webhookBossExpired;
    public final ModConfigSpec.BooleanValue webhookServerStart;
    public final ModConfigSpec.BooleanValue webhookServerStop;
    /**
     * These three default to false, while the other notify flags above default to true.
     */
    public final ModConfigSpec.BooleanValue webhookMatchFound;
    public final ModConfigSpec.BooleanValue webhookArenaChange;
    public final ModConfigSpec.BooleanValue webhookQueueActivity;

    // Discord bot settings
    public final ModConfigSpec.BooleanValue botEnabled;
    /**
     * Token and channel ID are stored as strings, so nothing here checks that the channel ID is
     * numeric.
     */
    public final ModConfigSpec.ConfigValue<String> botToken;
    public final ModConfigSpec.ConfigValue<String> botChannelId;

    // Cargo ID — assigned to players when they link their Discord account
    public final ModConfigSpec.ConfigValue<String> cargoIdLink;

    // Tournament bot settings
    public final ModConfigSpec.BooleanValue tournamentEnabled;
    /**
     * Hour of day from 0 to 23, default 10.
     */
    public final ModConfigSpec.IntValue tournamentPollHour;
    /**
     * List of channel IDs; each element must pass the validator in the constructor.
     */
    public final ModConfigSpec.ConfigValue<List<? extends String>> tournamentChannelIds;
    public final ModConfigSpec.ConfigValue<String> tournamentAdminChannelId;

    // Tournament enrollment settings
    public final ModConfigSpec.IntValue enrollmentInitialSlots;
    /**
     * Initial and maximum slots are each bounded 4 to 20 on their own; no check here relates one
     * to the other.
     */
    public final ModConfigSpec.IntValue enrollmentMaxSlots;
    /**
     * Bounded 2 to 4. With the defaults of 10 initial and 20 maximum, the described growth runs
     * 10, 12, 14, 16, 18, 20.
     */
    public final ModConfigSpec.IntValue enrollmentSlotIncrement;
    public final ModConfigSpec.IntValue bracketAnnounceHours;
    /**
     * Bounded 1 to 5, default 3.
     */
    public final ModConfigSpec.IntValue maxConcurrentBattles;

    static {
        // configure calls the constructor with the builder, then builds the spec from the keys
        // that call defined and returns both as a pair.
        Pair<CarenaConfig, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(CarenaConfig::new);
        CONFIG = pair.getLeft();
        CONFIG_SPEC = pair.getRight();
    }

    /**
     * Every final handle must be assigned here, and each push must be matched by a pop before
     * configure builds the spec, or later keys would nest inside the wrong table.
     */
    private CarenaConfig(ModConfigSpec.Builder builder) {
        // The language key accepts any string; the two options named in its comment are not
        // enforced by a validator.
        builder.push("i18n");
        this.language = builder
                .comment("Language for all player-facing messages. Options: pt_br, en_us")
                .define("language", "pt_br");
        builder.pop();

        // Battle section: one logging flag and two timeouts in different units.
        builder.push("battle");
        this.enableBattleLogging = builder.comment("Enable detailed battle event logging")
                .define("enable_battle_logging", true);
        this.battleTimeout = builder.comment("Battle timeout in minutes")
                .defineInRange("battle_timeout", 10, 1, 60);
        this.challengeTimeout = builder.comment("Challenge accept timeout in seconds")
                .defineInRange("challenge_timeout", 30, 10, 120);
        builder.pop();

        // The arena radius is bounded 5 to 100 blocks, default 20.
        builder.push("arena");
        this.defaultRadius = builder.comment("Default arena radius in blocks")
                .defineInRange("default_radius", 20, 5, 100);
        builder.pop();

        // Boss raid section; the defineInRange bounds below apply per key.
        builder.push("bossraid");
        this.bossRaidSpawnRadius = builder.comment("Maximum distance from world spawn where the boss can appear (in blocks)")
                .defineInRange("spawn_radius", 500, 50, 5000);
        this.bossRaidAutoEnabled = builder.comment("Enable automatic boss raid spawning at configured interval")
                .define("auto_enabled", false);
        this.bossRaidIntervalHours = builder.comment("Hours between automatic boss raid spawns")
                .defineInRange("auto_interval_hours", 4, 1, 24);
        this.bossRaidDurationMinutes = builder.comment("Minutes before an undefeated boss disappears")
                .defineInRange("duration_minutes", 120, 10, 480);
        this.bossRaidPool = builder.comment("Comma-separated list of pokemon:level for random boss pool (e.g. mewtwo:100,charizard:80,tyranitar:90)")
                .define("boss_pool", "mewtwo:100,charizard:80,tyranitar:90,dragonite:85,garchomp:90");
        this.bossRaidBaseXp = builder.comment("Base XP reward for boss raid participation. Each player's Pokemon receive XP = baseXP * (damage% / 100). E.g. 5000 base with 40% damage = 2000 XP per Pokemon")
                .defineInRange("base_xp_reward", 5000, 100, 100000);
        this.raidDensEnabled = builder.comment("Enable CobblemonRaidDens integration. When true, CArena spawns raids via RaidDens API instead of NPC entities. Requires cobblemonraiddens mod to be installed.")
                .define("raiddens_enabled", false);
        builder.pop();

        // The license key defaults to an empty string.
        builder.push("license");
        this.licenseKey = builder.comment("License key for CArena activation. Get your key at site.example/admin or contact the developer. Without a valid key, the mod will not function.")
                .define("license_key", "");
        builder.pop();

        // Web sync is off by default, and its URL and key start empty.
        builder.push("web");
        this.webEnabled = builder.comment("Enable web API sync for replay and leaderboard data")
                .define("web_enabled", false);
        this.webApiUrl = builder.comment("Web API base URL (e.g. https://arena.site.example)")
                .define("web_api_url", "");
        this.webApiKey = builder.comment("Secret API key for web API authentication (must match config.php on the website)")
                .define("web_api_key", "");
        builder.pop();

        // The discord table holds the webhook flags, the bot settings and the role ID together,
        // all under this single push.
        builder.push("discord");
        this.webhookEnabled = builder.comment("Enable Discord webhook notifications for duel results")
                .define("webhook_enabled", false);
        this.webhookUrl = builder.comment("Discord webhook URL (get from Discord channel settings > Integrations > Webhooks)")
                .define("webhook_url", "");
        this.statusWebhookUrl = builder.comment("Separate webhook URL for server status (online/offline). If empty, uses webhook_url instead.")
                .define("status_webhook_url", "");
        this.webhookDuelResult = builder.comment("Send duel results (winner, loser, ELO, arena, duration)")
                .define("notify_duel_result", true);
        this.webhookPromotion = builder.comment("Send division promotion announcements")
                .define("notify_promotion", true);
        this.webhookBossSpawn = builder.comment("Send boss raid spawn notifications")
                .define("notify_boss_spawn", true);
        this.webhookBossDefeated = builder.comment("Send boss raid defeated notifications with damage ranking")
                .define("notify_boss_defeated", true);
        this.webhookBossExpired = builder.comment("Send boss raid expired notifications")
                .define("notify_boss_expired", true);
        this.webhookServerStart = builder.comment("Send notification when the server starts and CArena loads")
                .define("notify_server_start", true);
        this.webhookServerStop = builder.comment("Send notification when the server stops")
                .define("notify_server_stop", true);
        this.webhookMatchFound = builder.comment("Send notification when a ranked match is found (two players paired)")
                .define("notify_match_found", false);
        this.webhookArenaChange = builder.comment("Send notification when arenas are created or deleted")
                .define("notify_arena_change", false);
        this.webhookQueueActivity = builder.comment("Send notification when players join/leave the queue")
                .define("notify_queue_activity", false);
        this.botEnabled = builder.comment("Enable embedded Discord bot for !rank commands (requires bot_token and bot_channel_id)")
                .define("bot_enabled", false);
        this.botToken = builder.comment("Discord bot token (from Discord Developer Portal > Application > Bot > Token)")
                .define("bot_token", "");
        this.botChannelId = builder.comment("Discord channel ID where the bot responds (right-click channel > Copy Channel ID)")
                .define("bot_channel_id", "");
        this.cargoIdLink = builder.comment("Discord role ID to assign when a player links their account. Leave empty to disable. Bot must have MANAGE_ROLES permission and its role must be above this role in the hierarchy.")
                .define("cargo_id_link", "");
        // Closes the discord table before the tournament table opens, so the tournament keys are
        // not nested under discord.
        builder.pop();
        builder.push("tournament");
        this.tournamentEnabled = builder.comment(
                "Enable automated weekly tournament polls every Saturday")
                .define("tournament_enabled", false);
        this.tournamentPollHour = builder.comment(
                "Hour (server time, 0-23) when Saturday polls are posted")
                .defineInRange("poll_hour", 10, 0, 23);
        // defineListAllowEmpty accepts an empty list, which is also the default from
        // ArrayList::new; the predicate accepts only String elements that are not blank.
        this.tournamentChannelIds = builder.comment(
                "Discord channel IDs for tournament polls and announcements")
                .defineListAllowEmpty("tournament_channel_ids",
                        ArrayList::new,
                        obj -> obj instanceof String s && !s.isBlank());
        this.tournamentAdminChannelId = builder.comment(
                "Discord channel ID where admin receives results for approval")
                .define("admin_channel_id", "");
        // Each enrollment bound is checked independently, key by key.
        this.enrollmentInitialSlots = builder.comment(
                "Initial number of player slots when enrollment opens. Expands by enrollment_slot_increment when filled.")
                .defineInRange("enrollment_initial_slots", 10, 4, 20);
        this.enrollmentMaxSlots = builder.comment(
                "Maximum number of player slots enrollment can expand to.")
                .defineInRange("enrollment_max_slots", 20, 4, 20);
        this.enrollmentSlotIncrement = builder.comment(
                "How many slots to add each time enrollment fills up (until max_slots is reached).")
                .defineInRange("enrollment_slot_increment", 2, 2, 4);
        this.bracketAnnounceHours = builder.comment(
                "Hours before tournament to announce bracket (default 24)")
                .defineInRange("bracket_announce_hours", 24, 1, 72);
        this.maxConcurrentBattles = builder.comment(
                "Maximum number of simultaneous tournament battles (1-5, default 3)")
                .defineInRange("max_concurrent_battles", 3, 1, 5);
        // The final pop balances the tournament push, leaving the builder at its root when
        // configure builds the spec.
        builder.pop();
    }
}
