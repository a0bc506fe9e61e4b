/*
 * Runs timed boss raids in one of two modes, chosen when the integration is set. In the first, a
 * challengeable Cobblemon NPC near world spawn holds one HP pool that is worn down by one-on-one
 * battles fought in turn. In the second, a den is spawned through a RaidDensIntegration and only
 * reported damage is tracked. After init, tick must be called every server tick: it counts toward
 * the next random spawn from the configured pool and expires a raid once its duration passes.
 * Players queue through joinRaid or adminJoinRaid, and startBossFight rebuilds the boss at its
 * remaining HP fraction. onBossFightEnd records the fight's damage and either hands the NPC to the
 * next challenger or calls endRaid, which ranks contributors, grants XP by damage share and resets
 * the per-raid state.
 */
package com.cyvenor.carena.bossraid;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.NPCClasses;
import com.cobblemon.mod.common.api.npc.configuration.NPCBattleConfiguration;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.experience.SidemodExperienceSource;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleBuilder;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.AddExperienceResult;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cyvenor.carena.bossraid.raiddens.ActiveRaidDensIntegration;
import com.cyvenor.carena.bossraid.raiddens.RaidDensIntegration;
import com.cyvenor.carena.config.CarenaConfig;
import com.cyvenor.carena.discord.DiscordWebhookClient;
import com.cyvenor.carena.i18n.CarenaLang;
import com.google.gson.Gson;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Auto-spawning Boss Raid System with interval.
 *
 * Admin mode: boss spawns as a real Cobblemon NPC near spawn point.
 * Players walk up and click "Challenge to Battle" to fight.
 * XP rewards are proportional to damage dealt.
 *
 * RaidDens mode: uses a pluggable raid den integration.
 * A raid den with the boss appears in the world. Players discover it naturally.
 * The 3rd-party mod handles all combat — we only track spawn, duration, and XP.
 */
