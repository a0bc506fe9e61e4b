/*
 * Drives the Discord bot's listener methods directly with Mockito-built events over a TestServer,
 * covering account linking from both sides, the link role, the paged ranking embed, admin
 * tournament commands and a real JDA start-up. The mocked channels and interaction callbacks
 * append every queued String or MessageEmbed to the shared queued list and record the latest
 * button rows in lastButtons, so each test reads replies by index in the order the bot queued
 * them. bot() builds a bot and injects it into the mod's discordBot field by reflection, so
 * in-game commands reach the same instance the test calls. Private state such as pending link
 * codes, the name cache and the jda field is reached by reflection to expire codes, avoid network
 * lookups and plant a mocked JDA. Only the start-up test lets JDA open connections, and those go
 * to a loopback proxy that answers 403.
 */
package com.cyvenor.carena.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.cyvenor.carena.TestServer;
import com.cyvenor.carena.link.LinkManager;
import com.cyvenor.carena.ranking.RankingManager;
import com.cyvenor.carena.shadow.jda.api.JDA;
import com.cyvenor.carena.shadow.jda.api.Permission;
import com.cyvenor.carena.shadow.jda.api.entities.Guild;
import com.cyvenor.carena.shadow.jda.api.entities.Member;
import com.cyvenor.carena.shadow.jda.api.entities.Message;
import com.cyvenor.carena.shadow.jda.api.entities.MessageEmbed;
import com.cyvenor.carena.shadow.jda.api.entities.Role;
import com.cyvenor.carena.shadow.jda.api.entities.User;
import com.cyvenor.carena.shadow.jda.api.entities.UserSnowflake;
import com.cyvenor.carena.shadow.jda.api.entities.channel.unions.MessageChannelUnion;
import com.cyvenor.carena.shadow.jda.api.events.interaction.component.ButtonInteractionEvent;
import com.cyvenor.carena.shadow.jda.api.events.message.MessageReceivedEvent;
import com.cyvenor.carena.shadow.jda.api.interactions.components.ActionRow;
import com.cyvenor.carena.shadow.jda.api.interactions.components.LayoutComponent;
import com.cyvenor.carena.shadow.jda.api.interactions.components.buttons.Button;
import com.cyvenor.carena.shadow.jda.api.requests.restaction.AuditableRestAction;
import com.cyvenor.carena.shadow.jda.api.requests.restaction.MessageCreateAction;
import com.cyvenor.carena.shadow.jda.api.requests.restaction.interactions.MessageEditCallbackAction;
import com.cyvenor.carena.shadow.jda.api.requests.restaction.interactions.ReplyCallbackAction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bot's own listener methods driven with mocked JDA objects; nothing here reaches Discord. */
class DiscordBotTest {

    /**
     * Minimal config that selects the English locale; tests append further sections such as
     * [discord] or [tournament] to it.
     */
    private static final String EN = "[i18n]\nlanguage = \"en_us\"\n";

    /**
     * JUnit supplies a fresh directory per test, used as the world folder, so links.json and
     * ranking data start empty unless a test restarts the server over the same directory.
     */
    @TempDir
    Path world;

    /** Everything the mocked channels and callbacks queued: Strings and MessageEmbeds, in order. */
    private final List<Object> queued = new ArrayList<>();
    /** Button rows set on the last queued leaderboard or page edit. */
    private List<Button> lastButtons = List.of();

    // ── link: /carena link in game, !linkar in Discord, status, unlink, restart ──

