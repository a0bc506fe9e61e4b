/*
 * Runs the arena's Discord bot: it starts a JDA client on its own thread and answers text commands
 * and button clicks. Text commands cover account linking, tournament info, admin tournament
 * control and the rank leaderboard. For a rank command, handleRankCommand turns every
 * RankingManager record into a sorted RankEntry list, resolving player names through a
 * time-limited cache backed by HTTP profile lookups. It then sends either one player's embed or a
 * leaderboard split into pages. Multi-page leaderboards are stored in paginationSessions under the
 * posted message id, read by onButtonInteraction, and dropped by the scheduler after a timeout.
 * The tournament and link managers are set after construction, and commands that need them are
 * skipped while they are null.
 */
package com.cyvenor.carena.discord;

import com.cyvenor.carena.config.CarenaConfig;
import com.cyvenor.carena.i18n.CarenaLang;
import com.cyvenor.carena.link.LinkManager;
import com.cyvenor.carena.ranking.Division;
import com.cyvenor.carena.ranking.DivisionManager;
import com.cyvenor.carena.ranking.PlayerRecord;
import com.cyvenor.carena.ranking.RankingManager;
import com.cyvenor.carena.shadow.jda.api.EmbedBuilder;
import com.cyvenor.carena.shadow.jda.api.JDA;
import com.cyvenor.carena.shadow.jda.api.JDABuilder;
import com.cyvenor.carena.shadow.jda.api.Permission;
import com.cyvenor.carena.shadow.jda.api.entities.MessageEmbed;
import com.cyvenor.carena.shadow.jda.api.events.interaction.component.ButtonInteractionEvent;
import com.cyvenor.carena.shadow.jda.api.events.message.MessageReceivedEvent;
import com.cyvenor.carena.shadow.jda.api.hooks.ListenerAdapter;
import com.cyvenor.carena.shadow.jda.api.interactions.components.ActionRow;
import com.cyvenor.carena.shadow.jda.api.interactions.components.buttons.Button;
import com.cyvenor.carena.shadow.jda.api.requests.GatewayIntent;
import com.cyvenor.carena.tournament.EnrollResult;
import com.cyvenor.carena.tournament.TournamentManager;
import com.cyvenor.carena.tournament.TournamentRecord;
import com.cyvenor.carena.tournament.TournamentState;

