/*
 * Boots the arena mod: the constructor builds the duel, arena, ranking, boss raid, tournament and
 * link managers and binds the listeners that exist from the start. Server start then reads the
 * config, checks the license key against the web API, and only on success initialises the
 * managers, Discord webhook and bot, RaidDens hooks, web API client, prize store, tournament
 * system and battle event handler, in an order where each step receives what the earlier ones
 * built. Server stop posts an offline notice and shuts the integrations down. Command registration
 * builds the whole player and admin command tree, whatever the license outcome.
 */
package com.cyvenor.carena;

import com.cyvenor.carena.arena.ArenaManager;
import com.cyvenor.carena.battle.BattleEventHandler;
import com.cyvenor.carena.bossraid.BossRaidManager;
import com.cyvenor.carena.bossraid.raiddens.ActiveRaidDensIntegration;
import com.cyvenor.carena.bossraid.raiddens.NoOpRaidDensIntegration;
import com.cyvenor.carena.bossraid.raiddens.RaidDensIntegration;
import com.cyvenor.carena.command.ArenaDeleteCommand;
import com.cyvenor.carena.command.ArenaListCommand;
import com.cyvenor.carena.command.ArenaSetCommand;
import com.cyvenor.carena.command.ArenaSetSpecCommand;
import com.cyvenor.carena.command.ArenaSpecCommand;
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
import com.cyvenor.carena.link.LinkCommand;
import com.cyvenor.carena.link.LinkManager;
import com.cyvenor.carena.ranking.RankingManager;
import com.cyvenor.carena.tournament.PrizeStore;
import com.cyvenor.carena.tournament.TournamentManager;
import com.cyvenor.carena.tournament.command.BanListCommand;
import com.cyvenor.carena.tournament.command.TournamentCommand;
import com.cyvenor.carena.web.LicenseValidator;
import com.cyvenor.carena.web.ReplayQueue;
import com.cyvenor.carena.web.WebApiClient;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loader constructs this class with the mod event bus and container. The id given here must
 * match MOD_ID.
 */
@Mod(CobblemonArena.MOD_ID)
public class CobblemonArena {

    /**
     * Also used as the namespace for every permission node built in Permissions.
     */
    public static final String MOD_ID = "carena";
    public static final Logger LOGGER = LoggerFactory.getLogger("CArena");

    /**
     * Built in the constructor so method references to them can be bound as listeners before the
     * server exists. Their init calls happen only in onServerStarting.
     */
    private final DuelManager duelManager;
    private final ArenaManager arenaManager;
    private final RankingManager rankingManager;
    private final BossRaidManager bossRaidManager;
    private final TournamentManager tournamentManager;
    private final LinkManager linkManager;
    /**
     * Assigned only in onServerStarting, after the license check passes, so they stay null when it
     * returns early. discordBot is also reset to null on stop.
     */
    private PrizeStore prizeStore;
    private DiscordBotManager discordBot;
    private DiscordWebhookClient webhook;
    private LicenseValidator licenseValidator;

    /**
     * Runs once at mod load, with no server available, so nothing here touches world data. That
     * waits for ServerStartingEvent.
     */
    public CobblemonArena(IEventBus modBus, ModContainer container) {
        this.duelManager = new DuelManager();
        this.arenaManager = new ArenaManager();
        this.rankingManager = new RankingManager();
        this.bossRaidManager = new BossRaidManager();
        this.tournamentManager = new TournamentManager();
        this.linkManager = new LinkManager();

        // Config values are read lazily in onServerStarting. By then the server config at
        // carena/carena-server.toml has been loaded.
        container.registerConfig(ModConfig.Type.SERVER, CarenaConfig.CONFIG_SPEC, "carena/carena-server.toml");

        // These are bound to the game bus, not modBus, because server lifecycle and command events
        // are fired there.
        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);

        // Permission nodes for PermissionAPI
        NeoForge.EVENT_BUS.addListener(Permissions::onGatherPermissions);

        // Bound unconditionally, so duelManager receives ticks and logouts even when
        // onServerStarting returns before duelManager.init runs.
        NeoForge.EVENT_BUS.addListener(duelManager::onServerTick);
        NeoForge.EVENT_BUS.addListener(duelManager::onPlayerLogout);