    @Test
    void linkAndUnlinkThroughBothSides() throws Exception {
        // The first /carena link issues a pending code, which code() reads back from the player's
        // chat; the repeated command must hand out the same code while it has not expired.
        TestServer test = TestServer.behindLicence(world, EN);
        DiscordBotManager bot = bot(test, "");
        ServerPlayer steve = test.run("Steve", "/carena link");
        String code = code(steve);
        test.run("Steve", "/carena link");
        assertEquals(code, code(steve), "the same code while it lives");

        // Redeeming the code from Discord queues exactly one reply, an embed whose description
        // carries the player's UUID.
        bot.onMessageReceived(message("111", "Ana", "!linkar " + code, "any-channel"));
        MessageEmbed linked = (MessageEmbed) queued.get(0);
        assertEquals("Conta Vinculada!", linked.getTitle());
        assertTrue(linked.getDescription().contains(steve.getUUID().toString()));

        test.run("Steve", "/carena link status");
        assertEquals("Account linked to Discord (ID 111).", last(steve));
        test.run("Steve", "/carena link");
        assertTrue(TestServer.texts(steve).contains("[CArena] Your account is already linked to Discord (ID 111)."));
        // The link is persisted under the world in carena/links.json, where the Discord id appears
        // as a quoted string.
        assertTrue(Files.readString(world.resolve("carena/links.json")).contains("\"111\""));

        // links survive a restart
        test.stop();
        // A new server over the same world directory must reload the link from disk; no bot is
        // rebuilt because only in-game commands follow.
        test = TestServer.behindLicence(world, EN);
        ServerPlayer again = test.run("Steve", "/carena link status");
        assertEquals("Account linked to Discord (ID 111).", last(again));
        // The first unlink succeeds and the second reports no link, and afterwards the file no
        // longer holds the Discord id.
        test.run("Steve", "/carena unlink");
        assertEquals("Account unlinked from Discord.", last(again));
        test.run("Steve", "/carena unlink");
        assertEquals("Your account is not linked to Discord.", last(again));
        test.run("Steve", "/carena link status");
        assertEquals("Account not linked. Use /carena link to link it.", last(again));
        assertFalse(Files.readString(world.resolve("carena/links.json")).contains("111"));
    }

    @Test
    void wrongExpiredOrMalformedCodesGetTheErrorLine() throws Exception {
        TestServer test = TestServer.behindLicence(world, EN);
        DiscordBotManager bot = bot(test, "");
        ServerPlayer steve = test.run("Steve", "/carena link");
        String code = code(steve);
        // Picks a six-digit code that differs from the issued one: an issued "000000" gives
        // "000001", anything else gives "000000".
        String wrong = code.equals("000000") ? "000001" : "000000";

        bot.onMessageReceived(message("111", "Ana", "!linkar " + wrong, "c"));
        // A five-digit code and a non-numeric code are malformed, which gets a different error
        // line from a well-formed but unknown code.
        bot.onMessageReceived(message("111", "Ana", "!linkar 12345", "c"));
        bot.onMessageReceived(message("111", "Ana", "!linkar abcdef", "c"));
        // After expire() the real code fails just as the wrong one did.
        expire(test.get("linkManager"), code);
        bot.onMessageReceived(message("111", "Ana", "!linkar " + code, "c"));
        // Four attempts give exactly four replies: indexes 0 (wrong) and 3 (expired) get the
        // invalid-or-expired line, indexes 1 and 2 (malformed) the six-digit format line.
        assertEquals(4, queued.size());
        for (int i = 0; i < 4; i++) {
            String prefix = i == 0 || i == 3 ? "Ana, codigo invalido ou expirado." : "Ana, codigo invalido. Use o codigo de 6";
            assertTrue(queued.get(i).toString().startsWith(prefix), queued.get(i).toString());
        }
        test.run("Steve", "/carena link status");
        assertEquals("Account not linked. Use /carena link to link it.", last(steve));

        // a bot's own message is ignored
        MessageReceivedEvent fromBot = message("222", "Bot", "!linkar " + code, "c");
        // The author mock made in message() is fetched back through the event to flip isBot; an
        // unchanged count of 4 shows no reply was queued.
        when(fromBot.getAuthor().isBot()).thenReturn(true);
        bot.onMessageReceived(fromBot);
        assertEquals(4, queued.size());
    }

