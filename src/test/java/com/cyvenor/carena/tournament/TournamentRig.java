/*
 * Sets up a tournament test harness. It starts a licensed TestServer with the tournament config
 * and swaps the TournamentManager's scheduler for a proxy that only records timers. It also wires
 * a DiscordBotManager to a Mockito JDA whose every unstubbed call goes to answer(). Tests advance
 * time with fire or fireLast, feed Discord input through say, click and votes, and call flush so
 * queued request callbacks run in order. answer shares state with the helpers through identity
 * maps keyed by the mock object: ids give fakes their channel, thread or message id, results hold
 * what a queued action delivers, and contents hold message text.
 */
package com.cyvenor.carena.tournament;

import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.withSettings;

import com.cyvenor.carena.TestServer;
import com.cyvenor.carena.discord.DiscordBotManager;
import com.cyvenor.carena.link.LinkManager;
import com.cyvenor.carena.ranking.RankingManager;
import com.cyvenor.carena.shadow.jda.api.JDA;
import com.cyvenor.carena.shadow.jda.api.entities.Message;
import com.cyvenor.carena.shadow.jda.api.entities.MessageEmbed;
import com.cyvenor.carena.shadow.jda.api.entities.MessageHistory;
import com.cyvenor.carena.shadow.jda.api.entities.channel.concrete.TextChannel;
import com.cyvenor.carena.shadow.jda.api.entities.channel.concrete.ThreadChannel;
import com.cyvenor.carena.shadow.jda.api.entities.channel.unions.MessageChannelUnion;
import com.cyvenor.carena.shadow.jda.api.entities.messages.MessagePoll;
import com.cyvenor.carena.shadow.jda.api.events.interaction.component.ButtonInteractionEvent;
import com.cyvenor.carena.shadow.jda.api.events.message.MessageReceivedEvent;
import com.cyvenor.carena.shadow.jda.api.utils.messages.MessagePollData;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;