        LOGGER.info("[CArena] Mod initialized");
    }

    /**
     * Every return before the license check passes leaves all systems uninitialised. Later steps
     * pass objects built earlier: managers into DuelManager, the shared webhook into several
     * systems, and PrizeStore into tournaments.
     */
    private void onServerStarting(ServerStartingEvent event) {
        MinecraftServer server = event.getServer();

        // Load language
        String language = CarenaConfig.CONFIG.language.get();
        // Loaded before the license checks, so the language is set even when the mod ends up
        // disabled.
        CarenaLang.load(language);

        // License validation — mandatory
        String licKey = CarenaConfig.CONFIG.licenseKey.get();
        String licenseApiUrl = CarenaConfig.CONFIG.webApiUrl.get();

        // A null or empty key stops startup here. No manager is initialised and no tick, login or
        // battle listener is added.
        if (licKey == null || licKey.isEmpty()) {
            LOGGER.error("[CArena] ================================================");
            LOGGER.error("[CArena]  NO LICENSE KEY CONFIGURED!");
            LOGGER.error("[CArena]  Set license_key in carena/carena-server.toml");
            LOGGER.error("[CArena]  Mod features are DISABLED.");
            LOGGER.error("[CArena] ================================================");
            return;
        }

        // The same web_api_url is read again later for the web API client. One setting serves both
        // license checks and replay uploads.
        if (licenseApiUrl == null || licenseApiUrl.isEmpty()) {
            LOGGER.error("[CArena] web_api_url is required for license validation. Mod DISABLED.");
            return;
        }

        // Validate license synchronously before enabling anything
        licenseValidator = new LicenseValidator(licenseApiUrl, licKey);
        // validateSync runs on the server-start thread. Startup waits for its answer, and false
        // disables the rest of the method.
        if (!licenseValidator.validateSync()) {
            LOGGER.error("[CArena] ================================================");
            LOGGER.error("[CArena]  LICENSE VALIDATION FAILED!");
            LOGGER.error("[CArena]  Your license key is invalid or revoked.");
            LOGGER.error("[CArena]  Mod features are DISABLED.");
            LOGGER.error("[CArena] ================================================");
            return;
        }

        // ── Everything below only runs if license is valid ──

        arenaManager.init(server);
        rankingManager.init(server);
        linkManager.init(server);
        duelManager.init(server, arenaManager, rankingManager);

        // Discord webhook
        DiscordWebhookClient sharedWebhook = null;
        if (CarenaConfig.CONFIG.webhookEnabled.get()) {
            String url = CarenaConfig.CONFIG.webhookUrl.get();
            if (url != null && !url.isEmpty()) {
                sharedWebhook = new DiscordWebhookClient(url);
                webhook = sharedWebhook;
                duelManager.setWebhookClient(sharedWebhook);
                LOGGER.info("[CArena] Discord webhook enabled");
            } else {
                LOGGER.warn("[CArena] Discord webhook enabled but URL is empty — skipping");
            }
        }

        // Discord bot
        if (CarenaConfig.CONFIG.botEnabled.get()) {
            String token = CarenaConfig.CONFIG.botToken.get();
            String botChannel = CarenaConfig.CONFIG.botChannelId.get();
            if (token != null && !token.isEmpty()) {
                discordBot = new DiscordBotManager(rankingManager, botChannel);
                discordBot.setLinkManager(linkManager);
                discordBot.start(token);
                LOGGER.info("[CArena] Discord bot starting...");
            } else {
                LOGGER.warn("[CArena] Discord bot enabled but token is empty - skipping");
            }
        }

        // Boss Raid system
        bossRaidManager.init(server);
        BossRaidCommand.init(bossRaidManager);
        if (sharedWebhook != null) bossRaidManager.setWebhookClient(sharedWebhook);

        // RaidDens integration
        RaidDensIntegration raidDens;
        // Active only when both hold: config true and mod loaded. Config true with the mod absent
        // gives NoOp plus a warning; config false gives NoOp plus an info line.
        if (CarenaConfig.CONFIG.raidDensEnabled.get() && ModList.get().isLoaded("cobblemonraiddens")) {
            raidDens = new ActiveRaidDensIntegration();
            LOGGER.info("[CArena] RaidDens integration: ACTIVE (mod detected + config enabled)");
        } else {
            raidDens = new NoOpRaidDensIntegration();
            if (CarenaConfig.CONFIG.raidDensEnabled.get()) {
                LOGGER.warn("[CArena] RaidDens integration: raiddens_enabled=true but cobblemonraiddens mod not found! Using NoOp.");
            } else {
                LOGGER.info("[CArena] RaidDens integration: DISABLED (raiddens_enabled=false)");
            }
        }
        // Set before registerEvents, so the manager already holds the integration when events
        // start arriving.
        bossRaidManager.setRaidDensIntegration(raidDens);

        // Linkage errors mean the installed RaidDens API doesn't match
        try {
            // Linkage errors are Errors, not Exceptions, so they are named explicitly. On any of
            // them the manager falls back to the no-op integration.
            raidDens.registerEvents(bossRaidManager, server);
        } catch (NoSuchFieldError | NoSuchMethodError | NoClassDefFoundError e) {
            LOGGER.error("[CArena] RaidDens integration: incompatible API version — event subscriptions skipped. Error: {}", e.getMessage());
            // Replace with no-op
            bossRaidManager.setRaidDensIntegration(new NoOpRaidDensIntegration());
        }

        // Added only after a valid license, so boss raid ticks and the periodic license tick run
        // only in that case. The null check on licenseValidator guards the call.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post tickEvent) -> {
            bossRaidManager.tick();
            if (licenseValidator != null) licenseValidator.tick();
        });

        // Web API
        if (CarenaConfig.CONFIG.webEnabled.get()) {
            String webUrl = CarenaConfig.CONFIG.webApiUrl.get();
            String webKey = CarenaConfig.CONFIG.webApiKey.get();
            if (webUrl != null && !webUrl.isEmpty() && webKey != null && !webKey.isEmpty()) {
                Path queueDir = server.getWorldPath(LevelResource.ROOT).resolve("carena").resolve("web-queue");
                ReplayQueue queue = new ReplayQueue(queueDir);
                WebApiClient webClient = new WebApiClient(webUrl, webKey, queue);
                duelManager.setWebApiClient(webClient);
                tournamentManager.setWebApiClient(webClient);
                LOGGER.info("[CArena] Web API enabled: {}", webUrl);
            } else {
                LOGGER.warn("[CArena] Web API enabled but URL or key is empty — skipping");
            }
        }

        // PrizeStore (armazena recompensas pendentes para jogadores offline)
        Path prizeDataDir = server.getWorldPath(LevelResource.ROOT).resolve("carena");
        prizeStore = new PrizeStore(prizeDataDir);
        PrizeSetCommand.init(prizeStore);

        // Entrega recompensas pendentes ao jogador que loga
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent loginEvent) -> {
            if (loginEvent.getEntity() instanceof ServerPlayer sp) {
                prizeStore.onPlayerLogin(sp, server);
            }
        });

        // Static command handlers receive duelManager here. The command tree built in
        // onRegisterCommands calls these static methods.
        ChallengeCommand.init(duelManager);
        NormalCommand.init(duelManager);
        RankedCommand.init(duelManager);
        LeaveCommand.init(duelManager);

        // Tournament system
        if (CarenaConfig.CONFIG.tournamentEnabled.get()) {
            tournamentManager.setRankingManager(rankingManager);
            tournamentManager.setDuelManager(duelManager);
            tournamentManager.setPrizeStore(prizeStore);
            tournamentManager.init(server);
            if (discordBot != null) {
                // Passed as a method reference, so the JDA instance is looked up each time it is
                // needed rather than fixed now.
                tournamentManager.setJda(discordBot::getJda);
                discordBot.setTournamentManager(tournamentManager);
            }
            LOGGER.info("[CArena] Tournament system enabled");
        }

        // Both managers are handed over before register(), so battle events can reach them once
        // the handler is live.
        BattleEventHandler.setDuelManager(duelManager);
        BattleEventHandler.setBossRaidManager(bossRaidManager);
        BattleEventHandler.register();

        LOGGER.info("[CArena] All systems initialized - {} arenas loaded", arenaManager.getArenaCount());

        // Unified status: server started
        if (sharedWebhook != null && CarenaConfig.CONFIG.webhookServerStart.get()) {
            String statusUrl = CarenaConfig.CONFIG.statusWebhookUrl.get();
            DiscordWebhookClient statusWebhook = (statusUrl != null && !statusUrl.isEmpty())
                    ? new DiscordWebhookClient(statusUrl) : sharedWebhook;
            statusWebhook.sendEmbed(
                    "CArena Online",
                    "Servidor iniciado com **" + arenaManager.getArenaCount() + "** arenas carregadas.\n" +
                            "Licenca: " + licenseValidator.getOwnerName(),
                    0x57F287, "CobblemonArena");
        }
    }

    /**
     * Also runs when startup was disabled by the license checks, so each step checks for null or
     * relies on a final field.
     */
    private void onServerStopping(ServerStoppingEvent event) {
        // Unified status: server stopping
        if (webhook != null && CarenaConfig.CONFIG.webhookServerStop.get()) {
            String statusUrl = CarenaConfig.CONFIG.statusWebhookUrl.get();
            DiscordWebhookClient statusWebhook = (statusUrl != null && !statusUrl.isEmpty())
                    ? new DiscordWebhookClient(statusUrl) : webhook;
            statusWebhook.sendEmbed(
                    "CArena Offline",
                    "Servidor desligando...",
                    0xED4245, "CobblemonArena");
        }

        // The integration is null if onServerStarting never reached setRaidDensIntegration.
        if (bossRaidManager.getRaidDensIntegration() != null) {
            bossRaidManager.getRaidDensIntegration().shutdown();
        }
        // tournamentManager is a final field set in the constructor, so this check always passes.
        // shutdown runs even when the tournament system was disabled.
        if (tournamentManager != null) {
            tournamentManager.shutdown();
        }
        // Clearing the field makes the /carena unlink lambda pass a null JDA after shutdown, since
        // it reads discordBot when the command runs.
        if (discordBot != null) {
            discordBot.shutdown();
            discordBot = null;
        }
    }

    /**
     * Builds one Brigadier tree for player and admin commands. Lambdas that use webhook or
     * discordBot read those fields when a command executes, not when it is registered.
     */
    private void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Player commands (always available)
        // /challenge accept, /challenge decline, /challenge <player>
        dispatcher.register(Commands.literal("challenge")
                .then(Commands.literal("accept")
                        .executes(ChallengeCommand::accept))
                .then(Commands.literal("decline")
                        .executes(ChallengeCommand::decline))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ChallengeCommand::challenge)));

        // /normal — entrar na fila de treino
        dispatcher.register(Commands.literal("normal")
                .executes(NormalCommand::join));

        // /ranked — entrar na fila ranqueada
        dispatcher.register(Commands.literal("ranked")
                .executes(RankedCommand::join));

        // /leave — sair da fila
        dispatcher.register(Commands.literal("leave")
                .executes(LeaveCommand::leave));

        // /arena spec — assistir partida ao vivo
        dispatcher.register(Commands.literal("arena")
                .then(Commands.literal("spec")
                        .executes(ctx -> ArenaSpecCommand.spec(ctx, arenaManager, duelManager, null))
                        .then(Commands.argument("arena", StringArgumentType.word())
                                .executes(ctx -> ArenaSpecCommand.spec(ctx, arenaManager, duelManager, StringArgumentType.getString(ctx, "arena"))))));

        // /matchaccept — confirm match start in matchmaking
        dispatcher.register(Commands.literal("matchaccept")
                .executes(ctx -> {
                    // Only a player can accept. Console or command-block sources get result 0 with
                    // no message.
                    if (ctx.getSource().getEntity() instanceof ServerPlayer sp) {
                        duelManager.handleMatchAccept(sp);
                        return 1;
                    }
                    return 0;
                }));

        // /matchdecline — decline match start in matchmaking
        dispatcher.register(Commands.literal("matchdecline")
                .executes(ctx -> {
                    // Same source rule as matchaccept: non-player sources return 0.
                    if (ctx.getSource().getEntity() instanceof ServerPlayer sp) {
                        duelManager.handleMatchDecline(sp);
                        return 1;
                    }
                    return 0;
                }));

        // /bossraid join
        dispatcher.register(Commands.literal("bossraid")
                .then(Commands.literal("join")
                        .executes(BossRaidCommand::join)));

        // /carena (player info commands)
        dispatcher.register(Commands.literal("carena")
                .then(Commands.literal("banlist")
                        .executes(ctx -> BanListCommand.view(ctx, tournamentManager)))
                .then(Commands.literal("link")
                        .executes(ctx -> LinkCommand.link(ctx, linkManager))
                        .then(Commands.literal("status")
                                .executes(ctx -> LinkCommand.status(ctx, linkManager))))
                .then(Commands.literal("unlink")
                        .executes(ctx -> LinkCommand.unlink(ctx, linkManager, discordBot != null ? discordBot.getJda() : null)))
        );

        // /carena admin * (admin only)
        dispatcher.register(Commands.literal("carena")
                .then(Commands.literal("admin")
                        .requires(src -> {
                            // Players go through the carena.admin node, whose default in
                            // Permissions requires op level 2 unless a permission handler says
                            // otherwise. Other sources such as the console need vanilla level 2.
                            // The first /carena literal has no such requirement; Brigadier merges
                            // both registrations under one node.
                            return (src.getEntity() instanceof ServerPlayer sp)
                                    ? Permissions.has(sp, Permissions.ADMIN)
                                    : src.hasPermission(2); // non-player sources need permission level 2
                        })
                        .then(Commands.literal("arenaset")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .executes(ctx -> ArenaSetCommand.set(ctx, arenaManager, webhook))))
                        .then(Commands.literal("arenasetspec")
                                .then(Commands.argument("arena", StringArgumentType.word())
                                        .executes(ctx -> ArenaSetSpecCommand.setSpec(ctx, arenaManager))))
                        .then(Commands.literal("arenalist")
                                .executes(ctx -> ArenaListCommand.list(ctx, arenaManager)))
                        .then(Commands.literal("arenadelete")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .executes(ctx -> ArenaDeleteCommand.delete(ctx, arenaManager, webhook))))
                        // Boss Raid admin
                        .then(Commands.literal("bossraid")
                                .then(Commands.literal("start")
                                        .then(Commands.argument("pokemon", StringArgumentType.word())
                                                .then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
                                                        .executes(BossRaidCommand::start))))
                                .then(Commands.literal("stop")
                                        .executes(BossRaidCommand::stop))
                                .then(Commands.literal("status")
                                        .executes(BossRaidCommand::status))
                                .then(Commands.literal("join")
                                        .executes(BossRaidCommand::adminJoin)))
                        // Web API sync
                        .then(Commands.literal("sync")
                                .executes(ctx -> {
                                    // forceSyncRanking's return is used as the player count. -1
                                    // takes the failure branch, which tells the admin to check
                                    // web_enabled.
                                    int count = duelManager.forceSyncRanking();
                                    if (count == -1) {
                                        ctx.getSource().sendFailure(Component.literal("Web API nao configurada! Verifique web_enabled no carena-server.toml")
                                                .withStyle(ChatFormatting.RED));
                                        return 0;
                                    }
                                    ctx.getSource().sendSuccess(() ->
                                            Component.literal("Sync enviado! " + count + " jogadores sincronizados com a web API.")
                                                    .withStyle(ChatFormatting.GREEN), true);
                                    return 1;
                                }))
                        // Banlist admin commands
                        .then(Commands.literal("banlist")
                                .then(Commands.literal("add")
                                        .then(Commands.argument("pokemon", StringArgumentType.word())
                                                .executes(ctx -> BanListCommand.add(ctx, tournamentManager))))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("pokemon", StringArgumentType.word())
                                                .executes(ctx -> BanListCommand.remove(ctx, tournamentManager)))))
                        // Prize admin command
                        .then(Commands.literal("prize")
                                .then(Commands.literal("set")
                                        .executes(PrizeSetCommand::set)))
                        // Tournament admin commands
                        .then(Commands.literal("tournament")
                                .then(Commands.literal("status")
                                        .executes(ctx -> TournamentCommand.status(ctx, tournamentManager)))
                                .then(Commands.literal("cancel")
                                        .executes(ctx -> TournamentCommand.cancel(ctx, tournamentManager)))
                                .then(Commands.literal("force")
                                        .executes(ctx -> TournamentCommand.force(ctx, tournamentManager))))
                )
        );

        // The text of this line is fixed and does not follow the tree above, so it must be edited
        // by hand when commands change.
        LOGGER.info("[CArena] Commands registered: /challenge, /normal, /ranked, /leave, /matchaccept, /matchdecline, /arena spec, /bossraid join, /carena banlist, /carena admin [arenaset|arenasetspec|arenalist|arenadelete|bossraid|sync|banlist|prize|tournament]");
    }
}
