// Stand-in for the host's start (NeoForge loading the mod and the dedicated server running it): builds the mod,
// loads its SERVER config, posts the start events, then ticks 20 times a second and runs the commands read from stdin.
package com.cyvenor.carena.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

/** Usage: ServerStart &lt;mod class&gt; &lt;world folder&gt;. Stdin lines: NAME /command, console /command, op NAME, NAME quit. */
public final class ServerStart {

    private static final String END = "\u0000end";

    private ServerStart() {}

    public static void main(String[] args) throws Exception {
        Path world = Path.of(args.length > 1 ? args[1] : "run/world").toAbsolutePath();
        MinecraftServer server = new MinecraftServer(world);
        start(Class.forName(args[0]), server);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (Exception e) {
                System.out.println("[host] stdin: " + e);
            }
            lines.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        for (boolean running = true; running; ) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.equals(END)) {
                    running = false;
                    break;
                }
                handle(server, line.trim());
            }
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            server.runQueuedTasks();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        System.out.println("[host] end of input: stopping");
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        System.exit(0);
    }

    /** What NeoForge and the server do before the first tick; returns the mod instance. */
    public static Object start(Class<?> modClass, MinecraftServer server) throws Exception {
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer();
        Object mod = modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        Path world = server.getWorldPath(LevelResource.ROOT);
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == ModConfig.Type.SERVER) {
                config.getSpec().loadFrom(world.resolve("serverconfig").resolve(config.getFileName()));
            }
        }
        NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        return mod;
    }

    private static void handle(MinecraftServer server, String line) {
        int space = line.indexOf(' ');
        if (space < 0) {
            System.out.println("[host] expected 'NAME /command', 'console /command', 'op NAME' or 'NAME quit': " + line);
            return;
        }
        String who = line.substring(0, space);
        String rest = line.substring(space + 1).trim();
        if (who.equals("op")) {
            server.setOp(rest);
        } else if (who.equals("console")) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), rest);
        } else if (rest.equals("quit")) {
            ServerPlayer player = server.getPlayerList().getPlayerByName(who);
            if (player != null) {
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                server.removePlayer(player);
            }
        } else {
            ServerPlayer player = server.getPlayerList().getPlayerByName(who);
            if (player == null) {
                player = server.addPlayer(who);
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            }
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), rest);
        }
    }
}
