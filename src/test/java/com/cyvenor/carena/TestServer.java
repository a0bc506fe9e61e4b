/*
 * Drives a CobblemonArena instance in tests as the host would: it writes a TOML config into the
 * world folder, then builds the server and mod. It then either runs the full start, which reaches
 * the licence check, or bypasses that check and repeats the licensed part of onServerStarting on
 * the instance's private fields. Afterwards tests join and remove players, run commands, post
 * ticks and battle victories, and read messages back. get and set reach the mod's private fields
 * by reflection, so the names passed must match CobblemonArena's fields.
 */
package com.cyvenor.carena;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cyvenor.carena.arena.ArenaManager;
import com.cyvenor.carena.battle.BattleEventHandler;
import com.cyvenor.carena.bossraid.BossRaidManager;
import com.cyvenor.carena.bossraid.raiddens.ActiveRaidDensIntegration;
import com.cyvenor.carena.bossraid.raiddens.NoOpRaidDensIntegration;
import com.cyvenor.carena.bossraid.raiddens.RaidDensIntegration;
import com.cyvenor.carena.command.BossRaidCommand;
import com.cyvenor.carena.command.ChallengeCommand;
import com.cyvenor.carena.command.LeaveCommand;
import com.cyvenor.carena.command.NormalCommand;
import com.cyvenor.carena.command.PrizeSetCommand;
import com.cyvenor.carena.command.RankedCommand;
import com.cyvenor.carena.config.CarenaConfig;
import com.cyvenor.carena.discord.DiscordBotManager;
import com.cyvenor.carena.discord.DiscordWebhookClient;
import com.cyvenor.carena.duel.DuelManager;
import com.cyvenor.carena.i18n.CarenaLang;
import com.cyvenor.carena.link.LinkManager;
import com.cyvenor.carena.ranking.RankingManager;
import com.cyvenor.carena.stubs.ServerStart;
import com.cyvenor.carena.tournament.PrizeStore;
import com.cyvenor.carena.tournament.TournamentManager;
import com.cyvenor.carena.web.LicenseValidator;
import com.cyvenor.carena.web.ReplayQueue;
import com.cyvenor.carena.web.WebApiClient;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

/**
 * Builds CobblemonArena as the host start does. {@link #start} posts ServerStartingEvent, whose licence check
 * refuses; {@link #behindLicence} instead initialises the instance's own managers in the order onServerStarting
 * does after a valid licence.
 */
public final class TestServer {

    /**
     * Static because BattleEventHandler's subscription outlives one TestServer; without it every
     * behindLicence call would call register again.
     */
    private static boolean battleEventsSubscribed;

    public final Path world;
    public final MinecraftServer server;
    public final CobblemonArena mod;

    private TestServer(Path world, MinecraftServer server, CobblemonArena mod) {
        this.world = world;
        this.server = server;
        this.mod = mod;
    }

    /** The whole host start: ServerStartingEvent included (the licence check runs). */
    public static TestServer start(Path world, String toml) throws Exception {
        // A fresh global bus per start, so tick, login and other listeners of an earlier server
        // never reach this one.
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        writeConfig(world, toml);
        MinecraftServer server = new MinecraftServer(world);
        return new TestServer(world, server, (CobblemonArena) ServerStart.start(CobblemonArena.class, server));
    }

    /** The host start up to command registration, then what onServerStarting does after a valid licence. */
    public static TestServer behindLicence(Path world, String toml) throws Exception {
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        writeConfig(world, toml);
        ModContainer container = new ModContainer();
        // The mod gets its own mod bus, separate from the global NeoForge bus replaced above.
        CobblemonArena mod = new CobblemonArena(BusBuilder.builder().build(), container);
        MinecraftServer server = new MinecraftServer(world);
        // Loads every config the constructor registered from world/serverconfig under its own file
        // name; this must come before initBehindLicence, which reads CarenaConfig values.
        for (ModConfig config : container.getConfigs()) {
            config.getSpec().loadFrom(world.resolve("serverconfig").resolve(config.getFileName()));
        }
        // Permission nodes are gathered before commands register, in the host's order, so commands
        // exist before any licensed setup runs.
        NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        TestServer test = new TestServer(world, server, mod);
        test.initBehindLicence();
        return test;
    }