    @Test
    void roleIsAddedOnLinkRemovedOnUnlinkItsFailureBlocksTheLinkAndStopShutsTheBot() throws Exception {
        // cargo_id_link names the role id that the mocked guild resolves to the role mock.
        TestServer test = TestServer.behindLicence(world, EN + "[discord]\ncargo_id_link = \"999\"\n");
        DiscordBotManager bot = bot(test, "");
        JDA jda = mock(JDA.class);
        Guild guild = mock(Guild.class);
        Role role = mock(Role.class);
        when(jda.getGuilds()).thenReturn(List.of(guild));
        when(guild.getRoleById("999")).thenReturn(role);
        AuditableRestAction<Void> failing = voidAction();
        when(failing.complete()).thenThrow(new IllegalStateException("Missing permission MANAGE_ROLES"));
        AuditableRestAction<Void> adding = voidAction();
        // Consecutive stubbing: the first addRoleToMember returns the action whose blocking
        // complete() throws, the second returns a working one, so the first link attempt fails and
        // the second succeeds.
        when(guild.addRoleToMember(any(UserSnowflake.class), any(Role.class))).thenReturn(failing, adding);
        AuditableRestAction<Void> removing = voidAction();
        when(guild.removeRoleFromMember(any(UserSnowflake.class), any(Role.class))).thenReturn(removing);
        // The bot is never started, so the mocked JDA is planted in its private jda field for the
        // role calls to use.
        setField(bot, "jda", jda);

        ServerPlayer steve = test.run("Steve", "/carena link");
        bot.onMessageReceived(message("111", "Ana", "!linkar " + code(steve), "c"));
        // A failed role grant is answered with the same invalid-or-expired line and leaves the
        // player unlinked, which is why a fresh code is requested next.
        assertTrue(queued.get(0).toString().startsWith("Ana, codigo invalido ou expirado."), "role failure blocks");
        assertFalse(((LinkManager) test.get("linkManager")).isLinked(steve.getUUID()));

        test.run("Steve", "/carena link");
        bot.onMessageReceived(message("111", "Ana", "!linkar " + code(steve), "c"));
        assertEquals("Conta Vinculada!", ((MessageEmbed) queued.get(1)).getTitle());
        // Index 1 is the success embed because the failed attempt's reply took index 0.
        verify(adding).complete();

        test.run("Steve", "/carena unlink");
        assertEquals("Account unlinked from Discord.", last(steve));
        // Unlinking removes the role from Discord id 111 and queues that request with success and
        // failure callbacks, rather than blocking on complete().
        verify(guild).removeRoleFromMember(UserSnowflake.fromId("111"), role);
        verify(removing).queue(any(), any());

        // the bot goes down with the server
        test.stop();
        // Stopping the server shuts JDA down, clears the bot's JDA reference and empties the mod's
        // discordBot field.
        verify(jda).shutdown();
        assertNull(bot.getJda());
        assertNull(test.get("discordBot"));
    }

    // ── ranking: !rank, pages and buttons, !rank <name>, empty ranking, channel limit ──

    @Test
    void rankPagesOnlyForTheAskerAndPlayerCard() throws Exception {
        // Channel 42 is both configured as bot_channel_id and passed to the constructor, so !rank
        // is answered only there.
        TestServer test = TestServer.behindLicence(world, EN + "[discord]\nbot_channel_id = \"42\"\n");
        DiscordBotManager bot = bot(test, "42");
        bot.onMessageReceived(message("111", "Ana", "!rank", "42"));
        // With no records the reply is a plain String, recorded through the sendMessage stub.
        assertEquals("There are no players in the ranking yet.", queued.get(0));

        RankingManager ranking = test.get("rankingManager");
        // Twelve players where player i has i wins, so Player12 ranks first and Player1 last;
        // cacheName gives each a display name without any lookup.
        for (int i = 1; i <= 12; i++) {
            UUID uuid = UUID.nameUUIDFromBytes(("P" + i).getBytes());
            for (int w = 0; w < i; w++) ranking.getOrCreateRecord(uuid).addWin();
            cacheName(bot, uuid, "Player" + i);
        }
        queued.clear();
        bot.onMessageReceived(message("111", "Ana", "!rank", "7"));
        assertTrue(queued.isEmpty(), "outside bot_channel_id nothing answers");

        bot.onMessageReceived(message("111", "Ana", "!rank", "42"));
        MessageEmbed first = (MessageEmbed) queued.get(0);
        assertEquals("Ranking", first.getTitle());
        assertEquals("Page 1/2 - 12 players", first.getFooter().getText());
        assertTrue(first.getDescription().contains("🥇 1 | Player12"));
        // The trailing space keeps "Player2 " from matching Player12 or similar names, so this
        // checks rank 11 is not on page 1.
        assertFalse(first.getDescription().contains("Player2 "));
        // lastButtons comes from setComponents on the send action: on page 1 the previous button
        // is disabled and next is enabled.
        assertTrue(lastButtons.get(0).isDisabled() && !lastButtons.get(1).isDisabled());

        // A different user pressing the button gets the ownership refusal; "msg-1" is the id the
        // mocked send reported for the ranking message.
        bot.onButtonInteraction(button("222", "rank_next", "msg-1"));
        assertEquals("These buttons belong to whoever asked for the ranking. Use !rank to get your own.",
                queued.get(1));
        bot.onButtonInteraction(button("111", "rank_next", "msg-1"));
        MessageEmbed second = (MessageEmbed) queued.get(2);
        assertEquals("Page 2/2 - 12 players", second.getFooter().getText());
        // Page 2 holds ranks 11 and 12, the two players with the fewest wins, and now only the
        // previous button is enabled.
        assertTrue(second.getDescription().contains("11 | Player2 ") && second.getDescription().contains("12 | Player1 "));
        assertTrue(!lastButtons.get(0).isDisabled() && lastButtons.get(1).isDisabled());
        bot.onButtonInteraction(button("111", "rank_prev", "msg-1"));
        assertEquals("Page 1/2 - 12 players", ((MessageEmbed) queued.get(3)).getFooter().getText());
        // a page whose session timed out (or never was) says so
        bot.onButtonInteraction(button("111", "rank_next", "msg-old"));
        assertEquals("This ranking page has expired. Use !rank again.", queued.get(4));

        // Lowercase "player3" still finds Player3; with 3 wins the player ranks tenth of twelve,
        // hence "10/12".
        bot.onMessageReceived(message("111", "Ana", "!rank player3", "42"));
        MessageEmbed card = (MessageEmbed) queued.get(5);
        assertEquals("Player3", card.getTitle());
        Map<String, String> fields = new HashMap<>();
        card.getFields().forEach(f -> fields.put(f.getName(), f.getValue()));
        assertEquals("3", fields.get("Wins"));
        assertEquals("800", fields.get("ELO"));
        assertEquals("10/12", fields.get("Position"));
        assertEquals("Plac. 0/10", fields.get("Division"));
        bot.onMessageReceived(message("111", "Ana", "!rank Nobody", "42"));
        assertEquals("Player Nobody not found in the ranking.", queued.get(6));
    }