import org.mockito.Answers;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * A TestServer behind the licence with the tournament on, a DiscordBotManager whose JDA is a Mockito fake (every
 * send is logged, every queued callback waits in {@link #flush}), and a manual scheduler in place of the
 * tournament's timers ({@link #fire}).
 */
final class TournamentRig implements Answer<Object> {

    /**
     * Two tournament channels and one admin channel, the same three ids the constructor registers
     * as text channels, so any other channel id resolves to null. Enrollment starts at 4 slots and
     * grows by 2 up to 6, with one battle at a time.
     */
    static final String TOML = "[i18n]\nlanguage = \"en_us\"\n[tournament]\ntournament_enabled = true\n"
            + "tournament_channel_ids = [\"100\", \"101\"]\nadmin_channel_id = \"900\"\n"
            + "enrollment_initial_slots = 4\nenrollment_max_slots = 6\nenrollment_slot_increment = 2\n"
            + "max_concurrent_battles = 1\n";

    /**
     * The cancelled flag is a one-element array so the ScheduledFuture proxy can set it while the
     * record itself stays immutable.
     */
    record Timer(Runnable task, long delayMs, boolean[] cancelled) {}

    final TestServer test;
    final TournamentManager tm;
    final DiscordBotManager bot;
    final JDA jda;
    /** Every Discord send/edit: "channel> text" or "channel> [title] description {field=value}". */
    final List<String> log = new ArrayList<>();
    /**
     * Success callbacks captured by queue, kept in queue order until flush runs them.
     */
    final List<Runnable> pending = new ArrayList<>();
    /**
     * Every scheduled task not yet fired; cancelled ones stay listed but fire and fireLast skip
     * them.
     */
    final List<Timer> timers = new ArrayList<>();
    /**
     * Poll state installed by votes, keyed by message id and returned by getPoll on the message
     * mock carrying that id.
     */
    final Map<String, MessagePoll> polls = new HashMap<>();
    /** The polls the mod posted, in order. */
    final List<MessagePollData> sentPolls = new ArrayList<>();
    /**
     * Raw texts that getHistoryFromBeginning returns per channel id; a test fills this before the
     * bot reads a channel's history.
     */
    final Map<String, List<String>> histories = new HashMap<>();
    /**
     * Id of each named fake; a fake with no entry gets an "x" id on its first getId call.
     */
    private final Map<Object, String> ids = new IdentityHashMap<>();
    /**
     * The value each fake request action hands to the callback given to its queue.
     */
    private final Map<Object, Object> results = new IdentityHashMap<>();
    /**
     * Text getContentRaw returns for each fake message.
     */
    private final Map<Object, String> contents = new IdentityHashMap<>();
    /**
     * The three configured text channels, looked up by getTextChannelById and getChannelById.
     */
    private final Map<String, Object> channels = new HashMap<>();
    /**
     * Threads created through createThreadChannel, keyed by their "t" id.
     */
    private final Map<String, Object> threads = new HashMap<>();
    /**
     * Messages produced by sends and edits, keyed by their "m" id, so retrieveMessageById finds
     * them later.
     */
    private final Map<String, Object> messages = new HashMap<>();
    /**
     * One counter feeds message ("m"), thread ("t") and fallback ("x") ids, so ids stay unique
     * across kinds, e.g. m1, t2, x3.
     */
    private int seq;

    TournamentRig(Path world, String extraToml) throws Exception {
        test = TestServer.behindLicence(world, TOML + extraToml);
        tm = test.get("tournamentManager");
        // The real scheduler is shut down and replaced by reflection before the bot is wired in,
        // so tournament delays land in timers instead of running on a thread.
        Field scheduler = TournamentManager.class.getDeclaredField("tournamentScheduler");
        scheduler.setAccessible(true);
        ((ScheduledExecutorService) scheduler.get(tm)).shutdownNow();
        scheduler.set(tm, manualScheduler());
        jda = fake(JDA.class);
        // Only these three ids are registered as channels; each fake reports its id through getId.
        for (String id : List.of("100", "101", "900")) channels.put(id, named(fake(TextChannel.class), id));
        // Empty token: the JDA field is overwritten with the fake just below, so the manager is
        // never logged in.
        bot = new DiscordBotManager(test.<RankingManager>get("rankingManager"), "");
        Field jdaField = DiscordBotManager.class.getDeclaredField("jda");
        jdaField.setAccessible(true);
        jdaField.set(bot, jda);
        bot.setLinkManager(test.get("linkManager"));
        // As onServerStarting joins a started bot to the tournament.
        tm.setJda(bot::getJda);
        // Links the manager back to the bot so bot events such as button clicks reach the
        // tournament.
        bot.setTournamentManager(tm);
    }

    // ── timers ──

    private ScheduledExecutorService manualScheduler() {
        // Supports only shutdownNow, which returns an empty list, and schedule(Runnable, long,
        // TimeUnit). Any other executor method throws UnsupportedOperationException with its name,
        // so a path using another scheduling method fails at once.
        ClassLoader loader = getClass().getClassLoader();
        return (ScheduledExecutorService) Proxy.newProxyInstance(loader, new Class<?>[]{ScheduledExecutorService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("shutdownNow")) return List.of();
                    if (!method.getName().equals("schedule")) throw new UnsupportedOperationException(method.getName());
                    // The delay is normalised to milliseconds, so a timer set as 2 minutes matches
                    // fire(120, SECONDS) or fire(120000, MILLISECONDS).
                    Timer timer = new Timer((Runnable) args[0], ((TimeUnit) args[2]).toMillis((Long) args[1]),
                            new boolean[1]);
                    timers.add(timer);
                    // The returned future tracks only cancellation: cancel returns true the first
                    // time and false after, e.g. two calls give true then false. isCancelled reads
                    // the same flag, and any other method throws.
                    return Proxy.newProxyInstance(loader, new Class<?>[]{ScheduledFuture.class}, (p, m, a) -> {
                        if (m.getName().equals("cancel")) {
                            boolean was = timer.cancelled()[0];
                            timer.cancelled()[0] = true;
                            return !was;
                        }
                        if (m.getName().equals("isCancelled")) return timer.cancelled()[0];
                        throw new UnsupportedOperationException(m.getName());
                    });
                });
    }

    /** Runs (once) every live timer set with this delay, as if that time had passed; returns how many ran. */
    int fire(long delay, TimeUnit unit) {
        // Matching is on exact milliseconds, so a 30-second timer fires for fire(30, SECONDS) but
        // not fire(29, SECONDS). Due timers leave the list before any runs, so a task that
        // schedules the same delay again waits for the next fire.
        List<Timer> due = timers.stream().filter(t -> t.delayMs() == unit.toMillis(delay) && !t.cancelled()[0])
                .collect(Collectors.toList());
        timers.removeAll(due);
        due.forEach(t -> t.task().run());
        return due.size();
    }

    /** Runs the most recently set live timer (delays computed from the tournament date). */
    void fireLast() {
        // Scans in scheduling order, so the last live timer wins and cancelled ones after it are
        // passed over.
        Timer last = null;
        for (Timer t : timers) if (!t.cancelled()[0]) last = t;
        timers.remove(last);
        last.task().run();
    }

    // ── Discord ──

    /** Runs the success callbacks of every queued request, and of those they queue. */
    void flush() {
        while (!pending.isEmpty()) pending.remove(0).run();
    }

    /**
     * Matches on the "channel> " prefix including the space, so posts("10") does not pick up lines
     * logged for channel "100".
     */
    List<String> posts(String channel) {
        return log.stream().filter(l -> l.startsWith(channel + "> ")).collect(Collectors.toList());
    }

    /**
     * Simulates a user message: the fake message yields text through getContentRaw and the channel
     * fake carries the given id. The bot handles the event, then flush completes its replies.
     */
    void say(String channel, String text) {
        MessageReceivedEvent event = fake(MessageReceivedEvent.class);
        Message message = fake(Message.class);
        contents.put(message, text);
        doReturn(message).when(event).getMessage();
        doReturn(named(fake(MessageChannelUnion.class), channel)).when(event).getChannel();
        bot.onMessageReceived(event);
        flush();
    }

    /**
     * Simulates pressing the "tournament_enroll" button as the given Discord user id. The hook is
     * named "reply-" plus the user, so its replies show up in log under that prefix.
     */
    void click(String discordUser) {
        ButtonInteractionEvent event = fake(ButtonInteractionEvent.class);
        doReturn("tournament_enroll").when(event).getComponentId();
        doReturn(named(fake(com.cyvenor.carena.shadow.jda.api.entities.User.class), discordUser)).when(event).getUser();
        doReturn(named(fake(com.cyvenor.carena.shadow.jda.api.interactions.InteractionHook.class), "reply-" + discordUser))
                .when(event).getHook();
        bot.onButtonInteraction(event);
        flush();
    }

    /**
     * Arguments alternate answer text and vote count; each answer's id is its index in that array.
     * For example, ("m3", "Yes", 5, "No", 2) gives answers 0 and 2, and the finalized poll is
     * served by getPoll on message m3.
     */
    void votes(String messageId, Object... textAndVotes) {
        List<MessagePoll.Answer> answers = new ArrayList<>();
        for (int i = 0; i < textAndVotes.length; i += 2) {
            answers.add(new MessagePoll.Answer(i, (String) textAndVotes[i], null, (Integer) textAndVotes[i + 1], false));
        }
        // A plain mock rather than a fake, so its unstubbed methods get Mockito defaults instead
        // of going through answer.
        MessagePoll poll = mock(MessagePoll.class);
        doReturn(true).when(poll).isFinalizedVotes();
        doReturn(answers).when(poll).getAnswers();
        polls.put(messageId, poll);
    }

    /** The text of an answer of the first poll the mod posted with this question. */
    String answerOf(String question, int answer) {
        // Reads each posted poll's serialized data: question.text is matched, and
        // answers[answer].poll_media.text is returned. When no poll matches, an
        // IllegalArgumentException naming the question is thrown.
        for (MessagePollData poll : sentPolls) {
            var data = poll.toData();
            if (data.getObject("question").getString("text").equals(question)) {
                return data.getArray("answers").getObject(answer).getObject("poll_media").getString("text");
            }
        }
        throw new IllegalArgumentException(question);
    }

    /**
     * Every call not stubbed with doReturn on this mock is handled by answer below.
     */
    private <T> T fake(Class<T> type) {
        return mock(type, withSettings().defaultAnswer(this));
    }

    private <T> T named(T mock, String id) {
        ids.put(mock, id);
        return mock;
    }

    /**
     * Makes a fake of the method's return type, typically a request action, whose queue callback
     * later receives result.
     */
    private Object action(Class<?> type, Object result) {
        Object action = fake(type);
        results.put(action, result);
        return action;
    }

    /**
     * Registered in messages so a later retrieveMessageById can find the message this send
     * produced.
     */
    private Object newMessage() {
        Object message = named(fake(Message.class), "m" + (++seq));
        messages.put(ids.get(message), message);
        return message;
    }

    /**
     * Central handler for all fakes: it records sends, hands out ids, defers callbacks and
     * resolves lookups by id, then falls back so call chains never end in an unexpected null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object answer(InvocationOnMock inv) throws Throwable {
        Object self = inv.getMock();
        Object[] a = inv.getArguments();
        Class<?> rt = inv.getMethod().getReturnType();
        switch (inv.getMethod().getName()) {
            case "getId":
                // Ids are assigned lazily and kept, so repeated getId calls on one fake agree.
                return ids.computeIfAbsent(self, k -> "x" + (++seq));
            // Only the success callback is captured, deferred to pending instead of run inline; a
            // queue with no callback or a null one is dropped.
            case "queue":
                if (a.length > 0 && a[0] != null) {
                    Object result = results.get(self);
                    pending.add(() -> ((Consumer<Object>) a[0]).accept(result));
                }
                return null;
            // Logged under the target's id, or "?" if unnamed. The returned action yields a fresh
            // m-message, so its id can be edited or retrieved later.
            case "sendMessage": case "sendMessageEmbeds": case "editMessageEmbeds": case "editMessageEmbedsById":
                log.add(ids.getOrDefault(self, "?") + "> " + describe(a));
                return action(rt, newMessage());
            case "createThreadChannel": {
                // The thread gets its own "t" id and is registered so getThreadChannelById
                // resolves it.
                Object thread = named(fake(ThreadChannel.class), "t" + (++seq));
                threads.put(ids.get(thread), thread);
                return action(rt, thread);
            }
            case "retrieveMessageById":
                // An unknown id still returns an action, but its callback receives null.
                return action(rt, messages.get((String) a[0]));
            // Each stored text becomes a fresh fake message, in order; a channel with no history
            // yields an empty list.
            case "getHistoryFromBeginning": {
                List<Message> lines = new ArrayList<>();
                for (String text : histories.getOrDefault(ids.get(self), List.of())) {
                    Message line = fake(Message.class);
                    contents.put(line, text);
                    lines.add(line);
                }
                MessageHistory history = mock(MessageHistory.class);
                doReturn(lines).when(history).getRetrievedHistory();
                return action(rt, history);
            }
            case "getPoll":
                // Looked up by the message mock's own id, which is why votes keys polls by message
                // id.
                return polls.get(ids.get(self));
            case "setPoll":
                // The poll is recorded, then the break leads to the fallback below, which returns
                // the builder itself.
                sentPolls.add((MessagePollData) a[0]);
                break;
            case "getContentRaw":
                return contents.get(self);
            // getChannelById takes the channel type first, so the id is the second argument.
            case "getChannelById":
                return channels.get(String.valueOf(a[1]));
            case "getTextChannelById":
                return channels.get(String.valueOf(a[0]));
            case "getThreadChannelById":
                return threads.get(String.valueOf(a[0]));
            default:
        }
        // Builder-style methods whose return type the mock already satisfies return the mock
        // itself, so a chain like setX(...).queue(cb) reaches the same object and its recorded
        // result.
        if (rt.isInstance(self)) return self;
        // Other non-final shaded JDA types get a new fake; anything else gets Mockito defaults
        // such as null, zero, false or an empty collection.
        if (rt.getName().startsWith("com.cyvenor.carena.shadow.jda") && !Modifier.isFinal(rt.getModifiers())) {
            return fake(rt);
        }
        return Answers.RETURNS_DEFAULTS.answer(inv);
    }

    /**
     * Flattens arrays and collections one level, then joins the parts with spaces. An embed
     * renders as "[title] description" plus its fields as a list, e.g. "[Bracket] Round 1 [A=B]".
     */
    private static String describe(Object[] args) {
        List<Object> flat = new ArrayList<>();
        for (Object arg : args) {
            if (arg instanceof Object[] array) flat.addAll(Arrays.asList(array));
            else if (arg instanceof Collection<?> list) flat.addAll(list);
            else flat.add(arg);
        }
        return flat.stream().map(o -> o instanceof MessageEmbed e ? "[" + e.getTitle() + "] " + e.getDescription()
                + " " + e.getFields().stream().map(f -> f.getName() + "=" + f.getValue()).collect(Collectors.toList())
                : String.valueOf(o)).collect(Collectors.joining(" "));
    }

    // ── Minecraft side ──

    /** Joins the player with a Pokémon and links them to Discord id "d" + name. */
    ServerPlayer linkedPlayer(String name) {
        // The player gets one level-20 Pikachu.
        ServerPlayer player = test.join(name);
        test.givePokemon(player, "pikachu level=20");
        LinkManager links;
        // test.get declares a checked exception, wrapped here so the helper can be called without
        // one.
        try {
            links = test.get("linkManager");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Generates a link code for the player's UUID and redeems it as Discord id "d" plus the
        // name, e.g. "dAsh".
        links.tryLink(links.generateCode(player.getUUID()), "d" + name, null);
        return player;
    }
}