    private static void writeConfig(Path world, String toml) throws IOException {
        Path file = world.resolve("serverconfig/carena/carena-server.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, toml);
    }

    /** onServerStarting from "Everything below only runs if license is valid", on this instance's own fields. */
    private void initBehindLicence() throws Exception {
        CarenaLang.load(CarenaConfig.CONFIG.language.get());
        CarenaConfig cfg = CarenaConfig.CONFIG;
        // Created as onServerStarting creates it; its validateSync is never passed here.
        LicenseValidator licenseValidator = new LicenseValidator(cfg.webApiUrl.get(), cfg.licenseKey.get());
        set("licenseValidator", licenseValidator);
        // These managers are not created here; a field left null by the constructor fails with a
        // NullPointerException at its init call below.
        ArenaManager arenaManager = get("arenaManager");
        RankingManager rankingManager = get("rankingManager");
        LinkManager linkManager = get("linkManager");
        DuelManager duelManager = get("duelManager");
        BossRaidManager bossRaidManager = get("bossRaidManager");
        TournamentManager tournamentManager = get("tournamentManager");

        arenaManager.init(server);
        rankingManager.init(server);
        linkManager.init(server);
        // duelManager is initialised after the arena and ranking managers it is handed.
        duelManager.init(server, arenaManager, rankingManager);

        // Stays null unless the webhook is enabled with a URL; the boss raid and status-notice
        // steps below test for that.
        DiscordWebhookClient sharedWebhook = null;
        if (cfg.webhookEnabled.get() && !cfg.webhookUrl.get().isEmpty()) {
            sharedWebhook = new DiscordWebhookClient(cfg.webhookUrl.get());
            set("webhook", sharedWebhook);
            duelManager.setWebhookClient(sharedWebhook);
        }
        DiscordBotManager discordBot = null;
        // The bot starts only when enabled with a token; otherwise discordBot stays null and the
        // tournament step skips the bot wiring.
        if (cfg.botEnabled.get() && !cfg.botToken.get().isEmpty()) {
            discordBot = new DiscordBotManager(rankingManager, cfg.botChannelId.get());
            discordBot.setLinkManager(linkManager);
            discordBot.start(cfg.botToken.get());
            set("discordBot", discordBot);
        }

        bossRaidManager.init(server);
        BossRaidCommand.init(bossRaidManager);
        if (sharedWebhook != null) bossRaidManager.setWebhookClient(sharedWebhook);
        // The real integration is used only if the config enables it and the cobblemonraiddens mod
        // is loaded; otherwise the no-op one takes its place.
        RaidDensIntegration raidDens = cfg.raidDensEnabled.get() && ModList.get().isLoaded("cobblemonraiddens")
                ? new ActiveRaidDensIntegration() : new NoOpRaidDensIntegration();
        bossRaidManager.setRaidDensIntegration(raidDens);
        raidDens.registerEvents(bossRaidManager, server);
        // One tick listener drives both boss raids and the licence re-check, so tick(n) advances
        // each by n ticks.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post tickEvent) -> {
            bossRaidManager.tick();
            licenseValidator.tick();
        });

        // Unless web is enabled and both the URL and the API key are set, the duel and tournament
        // managers get no web client.
        if (cfg.webEnabled.get() && !cfg.webApiUrl.get().isEmpty() && !cfg.webApiKey.get().isEmpty()) {
            // Queued replays go to world/carena/web-queue.
            Path queueDir = server.getWorldPath(LevelResource.ROOT).resolve("carena").resolve("web-queue");
            WebApiClient webClient = new WebApiClient(cfg.webApiUrl.get(), cfg.webApiKey.get(), new ReplayQueue(queueDir));
            duelManager.setWebApiClient(webClient);
            tournamentManager.setWebApiClient(webClient);
        }