    // ── admin tournament commands without an admin channel: the first tournament channel, administrators only ──

    @Test
    void adminCommandsInTheFallbackChannelOnlyForAdministrators() throws Exception {
        // Tournament channel 100 is configured and no admin channel is, so channel 100 serves as
        // the admin fallback.
        TestServer test = TestServer.behindLicence(world,
                EN + "[tournament]\ntournament_enabled = true\ntournament_channel_ids = [\"100\"]\n");
        DiscordBotManager bot = bot(test, "");
        // The tournament manager is wired in separately, as bot() only sets the ranking and link
        // managers.
        bot.setTournamentManager(test.get("tournamentManager"));
        bot.onMessageReceived(message("111", "Ana", "!tournament override time 21:00", "100"));
        // message() leaves getMember unstubbed, so Mockito returns null for this author and the
        // command is ignored without a reply.
        assertTrue(queued.isEmpty(), "a member without rights is not obeyed");
        MessageReceivedEvent admin = message("222", "Bo", "!tournament override time 21:00", "100");
        Member member = mock(Member.class);
        when(member.hasPermission(Permission.ADMINISTRATOR)).thenReturn(true);
        when(admin.getMember()).thenReturn(member);
        bot.onMessageReceived(admin);
        // The administrator's command yields exactly one reply, the confirmation of the new time.
        assertEquals(List.of("Horario definido: 21:00"), queued);
    }

    // ── the bot starts on bot_enabled with a token: the real JDA logs in through a local proxy that refuses ──