import java.awt.Color;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscordBotManager extends ListenerAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger("CArena");
    /**
     * Accent colour shared by every informational embed; the link confirmation uses its own green
     * instead.
     */
    private static final Color EMBED_COLOR = new Color(0xF59E0B);
    /**
     * Indexed by rank minus one, so only ranks 1 to 3 get a medal in leaderboard rows.
     */
    private static final String[] MEDALS = {"🥇", "🥈", "🥉"};
    /**
     * Rows per leaderboard page; 25 entries give ceil(25 / 10) = 3 pages of 10, 10 and 5 rows.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Lifetime of a pagination session, counted from when the leaderboard message is posted rather
     * than from the last click.
     */
    private static final long BUTTON_TIMEOUT_SECONDS = 60;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int before it is
     * widened to long.
     */
    private static final long CACHE_TTL_MS = 24 * 60 * 60 * 1000;
    /**
     * One client shared by all name lookups; resolveUsername uses its blocking send, so the
     * calling thread waits on the network.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    /**
     * Assigned on the bot thread once the client is built, so it stays null until then and again
     * after a failed start or shutdown.
     */
    private JDA jda;
    private final RankingManager rankingManager;
    /**
     * When null or empty, !rank commands are accepted in any channel.
     */
    private final String channelId;
    private TournamentManager tournamentManager;
    private LinkManager linkManager;

    /**
     * Maps a dashed UUID string to a fetched name and its fetch time; stale entries are
     * overwritten on the next successful lookup, never removed.
     */
    private final ConcurrentHashMap<String, CachedName> usernameCache = new ConcurrentHashMap<>();
    /**
     * Keyed by the id of the leaderboard message, because button events only identify the message
     * they belong to.
     */
    private final ConcurrentHashMap<String, PaginationSession> paginationSessions = new ConcurrentHashMap<>();
    /**
     * Single daemon thread for session timeouts, so pending timeouts never keep the JVM alive;
     * shutdown cancels them with shutdownNow.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "CArena-BotScheduler");
        t.setDaemon(true);
        return t;
    });

    public DiscordBotManager(RankingManager rankingManager, String channelId) {
        this.rankingManager = rankingManager;
        this.channelId = channelId;
    }

    public void setTournamentManager(TournamentManager tm) {
        this.tournamentManager = tm;
    }

    public void setLinkManager(LinkManager lm) {
        this.linkManager = lm;
    }

    public JDA getJda() {
        return jda;
    }

    private boolean isInTournamentChannel(MessageReceivedEvent event) {
        // An empty configured list means every channel counts as a tournament channel.
        List<? extends String> ids = CarenaConfig.CONFIG.tournamentChannelIds.get();
        if (ids.isEmpty()) return true; // allow all if not configured
        return ids.contains(event.getChannel().getId());
    }

    private boolean isInAdminChannel(MessageReceivedEvent event) {
        String adminId = CarenaConfig.CONFIG.tournamentAdminChannelId.get();
        // With no admin channel configured, only the first tournament channel qualifies, and only
        // for members holding ADMINISTRATOR.
        if (adminId == null || adminId.isEmpty()) {
            // Fall back to first channel ID in list, a public channel: only server administrators there
            List<? extends String> ids = CarenaConfig.CONFIG.tournamentChannelIds.get();
            // getMember is null outside a guild, which makes the check false there.
            return !ids.isEmpty() && ids.get(0).equals(event.getChannel().getId())
                    && event.getMember() != null && event.getMember().hasPermission(Permission.ADMINISTRATOR);
        }
        // When an admin channel is configured, anyone posting in it passes; no permission is
        // checked.
        return adminId.equals(event.getChannel().getId());
    }

    public void start(String token) {
        // Building and awaitReady run on a separate daemon thread so the caller is not blocked;
        // getJda can return null until the bot is ready.
        Thread botThread = new Thread(() -> {
            try {
                // MESSAGE_CONTENT is requested so getContentRaw carries the command text that
                // onMessageReceived matches on.
                jda = JDABuilder.createLight(token,
                                GatewayIntent.GUILD_MESSAGES,
                                GatewayIntent.MESSAGE_CONTENT,
                                GatewayIntent.GUILD_MESSAGE_POLLS)
                        .addEventListeners(this)
                        .build();

                jda.awaitReady();
                LOGGER.info("[CArena] Discord bot online as {}", jda.getSelfUser().getName());
            } catch (Exception e) {
                LOGGER.error("[CArena] Discord bot failed to start: {}", e.getMessage());
                // Resets the client on any startup failure, so shutdown and getJda callers see no
                // bot.
                jda = null;
            }
        }, "CArena-DiscordBot");
        botThread.setDaemon(true);
        botThread.start();
    }

    public void shutdown() {
        // The scheduler stops first, so no pending timeout tries to edit a message through a
        // client that is closing.
        scheduler.shutdownNow();
        paginationSessions.clear();
        if (jda != null) {
            LOGGER.info("[CArena] Shutting down Discord bot...");
            jda.shutdown();
            try {
                // Waits up to 5 seconds for a graceful close, then forces it.
                if (!jda.awaitShutdown(5, TimeUnit.SECONDS)) {
                    jda.shutdownNow();
                }
            } catch (InterruptedException e) {
                jda.shutdownNow();
                // Restores the interrupt flag after the forced close, so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            jda = null;
        }
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // Ignores every bot author, including this bot's own replies.
        if (event.getAuthor().isBot()) return;

        String content = event.getMessage().getContentRaw().trim();

        // !linkar works in any channel
        if (linkManager != null && content.toLowerCase().startsWith("!linkar ")) {
            String code = content.substring("!linkar ".length()).trim();
            handleLinkCommand(event, code);
            return;
        }

        // Tournament commands — only in tournamentChannelIds
        if (tournamentManager != null && isInTournamentChannel(event)) {
            if (content.equalsIgnoreCase("!banlist")) {
                handleBanListCommand(event);
                return;
            }
            if (content.equalsIgnoreCase("!torneio")) {
                handleTorneioCommand(event);
                return;
            }
            if (content.equalsIgnoreCase("!tournament history")) {
                handleTournamentHistoryCommand(event);
                return;
            }
        }

        // Admin tournament commands — only in tournamentAdminChannelId
        if (tournamentManager != null && isInAdminChannel(event)) {
            if (content.equalsIgnoreCase("!tournament confirm")) {
                // Admin commands reply with a fixed confirmation after calling the manager; the
                // reply does not depend on what the call did.
                tournamentManager.confirmTournament();
                event.getChannel().sendMessage("Torneio confirmado e anunciado!").queue();
                return;
            }
            if (content.toLowerCase().startsWith("!tournament override day ")) {
                String day = content.substring("!tournament override day ".length()).trim();
                tournamentManager.handleAdminOverride("day", day);
                event.getChannel().sendMessage("Dia definido: " + day).queue();
                return;
            }
            if (content.toLowerCase().startsWith("!tournament override time ")) {
                String time = content.substring("!tournament override time ".length()).trim();
                tournamentManager.handleAdminOverride("time", time);
                event.getChannel().sendMessage("Horario definido: " + time).queue();
                return;
            }
            if (content.equalsIgnoreCase("!closeenrollment") || content.equalsIgnoreCase("!fecharinscricao")) {
                tournamentManager.closeEnrollment();
                event.getChannel().sendMessage(CarenaLang.get("carena.enrollment.status_closed")).queue();
                return;
            }
        }

        // !rank commands — only in configured channel, if one is set
        if (channelId != null && !channelId.isEmpty() && !event.getChannel().getId().equals(channelId)) return;

        if (content.equalsIgnoreCase("!rank")) {
            handleRankCommand(event, null);
        } else if (content.toLowerCase().startsWith("!rank ")) {
            // 6 is the length of "!rank ", so "!rank Steve" yields "Steve"; a name that trims to
            // empty is ignored silently.
            String playerName = content.substring(6).trim();
            if (!playerName.isEmpty()) {
                handleRankCommand(event, playerName);
            }
        }
    }

    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        // Enrollment button — handled separately from pagination
        if ("tournament_enroll".equals(event.getComponentId())) {
            // The reply is deferred as ephemeral first, so the enrollment answer goes through the
            // interaction hook and only the clicker sees it.
            event.deferReply(true).queue();
            handleEnrollButton(event);
            return;
        }

        String messageId = event.getMessageId();
        PaginationSession session = paginationSessions.get(messageId);
        // No session exists once the timeout has removed it, or for messages posted before a
        // restart.
        if (session == null) {
            event.reply(CarenaLang.get("carena.discord.session_expired")).setEphemeral(true).queue();
            return;
        }

        // Only the user who requested the leaderboard may turn its pages.
        if (!event.getUser().getId().equals(session.userId)) {
            event.reply(CarenaLang.get("carena.discord.use_own_rank")).setEphemeral(true).queue();
            return;
        }

        String componentId = event.getComponentId();
        if ("rank_prev".equals(componentId)) {
            // Clamped on both ends; with 3 pages, "next" on page index 2 stays at 2.
            session.currentPage = Math.max(0, session.currentPage - 1);
        } else if ("rank_next".equals(componentId)) {
            session.currentPage = Math.min(session.pages.size() - 1, session.currentPage + 1);
        }

        // Edits the same message and rebuilds the buttons, so their disabled state matches the new
        // page.
        event.editMessageEmbeds(session.pages.get(session.currentPage))
                .setComponents(ActionRow.of(buildButtons(session)))
                .queue();
    }

    private void handleEnrollButton(ButtonInteractionEvent event) {
        // Missing managers are reported to the user as closed enrollment.
        if (tournamentManager == null || linkManager == null) {
            event.getHook().sendMessage(CarenaLang.get("carena.enrollment.closed")).queue();
            return;
        }
        String discordUserId = event.getUser().getId();
        EnrollResult result = tournamentManager.tryEnroll(discordUserId, linkManager);
        // The position and maxSlots from the result fill the already-enrolled and confirmed
        // messages.
        switch (result.status()) {
            case NOT_LINKED -> event.getHook().sendMessage(CarenaLang.get("carena.enrollment.not_linked")).queue();
            case ALREADY_ENROLLED -> event.getHook().sendMessage(CarenaLang.get("carena.enrollment.already_enrolled", result.position(), result.maxSlots())).queue();
            case CLOSED -> event.getHook().sendMessage(CarenaLang.get("carena.enrollment.closed")).queue();
            case SUCCESS -> event.getHook().sendMessage(CarenaLang.get("carena.enrollment.confirmed", result.position(), result.maxSlots())).queue();
        }
    }

    private void handleLinkCommand(MessageReceivedEvent event, String code) {
        String discordUserId = event.getAuthor().getId();
        String discordName = event.getAuthor().getName();

        // The regex must match the whole string, so exactly six digits pass; "12345" and "1234567"
        // are both rejected.
        if (!code.matches("\\d{6}")) {
            event.getChannel().sendMessage(discordName + ", codigo invalido. Use o codigo de 6 digitos gerado com `/carena link` no jogo.").queue();
            return;
        }

        // A non-null UUID means the link succeeded; null covers both unknown and expired codes.
        UUID minecraftUuid = linkManager.tryLink(code, discordUserId, jda);
        if (minecraftUuid != null) {
            EmbedBuilder eb = new EmbedBuilder()
                    .setTitle("Conta Vinculada!")
                    .setDescription(discordName + ", sua conta do Discord foi vinculada com sucesso ao Minecraft!\n\n**UUID:** `" + minecraftUuid + "`")
                    .setColor(new Color(0x57F287))
                    .setTimestamp(Instant.now())
                    .setFooter("CobblemonArena — Link");
            event.getChannel().sendMessageEmbeds(eb.build()).queue();
        } else {
            event.getChannel().sendMessage(discordName + ", codigo invalido ou expirado. Gere um novo codigo com `/carena link` no jogo.").queue();
        }
    }

    private void handleBanListCommand(MessageReceivedEvent event) {
        List<String> bans = tournamentManager.getBanList();
        EmbedBuilder embed = new EmbedBuilder()
                .setTitle(CarenaLang.get("carena.discord.banlist_header"))
                .setColor(EMBED_COLOR);

        if (bans.isEmpty()) {
            embed.setDescription(CarenaLang.get("carena.tournament.banlist_empty"));
        } else {
            StringBuilder sb = new StringBuilder();
            for (String ban : bans) {
                // Each banned entry becomes one localized line of the embed description.
                sb.append(CarenaLang.get("carena.tournament.banlist_entry", ban)).append("\n");
            }
            embed.setDescription(sb.toString());
        }
        event.getChannel().sendMessageEmbeds(embed.build()).queue();
    }

    private void handleTorneioCommand(MessageReceivedEvent event) {
        TournamentRecord record = tournamentManager.getRecord();
        EmbedBuilder embed = new EmbedBuilder()
                .setTitle(CarenaLang.get("carena.discord.torneio_header"))
                .setColor(EMBED_COLOR);

        // Any state other than ANNOUNCED or IDLE is shown as polls open.
        if (record.getStatus() == TournamentState.ANNOUNCED) {
            embed.setDescription(CarenaLang.get("carena.tournament.status_announced",
                    record.getScheduledDate(), record.getScheduledTime()));
        } else if (record.getStatus() == TournamentState.IDLE) {
            embed.setDescription(CarenaLang.get("carena.discord.torneio_none"));
        } else {
            embed.setDescription(CarenaLang.get("carena.tournament.status_polls_open"));
        }
        event.getChannel().sendMessageEmbeds(embed.build()).queue();
    }

    private void handleTournamentHistoryCommand(MessageReceivedEvent event) {
        TournamentRecord record = tournamentManager.getRecord();
        List<TournamentRecord.TournamentHistory> history = record.getHistory();
        EmbedBuilder embed = new EmbedBuilder()
                .setTitle(CarenaLang.get("carena.discord.tournament_history_header"))
                .setColor(EMBED_COLOR);

        if (history.isEmpty()) {
            embed.setDescription(CarenaLang.get("carena.discord.tournament_history_empty"));
        } else {
            // Keeps at most the last 10 entries; with 14 entries, start is 4 and the loop prints
            // indices 13 down to 4, newest first.
            int start = Math.max(0, history.size() - 10);
            List<TournamentRecord.TournamentHistory> recent = history.subList(start, history.size());
            StringBuilder sb = new StringBuilder();
            for (int i = recent.size() - 1; i >= 0; i--) {
                TournamentRecord.TournamentHistory h = recent.get(i);
                // A week with no bans prints "nenhum" instead of an empty list.
                String bansStr = h.getBans().isEmpty() ? "nenhum" : String.join(", ", h.getBans());
                sb.append(CarenaLang.get("carena.discord.tournament_history_entry",
                        h.getWeek(), h.getDay(), h.getTime(), bansStr)).append("\n");
            }
            embed.setDescription(sb.toString());
        }
        event.getChannel().sendMessageEmbeds(embed.build()).queue();
    }

    private void handleRankCommand(MessageReceivedEvent event, String playerSearch) {
        // Every call resolves the name of every record, which can mean one blocking HTTP request
        // per uncached player on the event thread.
        Map<UUID, PlayerRecord> allRecords = rankingManager.getAllRecords();

        if (allRecords.isEmpty()) {
            event.getChannel().sendMessage(CarenaLang.get("carena.discord.empty_ranking")).queue();
            return;
        }

        List<RankEntry> entries = new ArrayList<>();
        for (Map.Entry<UUID, PlayerRecord> entry : allRecords.entrySet()) {
            String uuid = entry.getKey().toString();
            PlayerRecord rec = entry.getValue();
            String name = resolveUsername(uuid);
            int elo = rec.getElo();
            Division div = DivisionManager.getDivision(elo);

            String divDisplay;
            // Players still in placement show their match progress instead of a division badge.
            if (!rec.isPlacementComplete()) {
                divDisplay = CarenaLang.get("carena.discord.placement_status",
                        rec.getPlacementMatchesPlayed(),
                        PlayerRecord.PLACEMENT_MATCHES_REQUIRED);
            } else {
                divDisplay = div.badge + " " + div.displayName;
            }

            entries.add(new RankEntry(uuid, name, rec.getWins(), rec.getLosses(), elo, divDisplay, rec.isPlacementComplete()));
        }

        // Sorts by Elo descending, then wins descending; List.sort is stable, so full ties keep
        // the order the map iterated them in.
        entries.sort(Comparator.comparingInt(RankEntry::elo).reversed()
                .thenComparing(Comparator.comparingInt(RankEntry::wins).reversed()));

        for (int i = 0; i < entries.size(); i++) {
            // Ranks are 1-based positions after the sort, so two players with equal Elo and wins
            // still get different ranks.
            entries.get(i).rank = i + 1;
        }

        if (playerSearch != null) {
            handlePlayerSearch(event, entries, playerSearch);
        } else {
            handleFullLeaderboard(event, entries);
        }
    }

    private void handlePlayerSearch(MessageReceivedEvent event, List<RankEntry> entries, String playerName) {
        RankEntry found = null;
        for (RankEntry entry : entries) {
            // Takes the first case-insensitive match in rank order; when a lookup failed, the name
            // is an 8-character UUID prefix, and searching for that prefix matches it.
            if (entry.name.equalsIgnoreCase(playerName)) {
                found = entry;
                break;
            }
        }

        if (found == null) {
            event.getChannel().sendMessage(CarenaLang.get("carena.discord.player_not_found", playerName)).queue();
            return;
        }

        // The avatar URL takes the UUID without dashes, as the profile lookup does.
        String uuidNoDashes = found.uuid.replace("-", "");
        EmbedBuilder embed = new EmbedBuilder()
                .setTitle(found.name)
                .setColor(EMBED_COLOR)
                .setThumbnail("https://mc-heads.net/avatar/" + uuidNoDashes + "/100")
                .addField(CarenaLang.get("carena.discord.wins"), String.valueOf(found.wins), true)
                .addField(CarenaLang.get("carena.discord.losses"), String.valueOf(found.losses), true)
                .addField(CarenaLang.get("carena.discord.elo"), String.valueOf(found.elo), true)
                .addField(CarenaLang.get("carena.discord.division"), found.divisionDisplay, true)
                .addField(CarenaLang.get("carena.discord.position"), found.rank + "/" + entries.size(), true)
                .setFooter("CobblemonArena")
                .setTimestamp(Instant.now());

        event.getChannel().sendMessageEmbeds(embed.build()).queue();
    }

    private void handleFullLeaderboard(MessageReceivedEvent event, List<RankEntry> entries) {
        List<MessageEmbed> pages = buildLeaderboardPages(entries);

        // A single page is sent without buttons and without creating a session.
        if (pages.size() == 1) {
            event.getChannel().sendMessageEmbeds(pages.get(0)).queue();
            return;
        }

        String userId = event.getAuthor().getId();
        PaginationSession session = new PaginationSession(userId, pages);

        event.getChannel().sendMessageEmbeds(pages.get(0))
                .setComponents(ActionRow.of(buildButtons(session)))
                .queue(message -> {
                    String msgId = message.getId();
                    paginationSessions.put(msgId, session);

                    scheduler.schedule(() -> {
                        // After the timeout the session is dropped and all buttons are stripped;
                        // the error handler swallows failures such as the message having been
                        // deleted.
                        paginationSessions.remove(msgId);
                        message.editMessageComponents().queue(s -> {}, err -> {});
                    }, BUTTON_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                });
    }

    private List<MessageEmbed> buildLeaderboardPages(List<RankEntry> entries) {
        List<MessageEmbed> pages = new ArrayList<>();
        // entries is never empty here because handleRankCommand returns early on no records, so
        // there is at least one page.
        int totalPages = (int) Math.ceil((double) entries.size() / PAGE_SIZE);

        for (int page = 0; page < totalPages; page++) {
            int start = page * PAGE_SIZE;
            int end = Math.min(start + PAGE_SIZE, entries.size());
            List<RankEntry> pageEntries = entries.subList(start, end);

            StringBuilder desc = new StringBuilder();
            // The table sits in a code block so the padded columns line up in a monospaced font.
            desc.append("```\n");
            desc.append(CarenaLang.get("carena.discord.table_header")).append("\n");
            desc.append(CarenaLang.get("carena.discord.table_separator")).append("\n");

            for (RankEntry entry : pageEntries) {
                // Rows without a medal get two spaces as their marker.
                String medal = entry.rank <= 3 ? MEDALS[entry.rank - 1] : "  ";
                String pos = String.format("%2d", entry.rank);
                // Names are cut or padded to exactly 15 characters: "Steve" becomes "Steve" plus
                // 10 spaces, and a 20-character name loses its last 5.
                String name = entry.name.length() > 15 ? entry.name.substring(0, 15) : String.format("%-15s", entry.name);
                // %2d and %5d set minimum widths only, so 100 wins or a six-digit Elo widens that
                // row and shifts its later columns.
                String w = String.format("%2d", entry.wins);
                String l = String.format("%2d", entry.losses);
                String eloStr = String.format("%5d", entry.elo);
                // Division text is fitted to 10 characters the same way as names.
                String divStr = entry.divisionDisplay.length() > 10
                        ? entry.divisionDisplay.substring(0, 10)
                        : String.format("%-10s", entry.divisionDisplay);

                desc.append(medal)
                        .append(pos).append(" | ")
                        .append(name).append(" | ")
                        .append(w).append(" | ")
                        .append(l).append(" | ")
                        .append(eloStr).append(" | ")
                        .append(divStr).append("\n");
            }

            desc.append("```");

            EmbedBuilder embed = new EmbedBuilder()
                    .setTitle(CarenaLang.get("carena.discord.ranking_title"))
                    .setColor(EMBED_COLOR)
                    .setDescription(desc.toString())
                    .setFooter(CarenaLang.get("carena.discord.page_footer",
                            page + 1, totalPages, entries.size()))
                    .setTimestamp(Instant.now());

            pages.add(embed.build());
        }

        return pages;
    }

    private List<Button> buildButtons(PaginationSession session) {
        List<Button> buttons = new ArrayList<>();

        Button prev = Button.secondary("rank_prev", CarenaLang.get("carena.discord.btn_prev"));
        Button next = Button.secondary("rank_next", CarenaLang.get("carena.discord.btn_next"));

        // Previous is disabled on the first page and next on the last; a one-page session would
        // have both disabled.
        if (session.currentPage == 0) prev = prev.asDisabled();
        if (session.currentPage >= session.pages.size() - 1) next = next.asDisabled();

        buttons.add(prev);
        buttons.add(next);

        return buttons;
    }

    private String resolveUsername(String uuid) {
        CachedName cached = usernameCache.get(uuid);
        // A cached name is reused only while it is younger than one day; older entries trigger a
        // fresh lookup.
        if (cached != null && (System.currentTimeMillis() - cached.fetchedAt) < CACHE_TTL_MS) {
            return cached.name;
        }

        String uuidNoDashes = uuid.replace("-", "");
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create("https://sessionserver.mojang.com/session/minecraft/profile/" + uuidNoDashes))
                    .GET()
                    .build();

            HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 200) {
                String body = response.body();
                // Parses by string search, not a JSON parser: it takes the text between the first
                // pair of quotes after the colon that follows the first "name" key.
                int nameIdx = body.indexOf("\"name\"");
                if (nameIdx != -1) {
                    int colonIdx = body.indexOf(":", nameIdx);
                    int firstQuote = body.indexOf("\"", colonIdx + 1);
                    int secondQuote = body.indexOf("\"", firstQuote + 1);
                    if (firstQuote != -1 && secondQuote != -1) {
                        String name = body.substring(firstQuote + 1, secondQuote);
                        // Only successful lookups are cached; a failure is retried on the next
                        // rank command.
                        usernameCache.put(uuid, new CachedName(name, System.currentTimeMillis()));
                        return name;
                    }
                }
            }
        } catch (Exception e) {
            // Every failure (network error, non-200 status, or a body without a quoted name) ends
            // at the fallback below.
            LOGGER.debug("[CArena] Failed to resolve UUID {}: {}", uuid, e.getMessage());
        }

        // Falls back to the first 8 characters of the dashed UUID, which is the first hex group,
        // e.g. "0a1b2c3d" for "0a1b2c3d-...".
        return uuid.length() >= 8 ? uuid.substring(0, 8) : uuid;
    }

    private static class CachedName {
        final String name;
        final long fetchedAt;
        CachedName(String name, long fetchedAt) { this.name = name; this.fetchedAt = fetchedAt; }
    }

    /**
     * The pages are built once at creation, so paging shows a snapshot of the ranking; only
     * currentPage changes, and only through button clicks.
     */
    private static class PaginationSession {
        final String userId;
        final List<MessageEmbed> pages;
        int currentPage = 0;
        PaginationSession(String userId, List<MessageEmbed> pages) { this.userId = userId; this.pages = pages; }
    }

    /**
     * Holds one leaderboard row; rank is filled in after sorting, since it depends on the final
     * order.
     */
    private static class RankEntry {
        final String uuid;
        final String name;
        final int wins;
        final int losses;
        final int elo;
        final String divisionDisplay;
        final boolean placementComplete;
        int rank;

        RankEntry(String uuid, String name, int wins, int losses, int elo, String divisionDisplay, boolean placementComplete) {
            this.uuid = uuid;
            this.name = name;
            this.wins = wins;
            this.losses = losses;
            this.elo = elo;
            this.divisionDisplay = divisionDisplay;
            this.placementComplete = placementComplete;
        }

        /**
         * Accessors that let the Comparator in handleRankCommand use method references.
         */
        int elo() { return elo; }
        int wins() { return wins; }
    }
}