        PrizeStore prizeStore = new PrizeStore(server.getWorldPath(LevelResource.ROOT).resolve("carena"));
        set("prizeStore", prizeStore);
        PrizeSetCommand.init(prizeStore);
        // Each login hands the player to the prize store; join posts this event only for a player
        // not yet online.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent loginEvent) -> {
            if (loginEvent.getEntity() instanceof ServerPlayer sp) prizeStore.onPlayerLogin(sp, server);
        });

        ChallengeCommand.init(duelManager);
        NormalCommand.init(duelManager);
        RankedCommand.init(duelManager);
        LeaveCommand.init(duelManager);

        // With tournaments off, the tournament manager gets no ranking, duel or prize wiring and
        // is never initialised.
        if (cfg.tournamentEnabled.get()) {
            tournamentManager.setRankingManager(rankingManager);
            tournamentManager.setDuelManager(duelManager);
            tournamentManager.setPrizeStore(prizeStore);
            tournamentManager.init(server);
            if (discordBot != null) {
                // A method reference defers the getJda call until the tournament manager invokes
                // it, rather than reading the bot's JDA now.
                tournamentManager.setJda(discordBot::getJda);
                discordBot.setTournamentManager(tournamentManager);
            }
        }

        // These setters are static and replaced on every init, so battle events reach the managers
        // of the latest TestServer.
        BattleEventHandler.setDuelManager(duelManager);
        BattleEventHandler.setBossRaidManager(bossRaidManager);
        // The handler is static: one subscription per JVM serves every test's managers.
        if (!battleEventsSubscribed) {
            BattleEventHandler.register();
            battleEventsSubscribed = true;
        }

        // The online notice goes to the status URL when one is set, otherwise to the general
        // webhook; it is sent only if the general webhook exists and server-start notices are on.
        if (sharedWebhook != null && cfg.webhookServerStart.get()) {
            String statusUrl = cfg.statusWebhookUrl.get();
            (statusUrl.isEmpty() ? sharedWebhook : new DiscordWebhookClient(statusUrl)).sendEmbed("CArena Online",
                    "Servidor iniciado com **" + arenaManager.getArenaCount() + "** arenas carregadas.\n"
                            + "Licenca: " + licenseValidator.getOwnerName(), 0x57F287, "CobblemonArena");
        }
    }

    // ── driving the server as the host does ──

    /** The player joins (PlayerLoggedInEvent on first join) and runs the command line. */
    public ServerPlayer run(String name, String command) {
        ServerPlayer player = join(name);
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        return player;
    }

    public void console(String command) {
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
    }

    public ServerPlayer join(String name) {
        // An online player is returned as is, so a repeated join posts no second login event.
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) return online;
        ServerPlayer player = server.addPlayer(name);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void quit(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        // The logout event fires before removal, while the player is still in the player list.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.removePlayer(player);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Each step posts the tick event and then runs tasks queued on the server, so work
            // scheduled during that tick finishes in the same step.
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            server.runQueuedTasks();
        }
    }

    public void stop() {
        // Only posts ServerStoppingEvent; the server object itself is not torn down.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    /** Gives the player Pokémon such as "pikachu level=20". */
    public void givePokemon(ServerPlayer player, String... specs) {
        for (String spec : specs) {
            // Properties are split on spaces and each key from its value on '=', as in "pikachu
            // level=20".
            Pokemon pokemon = PokemonProperties.Companion.parse(spec, " ", "=").create();
            Cobblemon.INSTANCE.getStorage().getParty(player).add(pokemon);
        }
    }

    /** The player joins with count Pokémon: six in the party, the rest in the PC. */
    public ServerPlayer withPokemon(String name, int count) {
        ServerPlayer player = join(name);
        for (int i = 0; i < count; i++) {
            Pokemon pokemon = PokemonProperties.Companion.parse("pikachu level=20", " ", "=").create();
            // Example: count 8 gives six party members and two in the PC.
            if (i < 6) Cobblemon.INSTANCE.getStorage().getParty(player).add(pokemon);
            else Cobblemon.INSTANCE.getStorage().getPC(player).add(pokemon);
        }
        return player;
    }

    /** Cobblemon reports that the winner's side won the battle the winner is in. */
    public static void win(ServerPlayer winner) {
        // A player in no battle gives null here, and the loop below then throws.
        PokemonBattle battle = BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(winner);
        List<BattleActor> winners = new ArrayList<>();
        List<BattleActor> losers = new ArrayList<>();
        for (BattleActor actor : battle.getActors()) {
            (actor.getUuid().equals(winner.getUUID()) ? winners : losers).add(actor);
        }
        // Actors are split by UUID: only the actor matching the winner counts as a winner and
        // every other actor is a loser.
        CobblemonEvents.BATTLE_VICTORY.emit(new BattleVictoryEvent(battle, winners, losers));
    }

    /** The offline-mode UUID the server gives a name. */
    public static UUID uuid(String name) {
        // A name-based version 3 UUID of "OfflinePlayer:" plus the name, so equal names always
        // give equal UUIDs.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Every text the player got, one string each. */
    public static List<String> texts(ServerPlayer player) {
        return player.getReceivedMessages().stream().map(Component::getString).collect(Collectors.toList());
    }

    public List<String> consoleTexts() {
        return server.getConsoleMessages().stream().map(Component::getString).collect(Collectors.toList());
    }

    public static String last(ServerPlayer player) {
        List<Component> messages = player.getReceivedMessages();
        // Null when the player received nothing.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1).getString();
    }

    // ── the mod's own private fields ──

    @SuppressWarnings("unchecked")
    public <T> T get(String name) throws Exception {
        // The unchecked cast only fails where the caller uses the result as the wrong type.
        return (T) field(mod, name, null);
    }

    private void set(String name, Object value) throws Exception {
        field(mod, name, value);
    }

    private static Object field(Object owner, String name, Object value) throws Exception {
        // Only fields declared on CobblemonArena itself are found; an unknown name throws
        // NoSuchFieldException.
        Field f = CobblemonArena.class.getDeclaredField(name);
        f.setAccessible(true);
        // A null value means read only, so set can never clear a field to null.
        if (value != null) f.set(owner, value);
        return f.get(owner);
    }
}