    @Test
    void botStartsOnBotEnabledWithToken() throws Exception {
        // The proxy thread appends while the test thread polls, so a thread-safe list is used.
        List<String> asked = new CopyOnWriteArrayList<>();
        // The JVM-wide default selector is saved and restored in finally so later tests are not
        // routed through this proxy.
        ProxySelector before = ProxySelector.getDefault();
        // Port 0 picks a free port; binding to loopback keeps the proxy local.
        try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread refuser = new Thread(() -> {
                while (!proxy.isClosed()) {
                    try (Socket s = proxy.accept()) {
                        // Only the first request line is recorded, such as the CONNECT line of an
                        // HTTPS tunnel; answering 403 refuses the tunnel so nothing leaves the
                        // machine.
                        asked.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                        s.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes());
                    } catch (IOException e) {
                        // closed at the end of the test
                    }
                }
            });
            // Daemon, so the loop blocked in accept() cannot keep the JVM alive after the test.
            refuser.setDaemon(true);
            refuser.start();
            Proxy local = new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress());
            // Every URI is sent through the local proxy; connectFailed deliberately does nothing.
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return List.of(local);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                }
            });
            TestServer test = TestServer.behindLicence(world, EN + "[discord]\nbot_enabled = true\nbot_token = \"t0ken\"\n");
            // Polls up to 200 times 50 ms, about 10 seconds, for the bot's first connection
            // attempt.
            for (int i = 0; i < 200 && asked.isEmpty(); i++) Thread.sleep(50);
            // JDA's HTTPS login to discord.com on port 443 reaches the proxy as a CONNECT request,
            // proving the bot started from bot_enabled and bot_token.
            assertTrue(!asked.isEmpty() && asked.get(0).startsWith("CONNECT discord.com:443"), asked.toString());
            test.stop();
        } finally {
            ProxySelector.setDefault(before);
        }
    }

    // ── helpers: the bot as onServerStarting builds it, and mocked JDA objects ──

    /** A bot built as onServerStarting builds it, put in the mod's discordBot field (never started). */
    private DiscordBotManager bot(TestServer test, String channelId) throws Exception {
        DiscordBotManager bot = new DiscordBotManager(test.get("rankingManager"), channelId);
        bot.setLinkManager(test.get("linkManager"));
        // discordBot is a private field of the mod, so it is set by reflection.
        Field f = test.mod.getClass().getDeclaredField("discordBot");
        f.setAccessible(true);
        f.set(test.mod, bot);
        return bot;
    }

    /**
     * Builds a received-message event; getMember stays unstubbed and therefore returns null.
     * sendMessage records the text, while sendMessageEmbeds matches one embed plus varargs and
     * records only the first embed.
     */
    private MessageReceivedEvent message(String userId, String userName, String content, String channelId) {
        MessageReceivedEvent event = mock(MessageReceivedEvent.class);
        User author = mock(User.class);
        when(author.getId()).thenReturn(userId);
        when(author.getName()).thenReturn(userName);
        when(event.getAuthor()).thenReturn(author);
        Message msg = mock(Message.class);
        when(msg.getContentRaw()).thenReturn(content);
        when(event.getMessage()).thenReturn(msg);
        MessageChannelUnion channel = mock(MessageChannelUnion.class);
        when(channel.getId()).thenReturn(channelId);
        when(channel.sendMessage(any(CharSequence.class))).thenAnswer(i -> createAction(i.getArgument(0).toString()));
        when(channel.sendMessageEmbeds(any(MessageEmbed.class), any(MessageEmbed[].class)))
                .thenAnswer(i -> createAction(i.getArgument(0)));
        when(event.getChannel()).thenReturn(channel);
        return event;
    }

    /** A send action that records its content when queued; the sent message gets the id "msg-1". */
    @SuppressWarnings("unchecked")
    private MessageCreateAction createAction(Object content) {
        // RETURNS_SELF makes any unstubbed builder call return the same mock, so chained calls
        // still reach queue.
        MessageCreateAction action = mock(MessageCreateAction.class, RETURNS_SELF);
        // Captures the button rows attached to the outgoing message for the page-button
        // assertions.
        when(action.setComponents(any(LayoutComponent[].class))).thenAnswer(i -> {
            lastButtons = buttons(i.getArguments());
            return action;
        });
        doAnswer(i -> queued.add(content)).when(action).queue();
        // The callback form of queue records the content and then feeds the consumer a sent
        // Message whose id is "msg-1", so a caller waiting for the sent message receives one.
        doAnswer(i -> {
            queued.add(content);
            Message sent = mock(Message.class);
            when(sent.getId()).thenReturn("msg-1");
            ((Consumer<Message>) i.getArgument(0)).accept(sent);
            return null;
        }).when(action).queue(any());
        return action;
    }

    /**
     * Builds a button event for the given presser, component and message id; plain replies record
     * their text on queue, and embed edits record the first embed and capture the new buttons.
     */
    private ButtonInteractionEvent button(String userId, String componentId, String messageId) {
        ButtonInteractionEvent event = mock(ButtonInteractionEvent.class);
        User user = mock(User.class);
        when(user.getId()).thenReturn(userId);
        when(event.getUser()).thenReturn(user);
        when(event.getComponentId()).thenReturn(componentId);
        when(event.getMessageId()).thenReturn(messageId);
        // i is the outer invocation, so the text recorded on queue is the argument originally
        // given to reply.
        when(event.reply(any(String.class))).thenAnswer(i -> {
            ReplyCallbackAction reply = mock(ReplyCallbackAction.class, RETURNS_SELF);
            doAnswer(q -> queued.add(i.getArgument(0))).when(reply).queue();
            return reply;
        });
        when(event.editMessageEmbeds(any(MessageEmbed[].class))).thenAnswer(i -> {
            MessageEditCallbackAction edit = mock(MessageEditCallbackAction.class, RETURNS_SELF);
            when(edit.setComponents(any(LayoutComponent[].class))).thenAnswer(c -> {
                lastButtons = buttons(c.getArguments());
                return edit;
            });
            doAnswer(q -> queued.add(i.getArgument(0))).when(edit).queue();
            return edit;
        });
        return event;
    }

    /**
     * Depending on how Mockito presents varargs, setComponents arguments arrive either as one
     * array or as separate rows; a lone row is wrapped so both shapes flatten to one button list.
     */
    private static List<Button> buttons(Object[] rows) {
        List<Button> buttons = new ArrayList<>();
        for (Object row : rows) {
            Object[] inner = row instanceof Object[] array ? array : new Object[]{row};
            for (Object r : inner) buttons.addAll(((ActionRow) r).getButtons());
        }
        return buttons;
    }

    @SuppressWarnings("unchecked")
    private static AuditableRestAction<Void> voidAction() {
        return mock(AuditableRestAction.class);
    }

    private static String last(ServerPlayer player) {
        // Drops the "[CArena] " prefix so assertions compare only the message text.
        return TestServer.last(player).replace("[CArena] ", "");
    }

    /**
     * Scans chat newest first and returns what follows "Code: " (6 characters), so after two link
     * commands the latest code wins.
     */
    private static String code(ServerPlayer player) {
        List<String> texts = TestServer.texts(player);
        for (int i = texts.size() - 1; i >= 0; i--) {
            int at = texts.get(i).indexOf("Code: ");
            if (at >= 0) return texts.get(i).substring(at + 6);
        }
        throw new AssertionError("no code in " + texts);
    }

    /** Moves a pending code's expiry into the past, as five minutes passing would. */
    @SuppressWarnings("unchecked")
    private static void expire(LinkManager links, String code) throws Exception {
        // pendingCodes maps each code to a value with a uuid() accessor and a (UUID, long expiry)
        // constructor; the entry is replaced by one expiring 1 ms ago.
        Map<String, Object> pending = (Map<String, Object>) getField(links, "pendingCodes");
        Object link = pending.get(code);
        // Takes the first declared constructor, relying on the value type having just one.
        Constructor<?> ctor = link.getClass().getDeclaredConstructors()[0];
        ctor.setAccessible(true);
        Method uuidOf = link.getClass().getDeclaredMethod("uuid");
        uuidOf.setAccessible(true);
        UUID uuid = (UUID) uuidOf.invoke(link);
        pending.put(code, ctor.newInstance(uuid, System.currentTimeMillis() - 1));
    }

    /** Names the bot would look up from Mojang, put in its own cache so no lookup leaves the machine. */
    @SuppressWarnings("unchecked")
    private static void cacheName(DiscordBotManager bot, UUID uuid, String name) throws Exception {
        // Entries in usernameCache are the nested CachedName type, keyed by the UUID's string form
        // and stamped with the current time.
        Class<?> cached = Class.forName(DiscordBotManager.class.getName() + "$CachedName");
        Constructor<?> ctor = cached.getDeclaredConstructor(String.class, long.class);
        ctor.setAccessible(true);
        ((Map<String, Object>) getField(bot, "usernameCache")).put(uuid.toString(),
                ctor.newInstance(name, System.currentTimeMillis()));
    }

    /**
     * getDeclaredField looks only at the owner's own class, so the field must be declared there
     * and not in a superclass.
     */
    private static Object getField(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Same lookup rule as getField, used to plant values in private fields.
     */
    private static void setField(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