public class BossRaidManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("CArena");
    /**
     * One generator is shared by the pool pick and the spawn offsets in findSafeSpawn.
     */
    private static final Random RANDOM = new Random();

    /**
     * Stays null until init, and tick does nothing before then.
     */
    private MinecraftServer server;
    private DiscordWebhookClient webhookClient;

    /**
     * Gates nearly every public entry point. It is set by startRaid or a successful den spawn, and
     * cleared only by endRaid.
     */
    private boolean active = false;
    private String bossSpeciesName;
    private int bossLevel;
    /**
     * Shared raid HP taken from the first boss Pokémon built in startRaid. In RaidDens mode it is
     * 0, which also keeps the spawn message and the damage shares on their alternate paths.
     */
    private int bossMaxHp;
    /**
     * Remaining shared HP, lowered only by onBossFightEnd and clamped at 0.
     */
    private int bossCurrentHp;
    private BlockPos bossLocation;
    /**
     * Server tick count when the raid began; tick compares against it to expire the raid.
     */
    private long raidStartTick;

    private NPCEntity bossNpc;
    /**
     * Summed damage per player across all of their fights. Insertion order keeps the first
     * contributor ahead when endRaid's stable sort meets equal damage.
     */
    private final Map<UUID, Integer> damageContributions = new LinkedHashMap<>();
    /**
     * The player whose battle is in progress, or null when nobody is fighting. A null value lets a
     * join start a fight at once.
     */
    private UUID currentChallenger;
    /**
     * Players waiting their turn, in order. A UUID never appears here and in currentChallenger at
     * the same time.
     */
    private final List<UUID> challengerQueue = new ArrayList<>();
    /**
     * Shared HP at the start of the current fight; onBossFightEnd takes off the HP already lost
     * before it.
     */
    private int hpBeforeFight;

    // RaidDens integration
    private RaidDensIntegration raidDensIntegration;
    /**
     * Fixed at setRaidDensIntegration time from isActive, so later changes in the integration are
     * not picked up.
     */
    private boolean raidDensMode = false;

    // Auto-spawn
    private long ticksSinceLastRaid = 0;
    /**
     * Auto-spawn settings are read once in loadConfig, so config edits take effect only after
     * another init.
     */
    private boolean autoSpawnEnabled = false;
    /**
     * Ticks between auto-spawns at 20 ticks per second. For example, 2 hours gives 2 × 60 × 60 ×
     * 20 = 144000.
     */
    private long autoIntervalTicks = 0;
    /**
     * Candidate bosses for auto-spawn. An empty pool disables auto-spawn even when it is enabled
     * in config.
     */
    private final List<BossEntry> bossPool = new ArrayList<>();

    /**
     * Outcome of startRaid. SPAWN_FAILED also covers calls made while in RaidDens mode.
     */
    public enum StartResult {
        SUCCESS, ALREADY_ACTIVE, INVALID_POKEMON, SPAWN_FAILED
    }

    /**
     * Outcome of a join. ALREADY_IN_QUEUE is also returned for the player who is currently
     * fighting.
     */
    public enum JoinResult {
        JOINED, NO_RAID, ALREADY_IN_QUEUE
    }

    public void init(MinecraftServer server) {
        this.server = server;
        loadConfig();
    }

    public void setWebhookClient(DiscordWebhookClient client) {
        this.webhookClient = client;
    }

    public void setRaidDensIntegration(RaidDensIntegration integration) {
        this.raidDensIntegration = integration;
        // Both a non-null integration and isActive are needed to switch modes; otherwise the NPC
        // mode stays in use.
        this.raidDensMode = integration != null && integration.isActive();
    }

    private void loadConfig() {
        autoSpawnEnabled = CarenaConfig.CONFIG.bossRaidAutoEnabled.get();
        int intervalHours = CarenaConfig.CONFIG.bossRaidIntervalHours.get();
        // The long literals keep the multiplication in long arithmetic, so large hour counts do
        // not overflow int.
        autoIntervalTicks = intervalHours * 60L * 60L * 20L;

        bossPool.clear();
        String poolStr = CarenaConfig.CONFIG.bossRaidPool.get();
        if (poolStr != null && !poolStr.isEmpty()) {
            // The pool is a comma-separated list of species:level pairs. For example,
            // "charizard:50, mewtwo:70" yields two entries.
            for (String entry : poolStr.split(",")) {
                String[] parts = entry.trim().split(":");
                // Entries without exactly one colon are dropped without a log line; only a
                // non-numeric level is reported.
                if (parts.length == 2) {
                    try {
                        bossPool.add(new BossEntry(parts[0].trim(), Integer.parseInt(parts[1].trim())));
                    } catch (NumberFormatException ignored) {
                        LOGGER.warn("[CArena] Invalid boss pool entry: {}", entry);
                    }
                }
            }
        }

        LOGGER.info("[CArena] Boss pool loaded: {} entries, auto={}, interval={}h",
                bossPool.size(), autoSpawnEnabled, intervalHours);
    }

    public void tick() {
        if (server == null) return;

        // The counter only advances while no raid runs, so the interval is measured from the end
        // of the previous raid or from the previous spawn attempt.
        if (autoSpawnEnabled && !active && !bossPool.isEmpty()) {
            if (raidDensMode) {
                // RaidDens mode: check interval-based spawn
                ticksSinceLastRaid++;
                // The counter resets even when the spawn fails, so a failed attempt waits a full
                // interval before retrying. An interval of 0 spawns on the first eligible tick.
                if (ticksSinceLastRaid >= autoIntervalTicks) {
                    spawnRandomBossRaidDens();
                    ticksSinceLastRaid = 0;
                }
            } else {
                // Admin mode: check interval-based spawn
                ticksSinceLastRaid++;
                if (ticksSinceLastRaid >= autoIntervalTicks) {
                    spawnRandomBoss();
                    ticksSinceLastRaid = 0;
                }
            }
        }

        if (active) {
            // The duration is converted to ticks. For example, 30 minutes is 30 × 60 × 20 = 36000
            // ticks.
            long durationTicks = (long) CarenaConfig.CONFIG.bossRaidDurationMinutes.get() * 60 * 20;
            long elapsed = server.getTickCount() - raidStartTick;
            if (elapsed >= durationTicks) {
                Component msg = CarenaLang.msg("carena.bossraid.expired", bossSpeciesName)
                        .withStyle(ChatFormatting.RED);
                server.getPlayerList().broadcastSystemMessage(msg, false);

                if (CarenaConfig.CONFIG.webhookBossExpired.get()) {
                    sendWebhook("Boss Raid Expirou",
                            bossSpeciesName + " Lv." + bossLevel + " desapareceu sem ser derrotado! " +
                            "HP restante: " + bossCurrentHp + "/" + bossMaxHp,
                            0x95A5A6);
                }

                // endRaid(false) also broadcasts the cancelled message, so players see it after
                // the expiry notice.
                endRaid(false);
            }
        }
    }

    /** Admin-mode auto-spawn: random boss from pool as Cobblemon NPC */
    private void spawnRandomBoss() {
        BossEntry entry = bossPool.get(RANDOM.nextInt(bossPool.size()));
        StartResult result = startRaid(entry.species, entry.level);
        if (result != StartResult.SUCCESS) {
            LOGGER.warn("[CArena] Auto-spawn failed for {}: {}", entry.species, result);
        }
    }

    /** RaidDens auto-spawn: real raid den + boss in world */
    private void spawnRandomBossRaidDens() {
        BossEntry entry = bossPool.get(RANDOM.nextInt(bossPool.size()));
        // The entry is drawn before this check, so a missing integration still consumes a random
        // number but changes no state.
        if (raidDensIntegration == null) return;

        boolean spawned = raidDensIntegration.spawnDen(entry.species, entry.level);
        if (spawned) {
            this.bossSpeciesName = entry.species;
            this.bossLevel = entry.level;
            // A max HP of 0 marks RaidDens mode, and computeDamageShare then falls back to share
            // of total damage.
            this.bossMaxHp = 0; // Unknown until combat
            this.bossCurrentHp = 0;
            this.active = true;
            // State is touched only after spawnDen reports success, so a failed den leaves the
            // manager inactive and auto-spawn retries after the next interval.
            this.raidStartTick = server.getTickCount();
            this.damageContributions.clear();
            this.challengerQueue.clear();
            this.currentChallenger = null;

            // Get the den position from integration
            if (raidDensIntegration instanceof ActiveRaidDensIntegration ardi) {
                // Only ActiveRaidDensIntegration exposes a position. With any other integration
                // bossLocation stays null, which endRaid leaves it as, so the announcements below
                // are skipped.
                this.bossLocation = ardi.getTrackedDenPos();
            }

            if (bossLocation != null) {
                Component msg = CarenaLang.msg("carena.bossraid.spawned",
                        bossSpeciesName, bossLevel, 0,
                        bossLocation.getX(), bossLocation.getY(), bossLocation.getZ())
                        .withStyle(ChatFormatting.GOLD);
                server.getPlayerList().broadcastSystemMessage(msg, false);

                if (CarenaConfig.CONFIG.webhookBossSpawn.get()) {
                    int durationMin = CarenaConfig.CONFIG.bossRaidDurationMinutes.get();
                    sendWebhook("Boss Raid!",
                            bossSpeciesName + " Lv." + bossLevel + " apareceu!\n" +
                            "Local: [" + bossLocation.getX() + ", " + bossLocation.getY() + ", " + bossLocation.getZ() + "]\n" +
                            "Desaparece em " + durationMin + " minutos!",
                            0xFFD700);
                }
            }

            LOGGER.info("[CArena] RaidDens boss spawned: {} Lv.{}", bossSpeciesName, bossLevel);
        } else {
            LOGGER.warn("[CArena] RaidDens spawn failed for {} Lv.{}", entry.species, entry.level);
        }
    }

    /** Admin-mode: spawn a boss as Cobblemon NPC */
    public StartResult startRaid(String speciesName, int level) {
        // The checks run in order: mode, then an active raid, then species lookup, then the
        // overworld. The first failure is the result returned.
        if (raidDensMode) return StartResult.SPAWN_FAILED; // Use RaidDens instead
        if (active) return StartResult.ALREADY_ACTIVE;

        // The species lookup is case-insensitive because the name is lowercased. The canonical
        // name from the species entry is what gets stored and shown.
        Species speciesEntry = PokemonSpecies.INSTANCE.getByName(speciesName.toLowerCase());
        if (speciesEntry == null) return StartResult.INVALID_POKEMON;

        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) return StartResult.SPAWN_FAILED;

        int spawnRadius = CarenaConfig.CONFIG.bossRaidSpawnRadius.get();
        BlockPos worldSpawn = overworld.getSharedSpawnPos();
        // The position is a random surface column within the radius of world spawn; see
        // findSafeSpawn.
        BlockPos spawnPos = findSafeSpawn(overworld, worldSpawn, spawnRadius);

        // The boss Pokémon built here sets bossMaxHp. Later fights build fresh copies and scale
        // their health to the remaining fraction.
        Pokemon bossPokemon = createBossPokemon(speciesName, level);
        NPCEntity npc = createBossNpc(overworld, spawnPos, speciesEntry.getName(), level, bossPokemon);
        // The NPC is added to the world before the raid state is set, so a failure after this
        // point would leave an entity behind with active still false.
        overworld.addFreshEntity(npc);
        this.bossNpc = npc;

        this.bossSpeciesName = speciesEntry.getName();
        this.bossLevel = level;
        this.bossMaxHp = bossPokemon.getHp();
        this.bossCurrentHp = bossMaxHp;
        this.bossLocation = spawnPos;
        this.active = true;
        this.raidStartTick = server.getTickCount();
        this.damageContributions.clear();
        this.challengerQueue.clear();
        this.currentChallenger = null;

        Component msg = CarenaLang.msg("carena.bossraid.spawned",
                bossSpeciesName, bossLevel, bossMaxHp,
                spawnPos.getX(), spawnPos.getY(), spawnPos.getZ())
                .withStyle(ChatFormatting.GOLD);
        server.getPlayerList().broadcastSystemMessage(msg, false);

        if (CarenaConfig.CONFIG.webhookBossSpawn.get()) {
            int durationMin = CarenaConfig.CONFIG.bossRaidDurationMinutes.get();
            sendWebhook("Boss Raid!",
                    bossSpeciesName + " Lv." + bossLevel + " apareceu!\n" +
                    "HP: " + bossMaxHp + "\n" +
                    "Local: [" + spawnPos.getX() + ", " + spawnPos.getY() + ", " + spawnPos.getZ() + "]\n" +
                    "Desaparece em " + durationMin + " minutos!",
                    0xFFD700);
        }

        LOGGER.info("[CArena] Boss Raid started: {} Lv.{} (HP: {}) at [{}, {}, {}]",
                bossSpeciesName, bossLevel, bossMaxHp,
                spawnPos.getX(), spawnPos.getY(), spawnPos.getZ());

        return StartResult.SUCCESS;
    }

    /**
     * Builds the challengeable boss entity around one Pokémon. It is shared by startRaid and
     * respawnBossNpc, so both produce identical NPCs.
     */
    private NPCEntity createBossNpc(ServerLevel level, BlockPos pos, String speciesName,
                                     int bossLvl, Pokemon pokemon) {
        NPCEntity npc = new NPCEntity(level);
        npc.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);

        ResourceLocation standardId = ResourceLocation.fromNamespaceAndPath("cobblemon", "standard");
        // The standard NPC class is applied only if it is registered; otherwise the NPC keeps its
        // default class.
        NPCClass npcClass = NPCClasses.INSTANCE.getByIdentifier(standardId);
        if (npcClass != null) {
            npc.setNpc(npcClass);
        }

        npc.setCustomName(Component.literal("\u00a76\u00a7l" + speciesName + " Lv." + bossLvl + " \u00a7c[BOSS]"));
        npc.setCustomNameVisible(true);
        npc.setPersistenceRequired();
        // The NPC is made invulnerable, gravity-free and persistent, so it stays where it was
        // placed until discard is called.
        npc.setInvulnerable(true);
        npc.setNoGravity(true);

        NPCPartyStore party = new NPCPartyStore(npc);
        party.add(pokemon);
        npc.setParty(party);

        NPCBattleConfiguration battleConfig = new NPCBattleConfiguration();
        battleConfig.setCanChallenge(true);
        // The NPC heals after each battle, so the remaining raid HP lives only in bossCurrentHp
        // and is reapplied by startBossFight.
        battleConfig.setHealAfterwards(true);
        battleConfig.setSimultaneousBattles(false);
        npc.setBattle(battleConfig);

        return npc;
    }

    private Pokemon createBossPokemon(String speciesName, int level) {
        // Builds a property string such as "pikachu level=50", parsed with a space between
        // properties and "=" between key and value.
        PokemonProperties props = PokemonProperties.Companion.parse(
                speciesName.toLowerCase() + " level=" + level, " ", "=");
        return props.create();
    }

    /**
     * Replaces the boss entity at bossLocation. It is used when the NPC is missing or dead before
     * a fight, and after each fight that does not end the raid.
     */
    private void respawnBossNpc() {
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null || bossLocation == null) return;

        // A live old NPC is discarded first, so no two boss entities stand at the location.
        if (bossNpc != null && bossNpc.isAlive()) {
            bossNpc.discard();
        }

        Pokemon pokemon = createBossPokemon(bossSpeciesName, bossLevel);
        NPCEntity npc = createBossNpc(overworld, bossLocation, bossSpeciesName, bossLevel, pokemon);
        overworld.addFreshEntity(npc);
        this.bossNpc = npc;

        LOGGER.info("[CArena] Boss NPC respawned at [{}, {}, {}]",
                bossLocation.getX(), bossLocation.getY(), bossLocation.getZ());
    }

    /**
     * Starts a PvN battle between the player and the boss. The fight state is set before the
     * battle begins so that onBossFightEnd can match the player.
     */
    public void startBossFight(ServerPlayer player, boolean teleport) {
        if (!active) return;

        if (bossNpc == null || !bossNpc.isAlive()) {
            respawnBossNpc();
        }

        currentChallenger = player.getUUID();
        // This snapshot lets onBossFightEnd subtract the HP already lost before this fight from
        // the damage reported.
        hpBeforeFight = bossCurrentHp;

        if (teleport) {
            ServerLevel overworld = server.getLevel(Level.OVERWORLD);
            if (overworld != null && bossLocation != null) {
                player.teleportTo(overworld,
                        bossLocation.getX() + 0.5,
                        bossLocation.getY(),
                        bossLocation.getZ() + 0.5,
                        player.getYRot(), player.getXRot());
            }
        }

        Pokemon bossPokemon = createBossPokemon(bossSpeciesName, bossLevel);
        // Carries the remaining fraction onto the freshly built Pokémon, rounding up with a floor
        // of 1. For example, 150/300 HP remaining on a copy with 302 max HP gives ceil(0.5 × 302)
        // = 151.
        int scaledHp = Math.max(1, (int) Math.ceil((double) bossCurrentHp / bossMaxHp * bossPokemon.getHp()));
        bossPokemon.setCurrentHealth(scaledHp);

        // Swaps in a new party holding only the scaled Pokémon, replacing the full-health one
        // given to the NPC at creation.
        NPCPartyStore party = new NPCPartyStore(bossNpc);
        party.add(bossPokemon);
        bossNpc.setParty(party);

        // Uses Gen 9 singles. A result other than SuccessfulBattleStart is treated as a failed
        // start.
        BattleStartResult result = BattleBuilder.INSTANCE
                .pvn(player, bossNpc, null, BattleFormat.Companion.getGEN_9_SINGLES());

        if (result instanceof SuccessfulBattleStart) {
            LOGGER.info("[CArena] Boss PvN battle started: {} vs {} Lv.{}",
                    player.getName().getString(), bossSpeciesName, bossLevel);
            player.sendSystemMessage(
                    CarenaLang.msg("carena.bossraid.fight_start", bossSpeciesName, bossCurrentHp, bossMaxHp)
                            .withStyle(ChatFormatting.YELLOW));
        } else {
            LOGGER.warn("[CArena] Failed to start boss PvN battle for {}",
                    player.getName().getString());
            player.sendSystemMessage(
                    CarenaLang.msg("carena.bossraid.fight_failed").withStyle(ChatFormatting.RED));
            // A failed start clears the challenger first, so startNextFight can move on. Each
            // failure removes one queued player, so the recursion stops once the queue is empty.
            currentChallenger = null;
            // The next in line gets the turn, so the queue does not wait for a new join.
            startNextFight();
        }
    }

    /**
     * Adds the player to the back of the queue and starts a fight immediately if nobody is
     * fighting. Without a teleport, the player must already be able to reach the boss.
     */
    public JoinResult joinRaid(ServerPlayer player) {
        if (!active) return JoinResult.NO_RAID;
        UUID uuid = player.getUUID();

        // Joining twice, or joining while already fighting, is rejected rather than queuing the
        // same player again.
        if (uuid.equals(currentChallenger) || challengerQueue.contains(uuid)) {
            return JoinResult.ALREADY_IN_QUEUE;
        }

        challengerQueue.add(uuid);

        if (currentChallenger == null) {
            startNextFight();
        }

        return JoinResult.JOINED;
    }

    /**
     * Same checks as joinRaid, but the player goes to the front of the queue and is teleported to
     * the boss when their fight starts.
     */
    public JoinResult adminJoinRaid(ServerPlayer player) {
        if (!active) return JoinResult.NO_RAID;
        UUID uuid = player.getUUID();

        if (uuid.equals(currentChallenger) || challengerQueue.contains(uuid)) {
            return JoinResult.ALREADY_IN_QUEUE;
        }

        // Inserting at index 0 means the next pop takes this player ahead of everyone already
        // waiting.
        challengerQueue.add(0, uuid);

        if (currentChallenger == null) {
            startNextFightAdmin();
        }

        return JoinResult.JOINED;
    }

    /**
     * Pops the queue head and starts that player's fight. An empty queue or an inactive raid
     * leaves currentChallenger null.
     */
    private void startNextFight() {
        if (!active || challengerQueue.isEmpty()) {
            currentChallenger = null;
            return;
        }
        UUID nextUuid = challengerQueue.remove(0);
        ServerPlayer player = server.getPlayerList().getPlayer(nextUuid);
        // Players who have gone offline are dropped from the queue, and the next one is tried
        // recursively.
        if (player == null) {
            startNextFight();
            return;
        }
        startBossFight(player, false);
    }

    /**
     * Same as startNextFight but teleports the player. If the head player is offline, the rest of
     * the queue falls back to startNextFight without teleport.
     */
    private void startNextFightAdmin() {
        if (!active || challengerQueue.isEmpty()) {
            currentChallenger = null;
            return;
        }
        UUID nextUuid = challengerQueue.remove(0);
        ServerPlayer player = server.getPlayerList().getPlayer(nextUuid);
        if (player == null) {
            startNextFight();
            return;
        }
        startBossFight(player, true);
    }

    /** Admin-mode: called when a player's fight against the boss ends */
    public void onBossFightEnd(UUID playerUuid, boolean playerWon, int damageDealt) {
        // Reports for anyone other than the current challenger are ignored, so a stale or
        // duplicate callback cannot change the HP.
        if (!active || !playerUuid.equals(currentChallenger)) return;

        // The reported damage is max HP minus HP left, but the fight began at hpBeforeFight, so
        // only what was lost in this fight counts.
        damageDealt = Math.max(0, damageDealt - (bossMaxHp - hpBeforeFight));
        // Damage from repeated fights by the same player adds up.
        damageContributions.merge(playerUuid, damageDealt, Integer::sum);

        // HP is clamped at 0, so overkill does not drive it negative. The recorded contribution,
        // however, keeps the full damage.
        bossCurrentHp = Math.max(0, bossCurrentHp - damageDealt);

        ServerPlayer player = server.getPlayerList().getPlayer(playerUuid);
        String playerName = player != null ? player.getName().getString() : playerUuid.toString();

        LOGGER.info("[CArena] Boss fight ended: {} dealt {} damage. Boss HP: {}/{}",
                playerName, damageDealt, bossCurrentHp, bossMaxHp);

        Component update = CarenaLang.msg("carena.bossraid.damage_dealt",
                playerName, damageDealt, bossCurrentHp, bossMaxHp)
                .withStyle(ChatFormatting.AQUA);
        server.getPlayerList().broadcastSystemMessage(update, false);

        if (bossCurrentHp <= 0) {
            endRaid(true);
        } else {
            // The challenger is cleared before the next fight starts, and the NPC is respawned, so
            // the next player faces a fresh entity.
            currentChallenger = null;
            respawnBossNpc();
            startNextFight();
        }
    }

    /** RaidDens-mode: called when a participant's battle vs the boss ends */
    public void onRaidDensParticipantEnd(UUID playerUuid, boolean playerWon, int damageDealt) {
        if (!active) return;

        damageContributions.merge(playerUuid, damageDealt, Integer::sum);
        // bossCurrentHp is NOT decremented — RaidDens controls the boss

        ServerPlayer player = server.getPlayerList().getPlayer(playerUuid);
        String playerName = player != null ? player.getName().getString() : playerUuid.toString();

        LOGGER.info("[CArena] RaidDens participant battle ended: {} dealt {} damage",
                playerName, damageDealt);

        Component update = CarenaLang.msg("carena.bossraid.damage_dealt",
                playerName, damageDealt, 0, 0) // Max HP unknown in RaidDens mode
                .withStyle(ChatFormatting.AQUA);
        server.getPlayerList().broadcastSystemMessage(update, false);
    }

    /**
     * Returns a 0–1 share of the boss's max HP when it is known, and otherwise a share of all
     * recorded damage. For example, 60 damage against 300 max HP gives 0.2. In RaidDens mode, 60
     * out of a total of 240 gives 0.25.
     */
    static double computeDamageShare(int playerDamage, int bossMaxHp, int totalDamage) {
        if (bossMaxHp > 0) {
            return (double) playerDamage / bossMaxHp;
        } else if (totalDamage > 0) {
            return (double) playerDamage / totalDamage;
        }
        // 0.0 is returned when there is neither max HP nor any recorded damage.
        return 0.0;
    }

    /**
     * Announces the outcome, and on defeat ranks contributors and pays XP. It then removes the
     * boss and resets the per-raid state. Species, level and HP values are kept and remain visible
     * through the getters.
     */
    public void endRaid(boolean defeated) {
        if (!active) return;

        if (defeated) {
            Component msg = CarenaLang.msg("carena.bossraid.defeated", bossSpeciesName)
                    .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD);
            server.getPlayerList().broadcastSystemMessage(msg, false);

            List<Map.Entry<UUID, Integer>> sorted = new ArrayList<>(damageContributions.entrySet());
            // Sorts by damage, highest first. The sort is stable, so ties keep first-contribution
            // order from the LinkedHashMap.
            sorted.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));

            server.getPlayerList().broadcastSystemMessage(
                    CarenaLang.msg("carena.bossraid.damage_ranking").withStyle(ChatFormatting.GOLD), false);

            // The total is passed to computeDamageShare, which uses it only when bossMaxHp is 0.
            int totalDamage = sorted.stream().mapToInt(Map.Entry::getValue).sum();
            StringBuilder webhookDamage = new StringBuilder();
            int rank = 1;
            for (Map.Entry<UUID, Integer> entry : sorted) {
                ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
                // Offline contributors are listed by UUID because no name can be looked up.
                String name = p != null ? p.getName().getString() : entry.getKey().toString();
                double pct = computeDamageShare(entry.getValue(), bossMaxHp, totalDamage) * 100;
                String line = String.format(" #%d %s \u2014 %d dano (%.1f%%)", rank, name, entry.getValue(), pct);
                server.getPlayerList().broadcastSystemMessage(
                        Component.literal(line).withStyle(ChatFormatting.YELLOW), false);
                webhookDamage.append(line).append("\n");
                rank++;
            }

            // XP is paid before the webhook is sent and before the contributions are cleared
            // below, because it needs the sorted list.
            distributeXpRewards(sorted);

            if (CarenaConfig.CONFIG.webhookBossDefeated.get()) {
                sendWebhook("Boss Derrotado!",
                        bossSpeciesName + " Lv." + bossLevel + " foi derrotado!\n" +
                        damageContributions.size() + " participantes\n\n" + webhookDamage,
                        0x57F287);
            }

            LOGGER.info("[CArena] Boss Raid ended: {} defeated! {} participants",
                    bossSpeciesName, damageContributions.size());
        } else {
            Component msg = CarenaLang.msg("carena.bossraid.cancelled").withStyle(ChatFormatting.RED);
            server.getPlayerList().broadcastSystemMessage(msg, false);
            LOGGER.info("[CArena] Boss Raid cancelled/expired");
        }

        // Only NPC mode owns an entity to remove. In RaidDens mode the den belongs to the
        // integration.
        if (!raidDensMode && bossNpc != null) {
            bossNpc.discard();
            bossNpc = null;
        }

        // Clear RaidDens tracking
        if (raidDensMode && raidDensIntegration instanceof ActiveRaidDensIntegration ardi) {
            ardi.clearTrackedDen();
        }

        // Resetting active last lets the branches above still read the raid state.
        active = false;
        currentChallenger = null;
        bossLocation = null;
        challengerQueue.clear();
        damageContributions.clear();
    }

    /**
     * Gives each online contributor's whole party the same XP amount, scaled from the configured
     * base by damage share. Offline contributors get nothing.
     */
    private void distributeXpRewards(List<Map.Entry<UUID, Integer>> sortedContributions) {
        int baseXp = CarenaConfig.CONFIG.bossRaidBaseXp.get();
        SidemodExperienceSource xpSource = new SidemodExperienceSource("carena");

        int totalDamage = sortedContributions.stream().mapToInt(Map.Entry::getValue).sum();

        for (Map.Entry<UUID, Integer> entry : sortedContributions) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) continue;

            double damageShare = computeDamageShare(entry.getValue(), bossMaxHp, totalDamage);
            // The reward is truncated toward zero with a floor of 1, so even 0 damage earns 1 XP.
            // For example, a base of 1000 at a 0.2 share gives 200 XP.
            int xpReward = Math.max(1, (int) (baseXp * damageShare));

            PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);

            player.sendSystemMessage(
                    CarenaLang.msg("carena.bossraid.xp_header",
                            bossSpeciesName, entry.getValue(), (int)(damageShare * 100))
                            .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));

            // The full reward goes to every Pokémon in the party rather than being split among
            // them; empty slots are skipped.
            for (int i = 0; i < party.size(); i++) {
                Pokemon pokemon = party.get(i);
                if (pokemon == null) continue;

                String pokemonName = pokemon.getSpecies().getName();
                int levelBefore = pokemon.getLevel();

                AddExperienceResult result = pokemon.addExperienceWithPlayer(player, xpSource, xpReward);

                // A level-up is detected by comparing the level read before adding XP with the new
                // level in the result.
                int levelAfter = result.getNewLevel();
                String levelUpText = (levelAfter > levelBefore)
                        ? " (Lv." + levelBefore + " \u2192 Lv." + levelAfter + "!)"
                        : "";

                player.sendSystemMessage(
                        CarenaLang.msg("carena.bossraid.xp_pokemon", pokemonName, xpReward, levelUpText)
                                .withStyle(ChatFormatting.AQUA));
            }
        }
    }

    /**
     * Posts an embed payload to the webhook client's URL: a title, description, color, current
     * timestamp and a fixed footer. Nothing is sent when no client is set.
     */
    private void sendWebhook(String title, String description, int color) {
        if (webhookClient == null) return;

        try {
            Gson gson = new Gson();

            HashMap<String, Object> embed = new HashMap<>();
            embed.put("title", title);
            embed.put("description", description);
            embed.put("color", color);
            embed.put("timestamp", Instant.now().toString());

            HashMap<String, String> footer = new HashMap<>();
            footer.put("text", "CobblemonArena \u2014 Boss Raid");
            embed.put("footer", footer);

            HashMap<String, Object> payload = new HashMap<>();
            payload.put("embeds", List.of(embed));

            // Serialized as {"embeds":[{...}]}, with the footer as a nested object.
            String json = gson.toJson(payload);

            HttpClient httpClient = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(webhookClient.getWebhookUrl()))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();

            // sendAsync returns at once, so the server thread does not wait on the network. The
            // try block covers building the request, for example URI.create rejecting a malformed
            // URL.
            httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            LOGGER.warn("[CArena] Boss raid webhook error: {}", e.getMessage());
        }
    }

    /**
     * Tries up to 20 random columns and keeps the first surface height strictly between 5 and 320.
     * If none qualifies, it falls back to the center column's height without a range check.
     */
    private BlockPos findSafeSpawn(ServerLevel level, BlockPos center, int radius) {
        for (int attempt = 0; attempt < 20; attempt++) {
            // nextInt(2r + 1) − r gives an offset from −r to r inclusive. For example, r = 10
            // yields −10 to 10, and r = 0 always yields 0.
            int dx = RANDOM.nextInt(radius * 2 + 1) - radius;
            int dz = RANDOM.nextInt(radius * 2 + 1) - radius;
            int x = center.getX() + dx;
            int z = center.getZ() + dz;
            // The heightmap type ignores leaves, so the chosen spot is the first motion-blocking
            // non-leaf block from above, such as the ground under a tree canopy.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

            if (y > 5 && y < 320) {
                return new BlockPos(x, y, z);
            }
        }
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                center.getX(), center.getZ());
        return new BlockPos(center.getX(), y, center.getZ());
    }

    // ========== Getters ==========

    public boolean isActive() { return active; }
    public String getBossSpeciesName() { return bossSpeciesName; }
    public int getBossLevel() { return bossLevel; }
    public int getBossCurrentHp() { return bossCurrentHp; }
    public int getBossMaxHp() { return bossMaxHp; }
    public BlockPos getBossLocation() { return bossLocation; }
    public int getQueueSize() { return challengerQueue.size(); }
    public UUID getCurrentChallenger() { return currentChallenger; }
    public NPCEntity getBossNpc() { return bossNpc; }
    public boolean isRaidDensMode() { return raidDensMode; }
    public RaidDensIntegration getRaidDensIntegration() { return raidDensIntegration; }

    /**
     * One pool entry parsed from the config. The species is kept as written and resolved when the
     * raid starts.
     */
    private record BossEntry(String species, int level) {}
}
