package com.cyvenor.carena.tournament;

import com.cyvenor.carena.config.CarenaConfig;
import com.cyvenor.carena.duel.DuelManager;
import com.cyvenor.carena.i18n.CarenaLang;
import com.cyvenor.carena.link.LinkManager;
import com.cyvenor.carena.ranking.PlayerRecord;
import com.cyvenor.carena.ranking.RankingManager;
import com.cyvenor.carena.shadow.jda.api.EmbedBuilder;
import com.cyvenor.carena.shadow.jda.api.JDA;
import com.cyvenor.carena.shadow.jda.api.entities.MessageEmbed;
import com.cyvenor.carena.shadow.jda.api.entities.channel.concrete.ThreadChannel;
import com.cyvenor.carena.shadow.jda.api.entities.channel.middleman.GuildMessageChannel;
import com.cyvenor.carena.shadow.jda.api.entities.channel.middleman.MessageChannel;
import com.cyvenor.carena.shadow.jda.api.entities.messages.MessagePoll;
import com.cyvenor.carena.shadow.jda.api.interactions.components.ActionRow;
import com.cyvenor.carena.shadow.jda.api.interactions.components.buttons.Button;
import com.cyvenor.carena.shadow.jda.api.utils.messages.MessagePollBuilder;
import com.cyvenor.carena.shadow.jda.api.utils.messages.MessagePollData;
import com.cyvenor.carena.web.WebApiClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives the weekly tournament cycle: polls, admin confirmation, enrollment, bracket and match
 * execution. Every state change is persisted to tournament.json so init() can resume after a
 * restart.
 */
public class TournamentManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("CArena");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Discord embed gold/amber color */
    private static final Color EMBED_COLOR = new Color(0xF5, 0x9E, 0x0B);

    private TournamentRecord record;
    /**
     * Package-private so tests can point it at a temporary file. When it is null, save() does
     * nothing.
     */
    Path filePath;
    /**
     * Until a supplier is wired, getJda() returns null and every Discord-facing step returns
     * early.
     */
    private Supplier<JDA> jdaSupplier = () -> null;
    private RankingManager rankingManager;
    private DuelManager duelManager;
    private PrizeStore prizeStore;
    private WebApiClient webApiClient;
    private MinecraftServer server;

    // Config values — injectable for tests (default to CarenaConfig at runtime)
    private IntSupplier enrollmentInitialSlotsSupplier =
            () -> CarenaConfig.CONFIG.enrollmentInitialSlots.get();
    private IntSupplier enrollmentMaxSlotsSupplier =
            () -> CarenaConfig.CONFIG.enrollmentMaxSlots.get();
    private IntSupplier enrollmentSlotIncrementSupplier =
            () -> CarenaConfig.CONFIG.enrollmentSlotIncrement.get();
    private IntSupplier bracketAnnounceHoursSupplier =
            () -> CarenaConfig.CONFIG.bracketAnnounceHours.get();
    private IntSupplier maxConcurrentBattlesSupplier =
            () -> CarenaConfig.CONFIG.maxConcurrentBattles.get();

    /** The pending suggestion-reading or result-collection task, cancelled by cancelTournament */
    private ScheduledFuture<?> pollTask;

    /** Watchdog futures keyed by match ID for W.O. cancellation */
    private final Map<Integer, ScheduledFuture<?>> activeWatchdogs = new ConcurrentHashMap<>();

    // Dedicated single-threaded scheduler for tournament timed events
    private final ScheduledExecutorService tournamentScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        // A single daemon thread runs every timed tournament task one after another, so a slow
        // task delays the others. Being a daemon, it does not keep the JVM alive at exit.
        Thread t = new Thread(r, "CArena-TournamentScheduler");
        t.setDaemon(true);
        return t;
    });

    /** No-arg constructor. */
    public TournamentManager() {}

    /** Visible-for-testing constructor — allows injecting a temporary file path. */
    TournamentManager(Path filePath) {
        // Loads state straight away and skips init(), so no server is set and nothing is
        // scheduled.
        this.filePath = filePath;
        this.record = loadOrCreate();
        // Default config suppliers for tests (avoid null config provider)
        setEnrollmentConfigSuppliers(() -> 10, () -> 20, () -> 2);
    }

    /** Visible-for-testing — override enrollment config suppliers for tests. */
    void setEnrollmentConfigSuppliers(IntSupplier initialSlots, IntSupplier maxSlots, IntSupplier slotIncrement) {
        this.enrollmentInitialSlotsSupplier = initialSlots;
        this.enrollmentMaxSlotsSupplier = maxSlots;
        this.enrollmentSlotIncrementSupplier = slotIncrement;
    }

    /** Visible-for-testing — directly set enrollment state for tests. */
    void openEnrollmentForTest(int initialSlots, long closesAt) {
        this.record.setEnrollmentPhase(TournamentPhase.ENROLLMENT_OPEN);
        this.record.setMaxSlots(initialSlots);
        this.record.getEnrolledPlayers().clear();
        this.record.setEnrollmentClosesAt(closesAt);
        save();
    }

    /** Sets the supplier used to obtain the JDA instance */
    public void setJda(Supplier<JDA> jdaSupplier) {
        this.jdaSupplier = jdaSupplier;
    }

    /** Returns the JDA instance from the configured supplier. */
    public JDA getJda() {
        return jdaSupplier.get();
    }

    /** Wires RankingManager for ELO-based bracket seeding */
    public void setRankingManager(RankingManager rankingManager) {
        this.rankingManager = rankingManager;
    }

    /** Wires DuelManager for tournament match dispatch */
    public void setDuelManager(DuelManager duelManager) {
        this.duelManager = duelManager;
    }

    /** Wires PrizeStore for champion prize payouts */
    public void setPrizeStore(PrizeStore prizeStore) {
        this.prizeStore = prizeStore;
    }

    public PrizeStore getPrizeStore() {
        return prizeStore;
    }

    /** Wires WebApiClient for trophy upload on championship */
    public void setWebApiClient(WebApiClient webApiClient) {
        this.webApiClient = webApiClient;
    }

    public WebApiClient getWebApiClient() {
        return webApiClient;
    }

    /** Visible-for-testing — override bracket announce hours supplier */
    void setBracketAnnounceHoursSupplier(IntSupplier s) {
        this.bracketAnnounceHoursSupplier = s;
    }

    /** Visible-for-testing — override max concurrent battles supplier */
    void setMaxConcurrentBattlesSupplier(IntSupplier s) {
        this.maxConcurrentBattlesSupplier = s;
    }

    /** Loads state and reschedules pending tournament tasks */
    public void init(MinecraftServer server) {
        this.server = server;
        // State is kept per world, under the world root's carena folder.
        Path carenaDir = server.getWorldPath(LevelResource.ROOT).resolve("carena");
        try {
            Files.createDirectories(carenaDir);
        } catch (IOException e) {
            LOGGER.error("[CArena] Failed to create carena directory: {}", e.getMessage());
        }
        this.filePath = carenaDir.resolve("tournament.json");
        this.record = loadOrCreate();
        LOGGER.info("[CArena] TournamentManager initialized, state: {}", record.getStatus());

        // Resume based on current state
        long now = Instant.now().getEpochSecond();
        // pollExpiresAt is stored in epoch seconds, while enrollmentClosesAt below is in epoch
        // milliseconds.
        long expiresAt = record.getPollExpiresAt();

        switch (record.getStatus()) {
            case IDLE -> scheduleSaturdayPoll();
            case POLLS_OPEN -> {
                // Suggestion reading is due 12h before poll expiration
                long halfPoint = expiresAt - (12 * 3600L); // 12 hours before expiration
                // The day and time polls last 24h from posting, so halfPoint is the 12h mark.
                // Example: posted at T means expiry at T+86400 and halfPoint at T+43200.
                if (now < halfPoint) {
                    // Before 12h mark: reschedule suggestion reading for the remaining time
                    long delayToHalf = halfPoint - now;
                    LOGGER.info("[CArena] Resuming POLLS_OPEN: scheduling suggestion reading in {}s", delayToHalf);
                    pollTask = tournamentScheduler.schedule(this::readSuggestionsAndPostBanPoll, delayToHalf, TimeUnit.SECONDS);
                } else if (now < expiresAt) {
                    // Between 12h mark and expiration: read suggestions immediately
                    LOGGER.info("[CArena] Resuming POLLS_OPEN: past 12h mark, reading suggestions immediately");
                    pollTask = tournamentScheduler.schedule(this::readSuggestionsAndPostBanPoll, 0, TimeUnit.SECONDS);
                } else {
                    // Past expiration: collect results now
                    LOGGER.info("[CArena] Resuming POLLS_OPEN: polls expired, collecting results immediately");
                    // Once the polls have expired, the ban poll step is skipped entirely and
                    // results are collected straight away.
                    pollTask = tournamentScheduler.schedule(this::collectAllResults, 0, TimeUnit.SECONDS);
                }
            }
            case SUGGESTION_THREAD_OPEN -> {
                LOGGER.info("[CArena] Resuming SUGGESTION_THREAD_OPEN: reading suggestions immediately");
                pollTask = tournamentScheduler.schedule(this::readSuggestionsAndPostBanPoll, 0, TimeUnit.SECONDS);
            }
            case BAN_POLL_OPEN -> {
                if (now < expiresAt) {
                    long delay = expiresAt - now;
                    LOGGER.info("[CArena] Resuming BAN_POLL_OPEN: collecting results in {}s", delay);
                    pollTask = tournamentScheduler.schedule(this::collectAllResults, delay, TimeUnit.SECONDS);
                } else {
                    LOGGER.info("[CArena] Resuming BAN_POLL_OPEN: polls expired, collecting results immediately");
                    pollTask = tournamentScheduler.schedule(this::collectAllResults, 0, TimeUnit.SECONDS);
                }
            }
            case AWAITING_ADMIN -> LOGGER.info("[CArena] Awaiting admin confirmation");
            case ANNOUNCED -> LOGGER.info("[CArena] Tournament already announced");
        }

        // Each recovery below acts on the phase found at start: closeEnrollment() and the bracket
        // announcement already schedule the steps after them.
        TournamentPhase resumedPhase = record.getEnrollmentPhase();

        // Recover enrollment state if in ENROLLMENT_OPEN
        if (resumedPhase == TournamentPhase.ENROLLMENT_OPEN) {
            long closesAt = record.getEnrollmentClosesAt();
            // A close time of 0 means it was never set, and no close happens. A past close time
            // closes enrollment now, which also schedules the bracket announcement.
            if (closesAt > 0 && closesAt > System.currentTimeMillis()) {
                long delayMs = closesAt - System.currentTimeMillis();
                tournamentScheduler.schedule(this::closeEnrollment, delayMs, TimeUnit.MILLISECONDS);
                LOGGER.info("[CArena] Enrollment recovery: auto-close scheduled in {}ms", delayMs);
            } else if (closesAt > 0) {
                // Close time already past — close immediately
                closeEnrollment();
                LOGGER.info("[CArena] Enrollment recovery: closing enrollment (past due)");
            }
        }

        // Recover enrollment state if in ENROLLMENT_CLOSED (reschedule bracket announcement)
        if (resumedPhase == TournamentPhase.ENROLLMENT_CLOSED) {
            scheduleBracketAnnouncement();
            LOGGER.info("[CArena] Rescheduled bracket announcement after restart");
        }

        // Recover RUNNING state — reset IN_PROGRESS matches, re-dispatch on the server thread
        if (resumedPhase == TournamentPhase.RUNNING) {
            LOGGER.info("[CArena] RUNNING state detected on restart — recovering execution engine");
            recoverRunningState();
            if (server != null) {
                // Recovery dispatch is sent to the server thread and resumes at the persisted
                // currentRound rather than round 0.
                server.execute(() -> dispatchRoundMatches(record.getCurrentRound()));
            }
        }

        // Recover BRACKET_ANNOUNCED phase — reschedule tournament day execution
        if (resumedPhase == TournamentPhase.BRACKET_ANNOUNCED) {
            scheduleTournamentDay();
            LOGGER.info("[CArena] Rescheduled tournament day after restart (BRACKET_ANNOUNCED)");
        }

        // Restore queue lock persisted in JSON
        if (record.isQueueLocked() && duelManager != null) {
            duelManager.setTournamentLockSilent(true);
            LOGGER.info("[CArena] Queue lock restored from tournament state");
        }
        // For RUNNING state without the queueLocked flag, set it
        if (record.getEnrollmentPhase() == TournamentPhase.RUNNING && !record.isQueueLocked()) {
            // A RUNNING tournament always needs the queue locked, even if the persisted flag was
            // lost.
            record.setQueueLocked(true);
            if (duelManager != null) duelManager.setTournamentLockSilent(true);
            save();
            LOGGER.info("[CArena] Queue lock auto-set for RUNNING tournament state");
        }
    }

    /** Loads tournament.json — returns fresh record if the file does not exist or cannot be read */
    private TournamentRecord loadOrCreate() {
        // An unreadable or empty file gives a fresh record. The broken file stays on disk until
        // the next save() overwrites it.
        if (filePath != null && Files.exists(filePath)) {
            try (BufferedReader reader = Files.newBufferedReader(filePath)) {
                TournamentRecord loaded = GSON.fromJson(reader, TournamentRecord.class);
                if (loaded != null) {
                    loaded.fixNullsAfterLoad();
                    return loaded;
                }
            } catch (Exception e) {
                LOGGER.error("[CArena] Failed to load tournament.json: {}", e.getMessage());
            }
            return new TournamentRecord();
        }
        LOGGER.info("[CArena] No tournament.json found, starting fresh");
        return new TournamentRecord();
    }

    /** Atomic write to tournament.json via a temp file */
    void save() {
        if (filePath == null) {
            LOGGER.warn("[CArena] TournamentManager.save() called before init()");
            return;
        }
        // The temp file sits in the same directory so the move can be an atomic rename. A failed
        // write therefore leaves the previous tournament.json intact.
        Path tmpPath = filePath.resolveSibling("tournament.json.tmp");
        try (BufferedWriter writer = Files.newBufferedWriter(tmpPath)) {
            GSON.toJson(record, writer);
        } catch (IOException e) {
            LOGGER.error("[CArena] Failed to write tournament temp file: {}", e.getMessage());
            return;
        }
        try {
            try {
                Files.move(tmpPath, filePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Where atomic moves are unsupported, a plain replace is used instead, and a crash
                // during it may leave a partial file.
                Files.move(tmpPath, filePath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            LOGGER.error("[CArena] Failed to save tournament.json: {}", e.getMessage());
        }
    }

    /**
     * Adds a Pokémon to the ban list if not already present (case-insensitive check).
     * Returns true if the Pokémon was added, false if already banned.
     * Saves immediately after mutation.
     */
    public boolean addBan(String pokemon) {
        // Bans are stored lower-case, and lookups ignore case. "Mewtwo" and "mewtwo" count as the
        // same entry.
        String lower = pokemon.toLowerCase();
        boolean exists = record.banList.stream()
            .anyMatch(p -> p.equalsIgnoreCase(lower));
        if (exists) {
            return false;
        }
        record.banList.add(lower);
        save();
        return true;
    }

    /**
     * Removes a Pokémon from the ban list (case-insensitive match).
     * Returns true if the Pokémon was found and removed, false if not in list.
     * Saves immediately after mutation.
     */
    public boolean removeBan(String pokemon) {
        boolean removed = record.banList.removeIf(
            p -> p.equalsIgnoreCase(pokemon)
        );
        if (removed) {
            save();
        }
        return removed;
    }

    /** Returns the current ban list as unmodifiable list */
    public List<String> getBanList() {
        // This is a read-only view over the live list, so it reflects later additions and
        // removals.
        return Collections.unmodifiableList(record.banList);
    }

    /** Transitions state and saves immediately */
    public void transitionTo(TournamentState newState) {
        record.setStatus(newState);
        save();
    }

    /** Returns the current record (for status display) */
    public TournamentRecord getRecord() {
        return record;
    }

    /**
     * Schedules the next runSaturdayPolls() call for Saturday at the configured hour.
     * Uses one-shot scheduling on the tournament scheduler.
     */
    private void scheduleSaturdayPoll() {
        int pollHour = CarenaConfig.CONFIG.tournamentPollHour.get();
        long delayMs = computeDelayToNextSaturday(pollHour, ZoneId.systemDefault());
        LOGGER.info("[CArena] Next Saturday poll scheduled in {} ms (~{} hours)",
                delayMs, delayMs / 3_600_000);
        tournamentScheduler.schedule(this::runSaturdayPolls, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Computes milliseconds until the next Saturday at hourOfDay in the given zone.
     */
    public long computeDelayToNextSaturday(int hourOfDay, ZoneId zone) {
        return computeDelayToNextSaturday(hourOfDay, zone, ZonedDateTime.now(zone));
    }

    /**
     * Package-private variant accepting an explicit starting point for unit tests.
     * If now is already Saturday at or after hourOfDay, returns delay until next Saturday.
     */
    long computeDelayToNextSaturday(int hourOfDay, ZoneId zone, ZonedDateTime now) {
        // Example with hourOfDay 14: on Saturday at 10:00 the delay is 4h. On Saturday at 15:00,
        // or exactly at 14:00, the target becomes the following Saturday at 14:00. An hour outside
        // 0–23 makes withHour throw.
        ZonedDateTime nextSat = now
                .with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY))
                .withHour(hourOfDay)
                .withMinute(0)
                .withSecond(0)
                .withNano(0);
        // If nextOrSame returned today at or before the scheduled time, fast-forward one week
        if (!nextSat.isAfter(now)) {
            nextSat = nextSat.plusWeeks(1);
        }
        // The delay is measured in the given zone, so a DST change in between shifts the
        // wall-clock gap by an hour.
        return Duration.between(now, nextSat).toMillis();
    }

    /**
     * Counts occurrences of each suggestion message and returns the top 10 most
     * mentioned. Pure function — no side effects, no Discord dependencies.
     * Input: list of message content strings from the suggestion thread.
     * Output: list of up to 10 lower-cased suggestions sorted descending by mention count.
     */
    public List<String> countSuggestions(List<String> messages) {
        if (messages == null || messages.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, Integer> counts = new HashMap<>();
        for (String msg : messages) {
            String trimmed = msg.trim();
            // Each whole trimmed message is one suggestion key. Blank messages are ignored.
            if (trimmed.isEmpty()) continue;
            String lower = trimmed.toLowerCase();
            counts.merge(lower, 1, Integer::sum);
        }
        // Ties in count come out in HashMap iteration order, so which equal-count entries make the
        // cut of 10 is unspecified.
        return counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(10)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Posts the day and time polls and a suggestion thread to all configured tournament channels.
     * Channels that do not exist are skipped. Schedules suggestion reading in 12h.
     */
    public void runSaturdayPolls() {
        if (getJda() == null) {
            LOGGER.warn("[CArena] runSaturdayPolls() called but JDA is null — bot not initialized");
            return;
        }
        if (record.getStatus() != TournamentState.IDLE) {
            LOGGER.warn("[CArena] runSaturdayPolls() called but status is {} — skipping duplicate run", record.getStatus());
            return;
        }

        List<? extends String> channelIds = CarenaConfig.CONFIG.tournamentChannelIds.get();
        if (channelIds == null || channelIds.isEmpty()) {
            LOGGER.warn("[CArena] runSaturdayPolls() — no tournament channel IDs configured, skipping");
            return;
        }

        // Compute week-based year and week for this poll
        String pollWeek = ZonedDateTime.now(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("YYYY-'W'ww"));
        // Y and w are the week-based year and week-of-year, which depend on the default locale.
        // Around New Year the year part can differ from the calendar year.
        record.setCurrentPollWeek(pollWeek);
        // Expiry matches the 24h poll duration, so resume logic in init() can measure against it.
        record.setPollExpiresAt(Instant.now().getEpochSecond() + 86400L); // 24h

        // Build day poll
        MessagePollData dayPoll = MessagePollData.builder("Qual o dia do torneio?")
                .addAnswer("Sexta-feira")
                .addAnswer("S\u00e1bado")
                .addAnswer("Domingo")
                .setDuration(24, TimeUnit.HOURS)
                .setMultiAnswer(false)
                .build();

        // Build time poll at 2-hour intervals
        MessagePollData timePoll = MessagePollData.builder("Qual o horario do torneio?")
                .addAnswer("14:00")
                .addAnswer("16:00")
                .addAnswer("18:00")
                .addAnswer("20:00")
                .addAnswer("22:00")
                .setDuration(24, TimeUnit.HOURS)
                .setMultiAnswer(false)
                .build();

        // Compute tournament ordinal for announcement
        int nextNumber = record.getTournamentCount() + 1;
        String ordinal = toOrdinalPtBr(nextNumber);

        String intro = "\uD83C\uDFC6 **Ola, Treinadores de Pokemon do Servidor Exemplo!** \uD83C\uDFC6\n\n" +
                "Esta aberta a votacao para o **" + ordinal + " Torneio do Servidor**! " +
                "Vote nas suas preferencias de dia e horario abaixo. Boa sorte a todos!";

        for (String channelId : channelIds) {
            MessageChannel channel = getJda().getChannelById(MessageChannel.class, channelId);
            if (channel == null) {
                LOGGER.warn("[CArena] Tournament channel {} not found — skipping", channelId);
                continue;
            }

            // Post intro text in channel (no poll on this one — just announcement)
            channel.sendMessage(intro).queue(
                null,
                err -> LOGGER.error("[CArena] Failed to post intro in channel {}: {}", channelId, err.getMessage())
            );

            // Post day poll
            channel.sendMessage("Votacao de dia!")
                    .setPoll(dayPoll)
                    .queue(msg -> {
                        // This runs on a JDA callback thread after runSaturdayPolls has already
                        // returned.
                        record.dayPollMessageIds.put(channelId, msg.getId());
                        save();
                        LOGGER.info("[CArena] Day poll posted in channel {}", channelId);
                    }, err -> LOGGER.error("[CArena] Failed to post day poll in channel {}: {}", channelId, err.getMessage()));

            // Post time poll
            channel.sendMessage("Votacao de horario! \u23F0")
                    .setPoll(timePoll)
                    .queue(msg -> {
                        record.timePollMessageIds.put(channelId, msg.getId());
                        save();
                        LOGGER.info("[CArena] Time poll posted in channel {}", channelId);
                    }, err -> LOGGER.error("[CArena] Failed to post time poll in channel {}: {}", channelId, err.getMessage()));

            // Create suggestion thread on a prompt message
            channel.sendMessage("Sugira Pokemon para banir neste topico!").queue(
                msg -> {
                    msg.createThreadChannel("Sugestoes de Ban").queue(thread -> {
                        record.suggestionThreadIds.put(channelId, thread.getId());
                        save();
                        LOGGER.info("[CArena] Suggestion thread created in channel {}", channelId);
                    }, err -> LOGGER.error("[CArena] Failed to create suggestion thread in {}: {}", channelId, err.getMessage()));
                },
                err -> LOGGER.error("[CArena] Failed to post suggestion prompt in channel {}: {}", channelId, err.getMessage())
            );
        }

        // The state moves to POLLS_OPEN before any send completes. Message and thread IDs reach
        // the record later through the callbacks, and each one saves.
        transitionTo(TournamentState.POLLS_OPEN);

        // Schedule suggestion reading in 12h
        pollTask = tournamentScheduler.schedule(this::readSuggestionsAndPostBanPoll, 12, TimeUnit.HOURS);
        LOGGER.info("[CArena] Saturday polls posted for week {}. Suggestion reading scheduled in 12h.", pollWeek);
    }

    /**
     * Reads suggestion threads, counts Pokémon suggestions, and posts a ban poll.
     * The top 10 most-mentioned Pokémon become ban poll options.
     */
    void readSuggestionsAndPostBanPoll() {
        if (getJda() == null) {
            LOGGER.warn("[CArena] readSuggestionsAndPostBanPoll() called but JDA is null");
            return;
        }

        // Aggregate suggestions across all channels' threads
        Map<String, Integer> aggregatedCounts = new ConcurrentHashMap<>();

        // A concurrent map is used because the history callbacks run on JDA threads and may merge
        // at the same time.
        int validThreadCount = 0;
        // This first pass only counts threads that can still be resolved. Unresolvable threads are
        // skipped in both passes in the same way, which keeps the countdown in step with the reads
        // that are actually queued.
        for (var entry : record.suggestionThreadIds.entrySet()) {
            ThreadChannel thread = getJda().getThreadChannelById(entry.getValue());
            if (thread != null) {
                validThreadCount++;
            }
        }

        // With no resolvable threads, the ban poll is built at once from an empty map, which falls
        // back to the ban list.
        if (validThreadCount == 0) {
            buildAndPostBanPoll(aggregatedCounts);
            return;
        }

        // The countdown starts at the number of threads the first pass could resolve, which equals
        // the number of history reads queued below. If the two counts differed, the ban poll would
        // be posted too early or never. Success and failure callbacks both decrement it, so a
        // failed read still lets the poll go out.
        AtomicInteger remaining = new AtomicInteger(validThreadCount);

        for (var entry : record.suggestionThreadIds.entrySet()) {
            String channelId = entry.getKey();
            String threadId = entry.getValue();

            ThreadChannel thread = getJda().getThreadChannelById(threadId);
            if (thread == null) {
                LOGGER.warn("[CArena] Suggestion thread {} not found (channel {})", threadId, channelId);
                continue;
            }

            // Read up to the first 100 messages of the thread
            thread.getHistoryFromBeginning(100).queue(history -> {
                // Only the first 100 messages of each thread are read, and bot messages, including
                // the prompt, are left out.
                List<String> messages = history.getRetrievedHistory().stream()
                        .filter(msg -> !msg.getAuthor().isBot())
                        .map(msg -> msg.getContentRaw().trim())
                        .filter(s -> !s.isEmpty())
                        .collect(Collectors.toList());

                // Each channel's top suggestions count once toward the aggregate
                List<String> channelTop = countSuggestions(messages);
                // Each channel's top-10 list adds one point per suggestion, so the aggregate
                // rewards breadth across channels rather than raw volume. Example: five mentions
                // in one channel plus one in another give a total of 2, not 6.
                for (String suggestion : channelTop) {
                    aggregatedCounts.merge(suggestion.toLowerCase(), 1, Integer::sum);
                }
                LOGGER.info("[CArena] Read {} suggestions from thread {} in channel {}",
                        messages.size(), threadId, channelId);

                if (remaining.decrementAndGet() == 0) {
                    buildAndPostBanPoll(aggregatedCounts);
                }
            }, err -> {
                LOGGER.error("[CArena] Failed to read suggestion thread {}: {}", threadId, err.getMessage());
                if (remaining.decrementAndGet() == 0) {
                    buildAndPostBanPoll(aggregatedCounts);
                }
            });
        }
    }

    /**
     * Builds and posts the ban poll from aggregated suggestion counts, then transitions
     * the tournament state to BAN_POLL_OPEN and schedules result collection in 12h.
     * If no suggestions exist and the ban list is empty, no poll is posted.
     */
    private void buildAndPostBanPoll(Map<String, Integer> aggregatedCounts) {
        List<String> top10 = aggregatedCounts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(MessagePoll.MAX_ANSWERS)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        if (top10.isEmpty()) {
            LOGGER.info("[CArena] No suggestions found, using existing ban list as ban poll options");
            // When there are no suggestions, the first ten entries of the existing ban list
            // become the poll options.
            top10 = record.banList.stream().limit(MessagePoll.MAX_ANSWERS).collect(Collectors.toList());
        }

        if (top10.isEmpty()) {
            LOGGER.warn("[CArena] No suggestions and no ban list — skipping ban poll");
            // Even with no poll posted, the state and result collection advance so the weekly
            // cycle keeps going.
            transitionTo(TournamentState.BAN_POLL_OPEN);
            record.setPollExpiresAt(Instant.now().getEpochSecond() + 43200L); // 12h
            save();
            pollTask = tournamentScheduler.schedule(this::collectAllResults, 12, TimeUnit.HOURS);
            return;
        }

        // The 12h ban poll ends together with the 24h day and time polls, because it starts at
        // their 12h mark.
        record.setPollExpiresAt(Instant.now().getEpochSecond() + 43200L); // 12h

        MessagePollBuilder banPollBuilder = MessagePollData.builder("Quais Pokemon devem ser banidos?")
                .setDuration(12, TimeUnit.HOURS)
                .setMultiAnswer(true);

        for (String pokemon : top10) {
            banPollBuilder.addAnswer(pokemon.length() > MessagePoll.MAX_ANSWER_TEXT_LENGTH
                    ? pokemon.substring(0, MessagePoll.MAX_ANSWER_TEXT_LENGTH) : pokemon);
        }
        MessagePollData banPoll = banPollBuilder.build();

        List<? extends String> channelIds = CarenaConfig.CONFIG.tournamentChannelIds.get();
        if (channelIds != null) {
            for (String channelId : channelIds) {
                MessageChannel channel = getJda().getChannelById(MessageChannel.class, channelId);
                if (channel == null) {
                    LOGGER.warn("[CArena] Tournament channel {} not found for ban poll", channelId);
                    continue;
                }
                channel.sendMessage("Votacao de Pokemon banidos!")
                        .setPoll(banPoll)
                        .queue(msg -> {
                            record.banPollMessageIds.put(channelId, msg.getId());
                            save();
                            LOGGER.info("[CArena] Ban poll posted in channel {}", channelId);
                        }, err -> LOGGER.error("[CArena] Failed to post ban poll in channel {}: {}", channelId, err.getMessage()));
            }
        }

        transitionTo(TournamentState.BAN_POLL_OPEN);
        // Schedule result collection at the 12h mark
        pollTask = tournamentScheduler.schedule(this::collectAllResults, 12, TimeUnit.HOURS);
        LOGGER.info("[CArena] Ban poll posted with {} options. Result collection scheduled in 12h.", top10.size());
    }

    /**
     * Collects results from the day, time, and ban polls by reading poll answers from Discord,
     * using the first channel that has a day poll.
     */
    void collectAllResults() {
        if (getJda() == null) {
            LOGGER.warn("[CArena] collectAllResults() called but JDA is null");
            return;
        }
        if (record.dayPollMessageIds.isEmpty()) {
            LOGGER.warn("[CArena] collectAllResults() — no day poll message IDs found");
            transitionTo(TournamentState.AWAITING_ADMIN);
            return;
        }

        // Results come from a single channel only, the first key in the map's iteration order.
        // Polls in other channels are not counted.
        String firstChannelId = record.dayPollMessageIds.keySet().iterator().next();
        String dayMsgId = record.dayPollMessageIds.get(firstChannelId);
        String timeMsgId = record.timePollMessageIds.get(firstChannelId);
        // This may be null if that channel's ban poll never posted, in which case only day and
        // time are processed.
        String banMsgId = record.banPollMessageIds.isEmpty() ? null :
                record.banPollMessageIds.get(firstChannelId);
        // The polls are read one after another. processResults runs only after every read it
        // depends on has delivered answers.

        // Read day poll result
        readPollResult(firstChannelId, dayMsgId, (dayAnswers) -> {
            // After reading day, read time poll
            if (timeMsgId != null) {
                readPollResult(firstChannelId, timeMsgId, (timeAnswers) -> {
                    // After reading time, read ban poll
                    if (banMsgId != null) {
                        readPollResult(firstChannelId, banMsgId, (banAnswers) -> {
                            processResults(dayAnswers, timeAnswers, banAnswers);
                        }, 0);
                    } else {
                        // No ban poll exists — process day + time only
                        processResults(dayAnswers, timeAnswers, Collections.emptyList());
                    }
                }, 0);
            } else {
                // No time poll ID — process day only
                processResults(dayAnswers, Collections.emptyList(), Collections.emptyList());
            }
        }, 0);
    }

    /**
     * Retries reading a finalized poll up to 10 times with 30-second delays, then reads
     * the answers anyway. Discord may lag before finalizing a poll after it expires.
     *
     * @param channelId The channel containing the poll message
     * @param messageId The poll message ID
     * @param onResults Callback that receives the list of poll answers
     * @param retryCount Current retry attempt (0 = first attempt)
     */
    void readPollResult(String channelId, String messageId, Consumer<List<MessagePoll.Answer>> onResults,
                        int retryCount) {
        if (getJda() == null) {
            LOGGER.warn("[CArena] readPollResult() called but JDA is null");
            return;
        }
        MessageChannel channel = getJda().getChannelById(MessageChannel.class, channelId);
        if (channel == null) {
            LOGGER.warn("[CArena] readPollResult() — channel {} not found", channelId);
            return;
        }

        // If the channel, message or poll cannot be found, onResults is never called, and the
        // chain in collectAllResults stops where it is.
        channel.retrieveMessageById(messageId).queue(msg -> {
            MessagePoll poll = msg.getPoll();
            if (poll == null) {
                LOGGER.warn("[CArena] readPollResult() — no poll on message {} in channel {}", messageId, channelId);
                return;
            }

            // Ten retries 30s apart means reading continues for about five minutes after the first
            // try before partial counts are accepted.
            if (!poll.isFinalizedVotes() && retryCount < 10) {
                LOGGER.debug("[CArena] Poll {} not finalized yet, retrying in 30s (attempt {}/10)", messageId, retryCount + 1);
                pollTask = tournamentScheduler.schedule(
                        () -> readPollResult(channelId, messageId, onResults, retryCount + 1),
                        30, TimeUnit.SECONDS
                );
                return;
            }

            if (!poll.isFinalizedVotes()) {
                LOGGER.warn("[CArena] Poll {} still not finalized after {} retries — reading anyway", messageId, retryCount);
            }

            onResults.accept(poll.getAnswers());
        }, err -> LOGGER.error("[CArena] Failed to retrieve message {} in channel {}: {}", messageId, channelId, err.getMessage()));
    }

    /**
     * Processes poll results, checks for ties, stores winners and ban list,
     * and sends the admin embed for confirmation.
     */
    void processResults(List<MessagePoll.Answer> dayAnswers, List<MessagePoll.Answer> timeAnswers, List<MessagePoll.Answer> banAnswers) {
        if (getJda() == null) {
            LOGGER.warn("[CArena] processResults() called but JDA is null");
            return;
        }
        boolean hasTie = false;
        StringBuilder tieDetails = new StringBuilder();

        // Find day winner (single option with most votes)
        String dayWinner = null;
        if (!dayAnswers.isEmpty()) {
            long maxVotes = dayAnswers.stream().mapToLong(MessagePoll.Answer::getVotes).max().orElse(0);
            long tieCount = dayAnswers.stream().filter(a -> a.getVotes() == maxVotes).count();
            // A tie needs at least one vote. If every option has 0 votes, there is neither a tie
            // nor a winner. Example: 3,3,1 is a tie, and 3,2,1 gives a winner.
            if (tieCount > 1 && maxVotes > 0) {
                hasTie = true;
                List<String> tied = dayAnswers.stream()
                        .filter(a -> a.getVotes() == maxVotes)
                        .map(a -> a.getText() != null ? a.getText() : "opcao")
                        .collect(Collectors.toList());
                tieDetails.append("Empate no dia: ").append(String.join(", ", tied))
                        .append(" (").append(maxVotes).append(" votos cada)\n");
            } else if (maxVotes > 0) {
                // Only reached when the top count is unique, so max() finds the single leader.
                dayWinner = dayAnswers.stream()
                        .max(Comparator.comparingLong(MessagePoll.Answer::getVotes))
                        .map(a -> a.getText() != null ? a.getText() : "opcao")
                        .orElse(null);
            }
        }

        // Find time winner
        String timeWinner = null;
        if (!timeAnswers.isEmpty()) {
            long maxVotes = timeAnswers.stream().mapToLong(MessagePoll.Answer::getVotes).max().orElse(0);
            long tieCount = timeAnswers.stream().filter(a -> a.getVotes() == maxVotes).count();
            if (tieCount > 1 && maxVotes > 0) {
                hasTie = true;
                List<String> tied = timeAnswers.stream()
                        .filter(a -> a.getVotes() == maxVotes)
                        .map(a -> a.getText() != null ? a.getText() : "opcao")
                        .collect(Collectors.toList());
                tieDetails.append("Empate no horario: ").append(String.join(", ", tied))
                        .append(" (").append(maxVotes).append(" votos cada)\n");
            } else if (maxVotes > 0) {
                timeWinner = timeAnswers.stream()
                        .max(Comparator.comparingLong(MessagePoll.Answer::getVotes))
                        .map(a -> a.getText() != null ? a.getText() : "opcao")
                        .orElse(null);
            }
        }

        // Ban poll: only answers with votes > 0
        List<String> confirmedBans = banAnswers.stream()
                .filter(a -> a.getVotes() > 0)
                .map(a -> a.getText() != null ? a.getText() : "opcao")
                .map(String::toLowerCase)
                .collect(Collectors.toList());

        // Add confirmed bans to ban list
        for (String ban : confirmedBans) {
            // Confirmed bans are merged with case-insensitive de-duplication, and nothing is
            // removed from the list.
            boolean exists = record.banList.stream().anyMatch(p -> p.equalsIgnoreCase(ban));
            if (!exists) {
                record.banList.add(ban);
            }
        }

        // Store winners
        if (dayWinner != null) {
            record.setScheduledDate(dayWinner);
        }
        if (timeWinner != null) {
            record.setScheduledTime(timeWinner);
        }
        // Without a winner the previous scheduled day or time is kept, which may be empty or an
        // admin override.
        save();
        transitionTo(TournamentState.AWAITING_ADMIN);

        // Send admin embed
        String adminChannelId = CarenaConfig.CONFIG.tournamentAdminChannelId.get();
        // Results are saved and the state is AWAITING_ADMIN before any notification is attempted,
        // so a missing admin channel loses nothing.
        if (adminChannelId == null || adminChannelId.isEmpty()) {
            LOGGER.warn("[CArena] No admin channel configured — results saved but admin cannot be notified");
            return;
        }

        MessageChannel adminChannel = getJda().getChannelById(MessageChannel.class, adminChannelId);
        if (adminChannel == null) {
            LOGGER.warn("[CArena] Admin channel {} not found", adminChannelId);
            return;
        }

        String banDisplay = record.banList.isEmpty() ? "Nenhum" : String.join(", ", record.banList);

        if (hasTie) {
            EmbedBuilder embed = new EmbedBuilder()
                    .setTitle("Empate nas votacoes de torneio!")
                    .setColor(new Color(0xFF, 0x44, 0x44))
                    .setDescription("Houve empate. Admin deve decidir:\n\n" + tieDetails.toString().trim())
                    .addField("Dia atual", record.getScheduledDate().isEmpty() ? "Nao definido" : record.getScheduledDate(), true)
                    .addField("Horario atual", record.getScheduledTime().isEmpty() ? "Nao definido" : record.getScheduledTime(), true)
                    .addField("Pokemon Banidos (confirmados)", banDisplay, false)
                    .setFooter("Use /carena tournament confirm ou /carena tournament cancel")
                    .setTimestamp(Instant.now());

            adminChannel.sendMessageEmbeds(embed.build()).queue(
                    msg -> LOGGER.info("[CArena] Tie report sent to admin channel"),
                    err -> LOGGER.error("[CArena] Failed to send tie report to admin: {}", err.getMessage())
            );
        } else {
            String dayDisplay = dayWinner != null ? dayWinner : "Nao determinado";
            String timeDisplay = timeWinner != null ? timeWinner : "Nao determinado";

            EmbedBuilder embed = new EmbedBuilder()
                    .setTitle("Resultados das votacoes de torneio")
                    .setColor(EMBED_COLOR)
                    .setDescription("Admin deve confirmar o torneio abaixo:")
                    .addField("Dia", dayDisplay, true)
                    .addField("Horario", timeDisplay, true)
                    .addField("Pokemon Banidos", banDisplay, false)
                    .setFooter("Use /carena tournament confirm ou /carena tournament cancel")
                    .setTimestamp(Instant.now());

            adminChannel.sendMessageEmbeds(embed.build()).queue(
                    msg -> LOGGER.info("[CArena] Results sent to admin channel for confirmation"),
                    err -> LOGGER.error("[CArena] Failed to send results to admin: {}", err.getMessage())
            );
        }
    }

    /**
     * Admin confirmation — posts the tournament announcement embed, saves the tournament
     * to history, transitions to ANNOUNCED and opens enrollment.
     */
    public void confirmTournament() {
        if (getJda() == null) {
            LOGGER.warn("[CArena] confirmTournament() called but JDA is null");
            return;
        }

        String day = record.getScheduledDate();
        String time = record.getScheduledTime();
        // The ban list is copied so the history entry keeps this snapshot even if the list changes
        // later.
        List<String> bans = new ArrayList<>(record.banList);

        EmbedBuilder embed = new EmbedBuilder()
                .setTitle("Torneio Agendado!")
                .setColor(EMBED_COLOR)
                .addField("Dia", day.isEmpty() ? "A definir" : day, true)
                .addField("Horario", time.isEmpty() ? "A definir" : time, true)
                .addField("Pokemon Banidos", bans.isEmpty() ? "Nenhum" : String.join(", ", bans), false)
                .setFooter("CobblemonArena")
                .setTimestamp(Instant.now());

        List<? extends String> channelIds = CarenaConfig.CONFIG.tournamentChannelIds.get();
        if (channelIds != null) {
            for (String channelId : channelIds) {
                MessageChannel channel = getJda().getChannelById(MessageChannel.class, channelId);
                if (channel == null) {
                    LOGGER.warn("[CArena] Tournament channel {} not found for announcement", channelId);
                    continue;
                }
                channel.sendMessageEmbeds(embed.build()).queue(
                        msg -> LOGGER.info("[CArena] Tournament announcement posted in channel {}", channelId),
                        err -> LOGGER.error("[CArena] Failed to post announcement in {}: {}", channelId, err.getMessage())
                );
            }
        }

        // Save to history
        TournamentRecord.TournamentHistory historyEntry = new TournamentRecord.TournamentHistory(
                record.getCurrentPollWeek(),
                day,
                time,
                bans,
                Instant.now().toEpochMilli()
        );
        record.history.add(historyEntry);
        // confirmTournament does not check the current state, and each call adds another history
        // entry and reopens enrollment.
        transitionTo(TournamentState.ANNOUNCED);

        LOGGER.info("[CArena] Tournament confirmed and announced: day={}, time={}, bans={}", day, time, bans);

        // Open enrollment window after Discord announcement
        openEnrollment();
    }

    /**
     * Admin day/time override — allows admin to manually specify the date or time.
     * Once both are set, the tournament is confirmed automatically.
     */
    public void handleAdminOverride(String field, String value) {
        if ("day".equalsIgnoreCase(field)) {
            record.setScheduledDate(value);
            LOGGER.info("[CArena] Admin override: day set to {}", value);
        } else if ("time".equalsIgnoreCase(field)) {
            record.setScheduledTime(value);
            LOGGER.info("[CArena] Admin override: time set to {}", value);
        } else {
            LOGGER.warn("[CArena] handleAdminOverride() — unknown field: {}", field);
            return;
        }
        save();

        // If both day and time are now set, auto-confirm
        if (!record.getScheduledDate().isEmpty() && !record.getScheduledTime().isEmpty()) {
            // Any override made while both fields are non-empty calls confirmTournament.
            LOGGER.info("[CArena] Both day and time set after override — auto-confirming tournament");
            confirmTournament();
        }
    }

    /**
     * Admin cancellation handler — clears poll, thread and schedule data and restarts the cycle.
     * Returns false if already IDLE.
     */
    public boolean cancelTournament() {
        if (record.getStatus() == TournamentState.IDLE) {
            return false;
        }

        // Clear all tournament data
        record.dayPollMessageIds.clear();
        // Cancelling clears the poll cycle only. The ban list, history and enrollment fields are
        // left as they are.
        record.timePollMessageIds.clear();
        record.banPollMessageIds.clear();
        record.suggestionThreadIds.clear();
        record.setScheduledDate("");
        record.setScheduledTime("");
        record.setCurrentPollWeek("");
        record.setPollExpiresAt(0);
        if (pollTask != null) pollTask.cancel(false);

        // The cycle restarts by scheduling the next Saturday poll.
        transitionTo(TournamentState.IDLE);
        scheduleSaturdayPoll();
        LOGGER.info("[CArena] Tournament cancelled and reset to IDLE");
        return true;
    }

    // ===== ENROLLMENT SYSTEM =========================================================================================

    /**
     * Opens the enrollment window after Discord announcement.
     * Sets enrollment phase to ENROLLMENT_OPEN, schedules auto-close,
     * and posts enrollment embeds to tournament channels.
     */
    public synchronized void openEnrollment() {
        record.setEnrollmentPhase(TournamentPhase.ENROLLMENT_OPEN);
        // Opening enrollment resets the cap to its initial size and empties the enrolled list,
        // discarding any earlier enrollment.
        record.setMaxSlots(enrollmentInitialSlotsSupplier.getAsInt());
        record.getEnrolledPlayers().clear();

        // Compute enrollment close time
        long closesAt = computeEnrollmentClosesAt();
        record.setEnrollmentClosesAt(closesAt);

        // Schedule auto-close
        long delayMs = closesAt - System.currentTimeMillis();
        // If the close time is already past, the phase becomes ENROLLMENT_CLOSED here without
        // calling closeEnrollment, and the bracket announcement is scheduled below.
        if (delayMs > 0) {
            tournamentScheduler.schedule(this::closeEnrollment, delayMs, TimeUnit.MILLISECONDS);
            LOGGER.info("[CArena] Enrollment opened, auto-close scheduled in {}ms", delayMs);
        } else {
            LOGGER.warn("[CArena] openEnrollment(): computed close time is in the past ({}ms), closing immediately", delayMs);
            record.setEnrollmentPhase(TournamentPhase.ENROLLMENT_CLOSED);
        }

        save();

        // Post enrollment embeds to configured channels (no-op with null JDA)
        if (getJda() != null) {
            postEnrollmentEmbeds();
        }
        if (delayMs <= 0) scheduleBracketAnnouncement();
    }

    /**
     * Computes the enrollment close time as tournament date/time minus 24 hours,
     * falling back to 7 days from now. Returns epoch milliseconds.
     */
    private long computeEnrollmentClosesAt() {
        String scheduledDate = record.getScheduledDate();
        String scheduledTime = record.getScheduledTime();

        if (scheduledDate != null && !scheduledDate.isEmpty() && scheduledTime != null && !scheduledTime.isEmpty()) {
            try {
                String[] parts = scheduledTime.split(":");
                int hour = Integer.parseInt(parts[0].trim());
                // A time without minutes is allowed, so "20" is read as 20:00. A non-numeric part
                // throws and falls through to the 7-day fallback.
                int minute = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
                ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
                ZonedDateTime tournamentDateTime = null;
                for (DayOfWeek dow : DayOfWeek.values()) {
                    // The day must equal a full weekday name in pt-BR or English, ignoring case.
                    // Otherwise tournamentDateTime stays null and the fallback is used.
                    if (dow.getDisplayName(TextStyle.FULL, Locale.forLanguageTag("pt-BR")).equalsIgnoreCase(scheduledDate) ||
                            dow.getDisplayName(TextStyle.FULL, Locale.ENGLISH).equalsIgnoreCase(scheduledDate)) {
                        tournamentDateTime = now.with(TemporalAdjusters.nextOrSame(dow))
                                .withHour(hour)
                                .withMinute(minute)
                                .withSecond(0)
                                .withNano(0);
                        // The same roll-forward as the Saturday poll applies: a time already
                        // passed this week moves to the next week.
                        if (!tournamentDateTime.isAfter(now)) {
                            tournamentDateTime = tournamentDateTime.plusWeeks(1);
                        }
                        break;
                    }
                }
                if (tournamentDateTime != null) {
                    // Enrollment closes 24h before the start. Example: Friday at 20:00 gives a
                    // close on Thursday at 20:00.
                    return tournamentDateTime.toInstant().toEpochMilli() - (24 * 60 * 60 * 1000L);
                }
            } catch (Exception e) {
                LOGGER.warn("[CArena] Could not parse tournament date/time for enrollment close: {}", e.getMessage());
            }
        }

        // Fallback: 7 days from now
        return System.currentTimeMillis() + (7 * 24 * 60 * 60 * 1000L);
    }

    /**
     * Posts enrollment embeds to all configured tournament channels.
     */
    private void postEnrollmentEmbeds() {
        List<? extends String> channelIds = CarenaConfig.CONFIG.tournamentChannelIds.get();
        if (channelIds == null || channelIds.isEmpty()) {
            return;
        }

        // Message and channel IDs are added in pairs in the same callback. Index i of each list
        // describes the same post, and updateEnrollmentEmbeds depends on that pairing.
        record.getEnrollmentMessageIds().clear();
        record.getEnrollmentChannelIds().clear();

        MessageEmbed embed = buildEnrollmentEmbed(record);

        Button enrollButton = Button.success("tournament_enroll", CarenaLang.get("carena.enrollment.btn_enroll"));

        for (String channelId : channelIds) {
            var channel = getJda().getTextChannelById(channelId);
            if (channel == null) {
                LOGGER.warn("[CArena] Tournament channel {} not found for enrollment embed", channelId);
                continue;
            }

            channel.sendMessageEmbeds(embed)
                    .setComponents(ActionRow.of(enrollButton))
                    .queue(msg -> {
                        // This callback runs on a JDA thread and takes the same monitor as
                        // tryEnroll and closeEnrollment while it changes the ID lists.
                        synchronized (this) {
                            record.getEnrollmentMessageIds().add(msg.getId());
                            record.getEnrollmentChannelIds().add(channelId);
                            save();
                        }
                    }, err -> LOGGER.error("[CArena] Failed to post enrollment embed in {}: {}", channelId, err.getMessage()));
        }
    }

    /**
     * Builds the enrollment embed for the current record state.
     */
    private MessageEmbed buildEnrollmentEmbed(TournamentRecord rec) {
        boolean isOpen = rec.getEnrollmentPhase() == TournamentPhase.ENROLLMENT_OPEN;
        String statusText = isOpen
                ? CarenaLang.get("carena.enrollment.status_open")
                : CarenaLang.get("carena.enrollment.status_closed");

        String slotsText = rec.getEnrolledPlayers().size() + "/" + rec.getMaxSlots();

        return new EmbedBuilder()
                .setTitle(CarenaLang.get("carena.enrollment.embed_title",
                        rec.getScheduledDate() == null ? "" : rec.getScheduledDate(),
                        rec.getScheduledTime() == null ? "" : rec.getScheduledTime()))
                .setColor(EMBED_COLOR)
                .addField(CarenaLang.get("carena.enrollment.field_vagas"), slotsText, true)
                .addField(CarenaLang.get("carena.enrollment.field_status"), statusText, true)
                .setFooter("CobblemonArena \u2014 Torneio")
                .setTimestamp(Instant.now())
                .build();
    }

    /**
     * Attempts to enroll a Discord user in the tournament.
     * Thread-safe via synchronized. Returns EnrollResult with status and position.
     * Expands slots when full and closes enrollment at the configured maximum.
     */
    public synchronized EnrollResult tryEnroll(String discordUserId, LinkManager linkManager) {
        // 1. Check enrollment phase
        if (record.getEnrollmentPhase() != TournamentPhase.ENROLLMENT_OPEN) {
            return EnrollResult.of(EnrollResult.EnrollStatus.CLOSED);
        }

        // 2. Check Minecraft link
        UUID mcUuid = linkManager.getMinecraftUuid(discordUserId);
        if (mcUuid == null) {
            return EnrollResult.of(EnrollResult.EnrollStatus.NOT_LINKED);
        }

        String uuidStr = mcUuid.toString();

        // 3. Check already enrolled
        int existingIndex = record.getEnrolledPlayers().indexOf(uuidStr);
        if (existingIndex >= 0) {
            // Positions are 1-based. A repeat click reports the player's original place in the
            // enrollment order.
            return new EnrollResult(EnrollResult.EnrollStatus.ALREADY_ENROLLED, existingIndex + 1, record.getMaxSlots());
        }

        // 4. Add to enrolled
        record.getEnrolledPlayers().add(uuidStr);
        int position = record.getEnrolledPlayers().size();

        // 5. Check expand trigger: full capacity and room to grow
        int maxConfig = enrollmentMaxSlotsSupplier.getAsInt();
        int increment = enrollmentSlotIncrementSupplier.getAsInt();
        // The cap grows only at the moment the newest enrollee fills it, and never beyond the
        // configured maximum. Example with initial 10, increment 2, max 20: the 10th enrollee
        // raises the cap to 12, then 12→14, 14→16, 16→18 and 18→20. At 20 no further growth
        // happens.
        if (position >= record.getMaxSlots() && record.getMaxSlots() < maxConfig) {
            record.setMaxSlots(Math.min(record.getMaxSlots() + increment, maxConfig));
        }

        // 6. Save
        save();

        // 7. Update embeds (live count)
        updateEnrollmentEmbeds();

        // 8. If reached absolute max, close enrollment
        if (record.getMaxSlots() >= maxConfig && record.getEnrolledPlayers().size() >= record.getMaxSlots()) {
            // Enrollment auto-closes only once the cap has hit the configured maximum and is full.
            // In the 10/2/20 example this is the 20th enrollee. The nested call to the
            // synchronized closeEnrollment takes the same monitor, which is allowed because Java
            // monitors are reentrant.
            closeEnrollment();
        }

        return new EnrollResult(EnrollResult.EnrollStatus.SUCCESS, position, record.getMaxSlots());
    }

    /**
     * Closes the enrollment window, disables the enroll buttons and
     * schedules bracket generation before the tournament.
     */
    public synchronized void closeEnrollment() {
        record.setEnrollmentPhase(TournamentPhase.ENROLLMENT_CLOSED);
        save();

        // Update embeds to show CLOSED state with disabled buttons
        updateEnrollmentEmbeds();

        LOGGER.info("[CArena] Enrollment closed. {} players enrolled.", record.getEnrolledPlayers().size());

        // Schedule bracket auto-generation at configured hours before tournament
        scheduleBracketAnnouncement();
    }

    /**
     * Updates all enrollment embed messages across channels with current status.
     * Disables the enroll button when closed.
     */
    public void updateEnrollmentEmbeds() {
        if (getJda() == null) {
            return;
        }
        List<String> messageIds = record.getEnrollmentMessageIds();
        List<String> channelIds = record.getEnrollmentChannelIds();
        if (messageIds.isEmpty() || channelIds.isEmpty()) {
            return;
        }

        MessageEmbed embed = buildEnrollmentEmbed(record);
        boolean isOpen = record.getEnrollmentPhase() == TournamentPhase.ENROLLMENT_OPEN;
        // The button keeps the same component ID whether open or closed. When closed it is only
        // shown disabled.
        Button button = isOpen
                ? Button.success("tournament_enroll", CarenaLang.get("carena.enrollment.btn_enroll"))
                : Button.success("tournament_enroll", CarenaLang.get("carena.enrollment.btn_closed")).asDisabled();

        // Only indexes present in both lists are edited.
        int size = Math.min(messageIds.size(), channelIds.size());
        for (int i = 0; i < size; i++) {
            String channelId = channelIds.get(i);
            String messageId = messageIds.get(i);
            var channel = getJda().getTextChannelById(channelId);
            if (channel == null) {
                LOGGER.warn("[CArena] updateEnrollmentEmbeds: channel {} not found", channelId);
                continue;
            }

            channel.retrieveMessageById(messageId).queue(msg -> {
                msg.editMessageEmbeds(embed)
                        .setComponents(ActionRow.of(button))
                        .queue(
                                success -> {},
                                err -> LOGGER.warn("[CArena] Failed to update enrollment embed: {}", err.getMessage())
                        );
            }, err -> LOGGER.warn("[CArena] Failed to retrieve enrollment message {}: {}", messageId, err.getMessage()));
        }
    }

    // ===== BRACKET ENGINE ===========================================================================================

    /**
     * Generates the tournament bracket from enrolled players.
     * Builds an ELO map for the enrolled players, calls BracketEngine.generate() to produce
     * the pairing list, and saves the result to the record.
     */
    public void generateBracket() {
        List<String> enrolled = record.getEnrolledPlayers();

        // Build ELO map from RankingManager (default 1000 if no record)
        Map<String, Integer> eloMap = new HashMap<>();
        // Without a RankingManager the ELO map stays empty.
        if (rankingManager != null) {
            for (String uuidStr : enrolled) {
                try {
                    UUID uuid = UUID.fromString(uuidStr);
                    PlayerRecord rec = rankingManager.getRecord(uuid);
                    // Players with no ranking record, or with an unparsable UUID, are seeded at
                    // ELO 1000.
                    eloMap.put(uuidStr, rec != null ? rec.getElo() : BracketEngine.DEFAULT_ELO);
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("[CArena] generateBracket: invalid UUID string '{}' — using default ELO 1000", uuidStr);
                    eloMap.put(uuidStr, BracketEngine.DEFAULT_ELO);
                }
            }
        }

        List<BracketMatch> matches = BracketEngine.generate(enrolled, eloMap);

        record.setBracketMatches(matches);
        // The bracket always starts at round 0, and the phase change means executeTournamentDay
        // will accept the next call.
        record.setCurrentRound(0);
        record.setEnrollmentPhase(TournamentPhase.BRACKET_ANNOUNCED);
        save();

        LOGGER.info("[CArena] Bracket generated: {} matches for {} players", matches.size(), enrolled.size());
    }

    /**
     * Posts the bracket as an embed to tournament channels listing round-0 matches,
     * using resolvePlayerName() for Minecraft names.
     */
    public void announceBracket() {
        if (getJda() == null) {
            LOGGER.warn("[CArena] announceBracket() called but JDA is null");
            return;
        }

        List<BracketMatch> matches = record.getBracketMatches();
        if (matches == null || matches.isEmpty()) {
            LOGGER.warn("[CArena] announceBracket() called but bracket is empty");
            return;
        }

        // Build embed showing round 0 matches
        EmbedBuilder eb = new EmbedBuilder();
        eb.setColor(EMBED_COLOR);
        eb.setTitle("Chaves do Torneio - Primeira Rodada");

        StringBuilder desc = new StringBuilder();
        for (BracketMatch match : matches) {
            if (match.getRound() != 0) continue;

            if (match.isBye()) {
                String realUuid = match.getPlayer1Uuid() != null ? match.getPlayer1Uuid() : match.getPlayer2Uuid();
                String name = resolvePlayerName(realUuid);
                desc.append("\uD83D\uDFE2 ").append(name).append(" (BYE)\n");
            } else {
                String name1 = resolvePlayerName(match.getPlayer1Uuid());
                String name2 = resolvePlayerName(match.getPlayer2Uuid());
                desc.append("\u2694 ").append(name1).append(" vs ").append(name2).append("\n");
            }
        }

        if (desc.length() == 0) {
            desc.append("Sem partidas na primeira rodada.");
        }

        eb.setDescription(desc.toString());

        List<? extends String> channelIds = CarenaConfig.CONFIG.tournamentChannelIds.get();
        if (channelIds == null || channelIds.isEmpty()) {
            LOGGER.warn("[CArena] announceBracket(): no tournament channel IDs configured");
            return;
        }

        for (String channelId : channelIds) {
            MessageChannel channel = getJda().getChannelById(MessageChannel.class, channelId);
            if (channel == null) {
                LOGGER.warn("[CArena] announceBracket(): channel {} not found", channelId);
                continue;
            }
            channel.sendMessageEmbeds(eb.build())
                    .queue(
                            msg -> LOGGER.info("[CArena] Bracket announced in channel {}", channelId),
                            err -> LOGGER.error("[CArena] Failed to post bracket in channel {}: {}", channelId, err.getMessage())
                    );
        }
    }

    /**
     * Schedules the bracket announcement at the configured number of hours before the tournament.
     */
    public void scheduleBracketAnnouncement() {
        if (record.getScheduledDate() == null || record.getScheduledDate().isEmpty()
                || record.getScheduledTime() == null || record.getScheduledTime().isEmpty()) {
            LOGGER.warn("[CArena] Cannot schedule bracket announcement — no tournament date/time set");
            return;
        }

        long delayMs = computeDelayToBracketAnnouncement();
        // A negative delay means the announcement hour has already passed this week, and -1 means
        // the date or time is unknown or unparsable. Both lead to an immediate announcement.
        if (delayMs > 0) {
            LOGGER.info("[CArena] Bracket announcement scheduled in {}ms", delayMs);
            tournamentScheduler.schedule(this::announceAndTransition, delayMs, TimeUnit.MILLISECONDS);
        } else {
            // Already past the announcement time (or unparsable) — generate and announce immediately
            LOGGER.info("[CArena] Bracket announcement time already past — announcing immediately");
            announceAndTransition();
        }
    }

    /**
     * Generates the bracket, announces it, then schedules tournament day execution.
     * Called either by scheduleBracketAnnouncement timer or immediately if time is already past.
     */
    private void announceAndTransition() {
        // Generation must come before the announcement, which reads the stored matches, and before
        // scheduling the day, which requires BRACKET_ANNOUNCED.
        generateBracket();
        announceBracket();
        scheduleTournamentDay();
    }

    /**
     * Computes milliseconds from now until the bracket announcement time,
     * bracketAnnounceHours before the tournament date/time. Returns -1 if unknown.
     */
    private long computeDelayToBracketAnnouncement() {
        String scheduledDate = record.getScheduledDate();
        String scheduledTime = record.getScheduledTime();

        if (scheduledDate == null || scheduledDate.isEmpty() || scheduledTime == null || scheduledTime.isEmpty()) {
            return -1;
        }

        try {
            String[] parts = scheduledTime.split(":");
            int hour = Integer.parseInt(parts[0].trim());
            int minute = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;

            ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
            ZonedDateTime tournamentDateTime = null;

            for (DayOfWeek dow : DayOfWeek.values()) {
                if (dow.getDisplayName(TextStyle.FULL, Locale.forLanguageTag("pt-BR")).equalsIgnoreCase(scheduledDate) ||
                        dow.getDisplayName(TextStyle.FULL, Locale.ENGLISH).equalsIgnoreCase(scheduledDate)) {
                    tournamentDateTime = now.with(TemporalAdjusters.nextOrSame(dow))
                            .withHour(hour)
                            .withMinute(minute)
                            .withSecond(0)
                            .withNano(0);
                    if (!tournamentDateTime.isAfter(now)) {
                        tournamentDateTime = tournamentDateTime.plusWeeks(1);
                    }
                    break;
                }
            }

            if (tournamentDateTime != null) {
                long announceHours = bracketAnnounceHoursSupplier.getAsInt();
                // Example: Friday 20:00 with a 2h setting gives an announcement on Friday at
                // 18:00.
                long announceMs = tournamentDateTime.toInstant().toEpochMilli() - (announceHours * 60L * 60L * 1000L);
                return announceMs - System.currentTimeMillis();
            }
        } catch (Exception e) {
            LOGGER.warn("[CArena] Could not parse tournament date/time for bracket announcement: {}", e.getMessage());
        }

        return -1;
    }

    // ===== BRACKET EXECUTION ENGINE =================================================================================

    /**
     * Resolves a player UUID string to a readable Minecraft name.
     * 1. Try server.getPlayerList().getPlayer(uuid) — online players
     * 2. Try server.getProfileCache().get(uuid) — offline/cached profiles
     * 3. Fallback: return first 8 chars of UUID
     */
    private String resolvePlayerName(String uuidStr) {
        if (uuidStr == null) {
            return "?";
        }

        if (server != null) {
            try {
                UUID uuid = UUID.fromString(uuidStr);

                ServerPlayer online = server.getPlayerList().getPlayer(uuid);
                if (online != null) {
                    return online.getGameProfile().getName();
                }

                GameProfile profile = server.getProfileCache() != null
                        ? server.getProfileCache().get(uuid).orElse(null)
                        : null;
                if (profile != null) {
                    return profile.getName();
                }
            } catch (IllegalArgumentException e) {
                // Invalid UUID String
            }
        }

        // The fallback is the first 8 characters of the UUID string, or the whole string if
        // shorter.
        return uuidStr.length() >= 8 ? uuidStr.substring(0, 8) : uuidStr;
    }

    /**
     * Schedules the tournament day execution at the configured tournament date/time.
     * Called after bracket is announced. Computes delay and registers a one-shot timer.
     */
    public void scheduleTournamentDay() {
        if (record.getScheduledDate() == null || record.getScheduledDate().isEmpty()
                || record.getScheduledTime() == null || record.getScheduledTime().isEmpty()) {
            LOGGER.warn("[CArena] Cannot schedule tournament day — no date/time set");
            return;
        }

        long delayMs = computeDelayToTournamentStart();
        // Since computeDelayToTournamentStart rolls a passed start to next week, the immediate
        // path is in practice only reached when the date or time is missing or unparsable (-1).
        if (delayMs > 0) {
            LOGGER.info("[CArena] Tournament day execution scheduled in {}ms", delayMs);
            tournamentScheduler.schedule(this::executeTournamentDay, delayMs, TimeUnit.MILLISECONDS);
        } else {
            LOGGER.info("[CArena] Tournament start time already past — executing tournament day immediately");
            executeTournamentDay();
        }
    }

    /**
     * Computes milliseconds from now until the tournament start time (scheduledDate + scheduledTime).
     * Returns -1 if unknown.
     */
    private long computeDelayToTournamentStart() {
        String scheduledDate = record.getScheduledDate();
        String scheduledTime = record.getScheduledTime();

        if (scheduledDate == null || scheduledDate.isEmpty() || scheduledTime == null || scheduledTime.isEmpty()) {
            return -1;
        }

        try {
            String[] parts = scheduledTime.split(":");
            int hour = Integer.parseInt(parts[0].trim());
            int minute = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;

            ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
            ZonedDateTime tournamentDateTime = null;

            for (DayOfWeek dow : DayOfWeek.values()) {
                if (dow.getDisplayName(TextStyle.FULL, Locale.forLanguageTag("pt-BR")).equalsIgnoreCase(scheduledDate) ||
                        dow.getDisplayName(TextStyle.FULL, Locale.ENGLISH).equalsIgnoreCase(scheduledDate)) {
                    tournamentDateTime = now.with(TemporalAdjusters.nextOrSame(dow))
                            .withHour(hour)
                            .withMinute(minute)
                            .withSecond(0)
                            .withNano(0);
                    if (!tournamentDateTime.isAfter(now)) {
                        tournamentDateTime = tournamentDateTime.plusWeeks(1);
                    }
                    break;
                }
            }

            if (tournamentDateTime != null) {
                return tournamentDateTime.toInstant().toEpochMilli() - System.currentTimeMillis();
            }
        } catch (Exception e) {
            LOGGER.warn("[CArena] Could not parse tournament date/time for start delay: {}", e.getMessage());
        }

        return -1;
    }

    /**
     * Executes the tournament day: transitions to RUNNING, locks queue, dispatches round 0.
     * The queue lock prevents normal queue activity during the tournament.
     */
    public synchronized void executeTournamentDay() {
        // This guard keeps the tournament day from running twice, for example from both a restart
        // recovery and a timer.
        if (record.getEnrollmentPhase() != TournamentPhase.BRACKET_ANNOUNCED) {
            LOGGER.warn("[CArena] executeTournamentDay() called but phase is {} — skipping",
                    record.getEnrollmentPhase());
            return;
        }

        // The phase and the queue lock are saved together before round 0 is dispatched, so a
        // restart resumes as RUNNING.
        record.setEnrollmentPhase(TournamentPhase.RUNNING);
        record.setQueueLocked(true);
        if (duelManager != null) {
            duelManager.setTournamentLockSilent(true);
        }
        save();

        LOGGER.info("[CArena] Tournament day started! Dispatching round 0.");
        dispatchRoundMatches(0);
    }

    /**
     * Dispatches matches for the given round.
     * Handles BYE matches immediately, dispatches real matches up to maxConcurrentBattles,
     * and posts the round embed to tournament channels.
     */
    public void dispatchRoundMatches(int round) {
        List<BracketMatch> matches = record.getBracketMatches();
        if (matches == null || matches.isEmpty()) {
            return;
        }

        int maxConcurrent = maxConcurrentBattlesSupplier.getAsInt();

        // Handle BYE matches first (advance immediately). BracketEngine already gives them the
        // status BYE and their winner, so every bye of the round is looked at on each dispatch.
        for (BracketMatch match : matches) {
            if (match.getRound() != round) continue;
            if (!match.isBye()) continue;

            // A BYE carries its one real player in whichever slot is non-null.
            String realPlayer = match.getPlayer1Uuid() != null ? match.getPlayer1Uuid() : match.getPlayer2Uuid();
            match.setStatus(BracketStatus.BYE);
            match.setWinnerUuid(realPlayer);
            save();

            // The BYE winner is placed into the next match right away, before any real battle in
            // this round finishes, unless an earlier dispatch of this round (or a run before a
            // restart) already placed it there.
            BracketMatch next = match.getNextMatchIndex() >= 0 ? matches.get(match.getNextMatchIndex()) : null;
            if (next != null && realPlayer != null
                    && !realPlayer.equals(next.getPlayer1Uuid()) && !realPlayer.equals(next.getPlayer2Uuid())) {
                advanceWinner(match.getId(), realPlayer);
            }

            LOGGER.info("[CArena] BYE match {} in round {} — {} advances", match.getId(), round, realPlayer);
        }

        // Count currently in-progress matches (for concurrency limit)
        long alreadyInProgress = matches.stream()
                .filter(m -> m.getStatus() == BracketStatus.IN_PROGRESS)
                .count();

        // The concurrency budget starts from IN_PROGRESS matches across all rounds, not just this
        // one. maxConcurrentBattles is therefore a global limit.
        int dispatched = (int) alreadyInProgress;

        // Dispatch real matches up to maxConcurrentBattles
        for (BracketMatch match : matches) {
            if (match.getRound() != round) continue;
            if (match.isBye() || match.getStatus() != BracketStatus.PENDING) continue;
            // Pending matches left over are picked up when onMatchComplete calls back into this
            // method as each battle ends, which frees a slot.
            if (dispatched >= maxConcurrent) {
                break; // Remaining will be dispatched as battles complete
            }

            scheduleMatch(match);
            dispatched++;
        }

        // Broadcast round start
        int totalInProgress = (int) matches.stream()
                .filter(m -> m.getStatus() == BracketStatus.IN_PROGRESS)
                .count();
        broadcastToAll("carena.tournament.round_starting", round + 1, totalInProgress);

        // Post round embed to Discord
        postRoundEmbed(round);

        // If the round is already complete (only BYEs), no battle will call onMatchComplete
        // for this round — advance manually.
        if (isRoundComplete(round)) {
            // A round made only of BYEs never triggers onMatchComplete, so it has to be advanced
            // here. The recursive call below repeats this for consecutive all-BYE rounds.
            LOGGER.info("[CArena] Round {} complete after BYE processing — advancing to next round", round);
            int nextRound = round + 1;
            record.setCurrentRound(nextRound);
            save();

            boolean nextRoundExists = matches.stream().anyMatch(m -> m.getRound() == nextRound);
            // With no later round, the winner of this round's first match that has a winner is
            // taken as the champion.
            if (!nextRoundExists) {
                // No next round — tournament done
                String champion = matches.stream()
                        .filter(m -> m.getRound() == round && m.getWinnerUuid() != null)
                        .findFirst()
                        .map(BracketMatch::getWinnerUuid)
                        .orElse(null);
                if (champion != null) {
                    try {
                        onTournamentFinished(UUID.fromString(champion));
                    } catch (IllegalArgumentException e) {
                        LOGGER.error("[CArena] Invalid champion UUID after BYE round: {}", champion);
                    }
                } else {
                    // Nobody enrolled: no champion, but the tournament still ends and the queue unlocks.
                    record.setEnrollmentPhase(TournamentPhase.FINISHED);
                    record.setQueueLocked(false);
                    if (duelManager != null) duelManager.setTournamentLock(false);
                    save();
                }
            } else {
                // Next round already has the advanced players — dispatch immediately
                dispatchRoundMatches(nextRound);
            }
        }
    }

    /**
     * Dispatches a single real match to the DuelManager for execution.
     * Registers a watchdog for W.O. detection after 5 minutes.
     */
    private void scheduleMatch(BracketMatch match) {
        // The match is marked and saved as IN_PROGRESS before the UUID checks, so it counts toward
        // the concurrency limit even if dispatch returns early.
        match.setStatus(BracketStatus.IN_PROGRESS);
        save();

        int matchId = match.getId();
        String p1Str = match.getPlayer1Uuid();
        String p2Str = match.getPlayer2Uuid();

        if (p1Str == null || p2Str == null) {
            LOGGER.warn("[CArena] scheduleMatch({}): null player UUID — skipping dispatch", matchId);
            return;
        }

        UUID p1Uuid;
        UUID p2Uuid;
        try {
            p1Uuid = UUID.fromString(p1Str);
            p2Uuid = UUID.fromString(p2Str);
        } catch (IllegalArgumentException e) {
            LOGGER.error("[CArena] scheduleMatch({}): invalid player UUID — {}", matchId, e.getMessage());
            return;
        }

        LOGGER.info("[CArena] Dispatching match {} (round {}) between {} and {}", matchId, match.getRound(), p1Str, p2Str);

        // Dispatch to DuelManager on the server main thread
        if (server != null) {
            // Duels start on the server main thread. Their completion callback then enters
            // onMatchComplete under this monitor.
            server.execute(() -> {
                if (duelManager != null) {
                    duelManager.startTournamentDuel(p1Uuid, p2Uuid, (winner, loser) -> {
                        onMatchComplete(matchId, winner);
                    });
                }
            });
        }

        // Register W.O. watchdog — 5 minutes
        ScheduledFuture<?> watchdog = tournamentScheduler.schedule(
                () -> checkNoShow(matchId, p1Uuid, p2Uuid),
                5, TimeUnit.MINUTES
        );
        // The watchdog is registered even when the server is null. It then finds both players
        // offline and awards a W.O. to p1.
        activeWatchdogs.put(matchId, watchdog);
    }

    /**
     * Called when a tournament match completes (normally or via W.O.).
     * Updates match status, propagates winner to next round, dispatches next matches if round complete.
     */
    public synchronized void onMatchComplete(int matchId, UUID winnerUuid) {
        List<BracketMatch> matches = record.getBracketMatches();
        // Match IDs double as list indexes. Every BracketMatch's id must equal its position in
        // getBracketMatches(), or the wrong match is looked up here, in checkNoShow and in
        // advanceWinner.
        if (matches == null || matchId < 0 || matchId >= matches.size()) {
            LOGGER.warn("[CArena] onMatchComplete({}): invalid match ID", matchId);
            return;
        }

        BracketMatch match = matches.get(matchId);
        // A match can be finished twice, once by the duel callback and once by the no-show
        // watchdog. Both paths run under this monitor, and the second call stops here.
        if (match.getStatus() == BracketStatus.COMPLETED) {
            LOGGER.debug("[CArena] onMatchComplete({}): already COMPLETED — ignoring", matchId);
            return;
        }

        // Cancel watchdog
        ScheduledFuture<?> watchdog = activeWatchdogs.remove(matchId);
        // cancel(false) does not interrupt a watchdog that is already running. Such a watchdog
        // then waits on this monitor, finds the match no longer IN_PROGRESS, and returns.
        if (watchdog != null) {
            watchdog.cancel(false);
        }

        // A null winner falls back to player1, so a completed match always has a non-null winner
        // to propagate.
        String winnerStr = winnerUuid != null ? winnerUuid.toString() : match.getPlayer1Uuid();
        match.setStatus(BracketStatus.COMPLETED);
        match.setWinnerUuid(winnerStr);
        save();

        LOGGER.info("[CArena] Match {} completed. Winner: {}", matchId, winnerStr);

        // Once the round is complete, either the tournament ends or the next round is queued.
        // Otherwise this method re-enters dispatchRoundMatches for the same round so the freed
        // concurrency slot can be used.
        int round = match.getRound();

        // Update the round embed (shows completed match)
        updateRoundEmbed(round);

        // Advance winner to next round match
        if (match.getNextMatchIndex() >= 0) {
            advanceWinner(matchId, winnerStr);
        }

        // Check if round is complete
        if (isRoundComplete(round)) {
            LOGGER.info("[CArena] Round {} complete!", round);

            // Check if this was the final match (no next match = championship)
            if (match.getNextMatchIndex() < 0) {
                // Championship match done
                String champion = match.getWinnerUuid();
                // A match with no next-match index is the final, so its winner is the champion.
                try {
                    onTournamentFinished(UUID.fromString(champion));
                } catch (IllegalArgumentException e) {
                    LOGGER.error("[CArena] Invalid champion UUID: {}", champion);
                }
            } else {
                // 2-minute delay before next round
                broadcastToAll("carena.tournament.next_round_delay");
                int nextRound = round + 1;
                record.setCurrentRound(nextRound);
                save();

                // The next round is dispatched from the scheduler thread two minutes later.
                // nextRound is captured by value, so later changes to currentRound do not affect
                // which round runs.
                tournamentScheduler.schedule(
                        () -> dispatchRoundMatches(nextRound),
                        2, TimeUnit.MINUTES
                );
            }
        } else {
            // More matches remaining in this round — check if we can dispatch more
            dispatchRoundMatches(round);
        }
    }

    /**
     * Watchdog callback — awards the win to the online player when the other did not show up.
     * Fires from tournamentScheduler after 5 minutes.
     * If both players are online, waits for normal battle completion (or dispatches the match
     * again when its duel was dropped before the battle).
     * Broadcasts the W.O. message to all.
     */
    public synchronized void checkNoShow(int matchId, UUID p1, UUID p2) {
        List<BracketMatch> matches = record.getBracketMatches();
        if (matches == null || matchId < 0 || matchId >= matches.size()) {
            return;
        }

        BracketMatch match = matches.get(matchId);
        if (match.getStatus() != BracketStatus.IN_PROGRESS) {
            return; // Already completed via normal battle
        }

        // Online status comes only from the live player list. With a null server both players
        // count as offline.
        boolean p1Online = server != null && server.getPlayerList().getPlayer(p1) != null;
        boolean p2Online = server != null && server.getPlayerList().getPlayer(p2) != null;

        // When both players are online the watchdog does nothing and is not rescheduled. From then
        // on the match ends only through the duel callback, unless its duel was dropped before the
        // battle (a player was offline at its start): then the match is dispatched again, with a
        // new watchdog.
        if (p1Online && p2Online) {
            // Both online — waiting for normal battle (don't interfere)
            if (duelManager != null && !duelManager.isPlayerBusy(p1) && !duelManager.isPlayerBusy(p2)) scheduleMatch(match);
            LOGGER.debug("[CArena] checkNoShow({}): both players online — no W.O.", matchId);
            return;
        }

        // One or both players missing: if A is offline, B wins; if B is offline, A wins
        UUID winner;
        UUID loser;
        if (!p1Online && p2Online) {
            winner = p2;
            loser = p1;
        } else if (p1Online && !p2Online) {
            winner = p1;
            loser = p2;
        } else {
            // Both offline — transfer win to p1 (arbitrary deterministic fallback)
            winner = p1;
            // With both players offline, p1 is given the win so the bracket can still move
            // forward.
            loser = p2;
        }

        String loserName = loser.toString();
        String winnerName = winner.toString();
        if (server != null) {
            ServerPlayer loserSp = server.getPlayerList().getPlayer(loser);
            if (loserSp != null) {
                loserName = loserSp.getGameProfile().getName();
            }
            ServerPlayer winnerSp = server.getPlayerList().getPlayer(winner);
            if (winnerSp != null) {
                winnerName = winnerSp.getGameProfile().getName();
            }
        }

        LOGGER.info("[CArena] W.O. in match {}: {} did not appear — {} advances", matchId, loserName, winnerName);
        broadcastToAll("carena.tournament.wo_loss", loserName, winnerName);

        // The nested call to the synchronized onMatchComplete takes the same reentrant monitor. It
        // also removes this watchdog from activeWatchdogs.
        onMatchComplete(matchId, winner);
    }

    /**
     * Propagates a match winner to the next round match.
     * Fills player1Uuid or player2Uuid of the next match from the winner.
     */
    public void advanceWinner(int matchId, String winnerUuid) {
        List<BracketMatch> matches = record.getBracketMatches();
        if (matches == null || matchId < 0 || matchId >= matches.size()) {
            return;
        }

        BracketMatch sourceMatch = matches.get(matchId);
        int nextIdx = sourceMatch.getNextMatchIndex();
        if (nextIdx < 0 || nextIdx >= matches.size()) {
            return;
        }

        BracketMatch nextMatch = matches.get(nextIdx);

        // The first source match into nextIdx fills player1, the second fills player2
        if (nextMatch.getPlayer1Uuid() == null) {
            // Slot order in the next match follows completion order rather than bracket position.
            // Whichever feeder match finishes first supplies player1.
            nextMatch.player1Uuid = winnerUuid;
            LOGGER.debug("[CArena] advanceWinner: match {} winner {} -> match {} player1", matchId, winnerUuid, nextIdx);
        } else {
            nextMatch.player2Uuid = winnerUuid;
            LOGGER.debug("[CArena] advanceWinner: match {} winner {} -> match {} player2", matchId, winnerUuid, nextIdx);
        }
        save();
    }

    /**
     * Returns true when the round has matches and all of them are COMPLETED or BYE.
     */
    public boolean isRoundComplete(int round) {
        List<BracketMatch> matches = record.getBracketMatches();
        if (matches == null) {
            return true;
        }

        boolean hasMatchesInRound = false;
        for (BracketMatch m : matches) {
            if (m.getRound() == round) {
                hasMatchesInRound = true;
                // BYE counts as finished just like COMPLETED.
                if (m.getStatus() != BracketStatus.COMPLETED && m.getStatus() != BracketStatus.BYE) {
                    return false;
                }
            }
        }
        // A round with no matches reports false, but a null bracket (checked above) reports true.
        return hasMatchesInRound;
    }

    /**
     * Called when the championship match completes. Transitions to FINISHED,
     * increments tournament count, unlocks queue, broadcasts champion, posts Discord embed,
     * delivers prizes, uploads trophy.
     */
    public void onTournamentFinished(UUID championUuid) {
        record.setEnrollmentPhase(TournamentPhase.FINISHED);
        // The tournament count drives the ordinal in the next poll's intro.
        record.setTournamentCount(record.getTournamentCount() + 1);
        record.setQueueLocked(false);
        if (duelManager != null) {
            duelManager.setTournamentLock(false);
        }
        save();

        String championName = resolvePlayerName(championUuid.toString());
        LOGGER.info("[CArena] Tournament finished! Champion: {}", championName);

        // Broadcast champion to all
        broadcastToAll("carena.tournament.finished", championName);

        // Post champion embed to Discord
        postChampionEmbed(championUuid);

        // Deliver prizes
        if (prizeStore != null && prizeStore.hasPrizes() && server != null) {
            // Prize delivery runs on the server thread, and only when prizes exist.
            server.execute(() -> prizeStore.deliverPrizes(championUuid, server));
        }

        // Upload trophy
        if (webApiClient != null) {
            String tournamentDate = record.getScheduledDate() != null ? record.getScheduledDate() : "";
            int participantCount = record.getEnrolledPlayers() != null ? record.getEnrolledPlayers().size() : 0;
            List<String> banList = record.getBanList() != null ? record.getBanList() : new ArrayList<>();

            // An ELO of 0 is sent when no ranking record is available.
            int championElo = 0;
            if (rankingManager != null) {
                PlayerRecord pr = rankingManager.getRecord(championUuid);
                if (pr != null) championElo = pr.getElo();
            }

            TrophyPayload payload = new TrophyPayload(
                    championUuid.toString(),
                    championName,
                    tournamentDate,
                    participantCount,
                    banList,
                    championElo
            );
            webApiClient.sendTrophy(payload);
        }

        LOGGER.info("[CArena] onTournamentFinished complete — prizes queued, trophy sent");
    }

    // ===== DISCORD EMBEDS ==========================================================================================

    /**
     * Builds a tournament round embed showing all match results for the given round.
     * ✅ = completed, ⚔ = in progress, ⏳ = pending.
     */
    EmbedBuilder buildRoundEmbed(int round) {
        List<BracketMatch> matches = record.getBracketMatches();

        // Determine total rounds
        int totalRounds = 0;
        if (matches != null && !matches.isEmpty()) {
            for (BracketMatch m : matches) {
                if (m.getRound() > totalRounds) totalRounds = m.getRound();
            }
            // Rounds are 0-indexed, so rounds 0..2 give 3 in total and a title of "Rodada 1/3" for
            // round 0.
            totalRounds++; // rounds are 0-indexed
        }

        EmbedBuilder eb = new EmbedBuilder();
        eb.setColor(EMBED_COLOR);
        eb.setTitle(String.format("Rodada %d/%d", round + 1, totalRounds));

        StringBuilder desc = new StringBuilder();
        if (matches != null) {
            for (BracketMatch match : matches) {
                if (match.getRound() != round) continue;
                if (match.isBye()) continue; // Skip BYE matches in round embeds

                String p1Name = resolvePlayerName(match.getPlayer1Uuid());
                String p2Name = resolvePlayerName(match.getPlayer2Uuid());

                switch (match.getStatus()) {
                    case PENDING -> desc.append("\u23F3 ").append(p1Name).append(" vs ").append(p2Name).append(" \u2014 Aguardando\n");
                    case IN_PROGRESS -> desc.append("\u2694 ").append(p1Name).append(" vs ").append(p2Name).append(" \u2014 Em andamento\n");
                    case COMPLETED -> {
                        String winnerName = resolvePlayerName(match.getWinnerUuid());
                        desc.append("\u2705 ").append(p1Name).append(" vs ").append(p2Name)
                                .append(" \u2014 ").append(winnerName).append(" venceu\n");
                    }
                    default -> desc.append("\u2753 ").append(p1Name).append(" vs ").append(p2Name).append("\n");
                }
            }
        }

        if (desc.length() == 0) {
            desc.append("Nenhuma partida nesta rodada.");
        }

        eb.setDescription(desc.toString());
        eb.setTimestamp(Instant.now());
        return eb;
    }

    /**
     * Posts a new round embed to all tournament channels and stores the message IDs for later editing.
     */
    void postRoundEmbed(int round) {
        if (getJda() == null) return;

        List<? extends String> channelIds = CarenaConfig.CONFIG.tournamentChannelIds.get();
        if (channelIds == null || channelIds.isEmpty()) return;

        MessageEmbed embed = buildRoundEmbed(round).build();

        for (String channelId : channelIds) {
            GuildMessageChannel channel = getJda().getChannelById(GuildMessageChannel.class, channelId);
            if (channel == null) continue;

            channel.sendMessageEmbeds(embed).queue(
                msg -> {
                    // The ID is stored per channel and round so updateRoundEmbed can edit this
                    // same post later.
                    record.setRoundEmbedMessageId(channelId, round, msg.getId());
                    save();
                },
                err -> LOGGER.error("[CArena] Failed to post round embed in channel {}: {}", channelId, err.getMessage())
            );
        }
    }

    /**
     * Edits all stored round embed messages for the given round with the updated embed.
     * Called after each match completes to reflect new status.
     */
    void updateRoundEmbed(int round) {
        if (getJda() == null) return;

        MessageEmbed embed = buildRoundEmbed(round).build();

        // Only channels whose post succeeded have an entry, so failed posts are never edited.
        Map<String, String> embedMessageIds = record.getRoundEmbedMessageIds(round);
        for (Map.Entry<String, String> entry : embedMessageIds.entrySet()) {
            String channelId = entry.getKey();
            String messageId = entry.getValue();

            GuildMessageChannel channel = getJda().getChannelById(GuildMessageChannel.class, channelId);
            if (channel == null) continue;

            channel.editMessageEmbedsById(messageId, embed).queue(
                null, // success - no action needed
                err -> LOGGER.error("[CArena] Failed to update round embed (msg {}) in channel {}: {}", messageId, channelId, err.getMessage())
            );
        }
    }

    /**
     * Posts the champion embed when the tournament finishes,
     * using resolvePlayerName() for a readable Minecraft name.
     */
    void postChampionEmbed(UUID championUuid) {
        if (getJda() == null) return;

        List<? extends String> channelIds = CarenaConfig.CONFIG.tournamentChannelIds.get();
        if (channelIds == null || channelIds.isEmpty()) return;

        String championName = resolvePlayerName(championUuid.toString());

        int participantCount = record.getEnrolledPlayers() != null ? record.getEnrolledPlayers().size() : 0;

        // Count rounds
        int totalRounds = 0;
        List<BracketMatch> matches = record.getBracketMatches();
        if (matches != null && !matches.isEmpty()) {
            for (BracketMatch m : matches) {
                if (m.getRound() > totalRounds) totalRounds = m.getRound();
            }
            totalRounds++;
        }

        EmbedBuilder eb = new EmbedBuilder();
        eb.setColor(EMBED_COLOR);
        eb.setTitle("Campeao do Torneio!");
        eb.setDescription(String.format("%s\nVenceu %d jogadores em %d rodadas", championName, participantCount, totalRounds));
        eb.setThumbnail("https://crafatar.com/renders/head/" + championUuid);
        eb.setTimestamp(Instant.now());

        MessageEmbed embed = eb.build();

        for (String channelId : channelIds) {
            GuildMessageChannel channel = getJda().getChannelById(GuildMessageChannel.class, channelId);
            if (channel == null) continue;

            channel.sendMessageEmbeds(embed).queue(
                null,
                err -> LOGGER.error("[CArena] Failed to post champion embed in channel {}: {}", channelId, err.getMessage())
            );
        }
    }

    // ===== RUNNING STATE RECOVERY ==================================================================================

    /**
     * On server restart when phase == RUNNING, matches that were IN_PROGRESS must be reset to PENDING
     * so that dispatchRoundMatches() can re-dispatch them.
     */
    public void recoverRunningState() {
        List<BracketMatch> matches = record.getBracketMatches();
        if (matches == null) return;

        int reset = 0;
        for (BracketMatch m : matches) {
            // Watchdog futures and duel callbacks do not survive a restart. IN_PROGRESS matches
            // are returned to PENDING so the next dispatch starts them again with a fresh
            // watchdog.
            if (m.getStatus() == BracketStatus.IN_PROGRESS) {
                m.setStatus(BracketStatus.PENDING);
                reset++;
            }
        }

        if (reset > 0) {
            save();
            LOGGER.info("[CArena] RUNNING recovery: reset {} IN_PROGRESS matches to PENDING", reset);
        }
    }

    // ===== BROADCAST HELPER ========================================================================================

    /**
     * Broadcasts a localized message to all online players.
     */
    private void broadcastToAll(String key, Object... args) {
        if (server == null) return;
        var msg = CarenaLang.msg(key, args);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.sendSystemMessage(msg);
        }
    }

    /**
     * Converts an integer to its Brazilian Portuguese ordinal representation.
     */
    private static String toOrdinalPtBr(int n) {
        String[] ordinals = {
            "", "Primeiro", "Segundo", "Terceiro", "Quarto", "Quinto",
            "Sexto", "Setimo", "Oitavo", "Nono", "Decimo",
            "Decimo Primeiro", "Decimo Segundo", "Decimo Terceiro",
            "Decimo Quarto", "Decimo Quinto", "Decimo Sexto",
            "Decimo Setimo", "Decimo Oitavo", "Decimo Nono", "Vigesimo"
        };
        // Words cover 1 to 20. Anything else, including 0 or negatives, becomes the number
        // followed by "o", for example "21o".
        if (n >= 1 && n < ordinals.length) return ordinals[n];
        return n + "o";
    }

    /**
     * Shuts down the scheduler, cancelling all active watchdog futures first.
     */
    public void shutdown() {
        for (ScheduledFuture<?> watchdog : activeWatchdogs.values()) {
            watchdog.cancel(false);
        }
        activeWatchdogs.clear();
        // Pending one-shot tasks are dropped here. init() rebuilds them from the saved state on
        // the next start.
        tournamentScheduler.shutdownNow();
        LOGGER.info("[CArena] TournamentManager scheduler shut down");
    }
}
