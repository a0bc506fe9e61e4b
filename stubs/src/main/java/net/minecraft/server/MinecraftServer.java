// Stand-in for Minecraft's MinecraftServer: a world folder, overworld/nether/end levels, the players, commands, a task queue and a console that prints what it gets.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
    private static final int OP_LEVEL = 4;

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Commands commands = new Commands();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Component> consoleMessages = new CopyOnWriteArrayList<>();
    private volatile int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(dimension, new ServerLevel(this, dimension));
        }
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    /** Null for a dimension this server does not have. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public Commands getCommands() {
        return commands;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** Ticks run so far; each {@link #runQueuedTasks()} ends one tick. */
    public int getTickCount() {
        return tickCount;
    }

    /** Queues the task; it runs at the next {@link #runQueuedTasks()}, on the thread that calls it. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The console as a command source: permission level 4, named "Server". */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, OP_LEVEL, "Server");
    }

    /** The console gets a message: printed as one line and kept. */
    public void sendSystemMessage(Component message) {
        consoleMessages.add(message);
        System.out.println("[console] " + message.getString().replace("\n", "\\n"));
    }

    /** 4 for an operator, 0 for anyone else. */
    public int getProfilePermissions(GameProfile profile) {
        return ops.contains(profile.getName().toLowerCase(Locale.ROOT)) ? OP_LEVEL : 0;
    }

    // ── Stand-in only: what the host start and the tests use to drive the server ──

    /**
     * The named player joins (the one already online with that name is returned as it is). Offline-mode UUID
     * from the name; placed at the overworld spawn; remembered in the profile cache.
     */
    public ServerPlayer addPlayer(String name) {
        ServerPlayer online = playerList.getPlayerByName(name);
        if (online != null) {
            return online;
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(uuid, name);
        ServerLevel overworld = overworld();
        ServerPlayer player = new ServerPlayer(this, overworld, profile);
        BlockPos spawn = overworld.getSharedSpawnPos();
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        profileCache.add(profile);
        playerList.placeNewPlayer(player);
        return player;
    }

    /** The player leaves: off the player list and removed from the world. */
    public void removePlayer(ServerPlayer player) {
        playerList.remove(player);
        player.discard();
    }

    /**
     * Ends a tick: the tick count goes up by one and the tasks queued before this call run in order (tasks
     * they queue wait for the next call). A task that throws is logged and the rest still run.
     */
    public void runQueuedTasks() {
        tickCount++;
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) {
                break;
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Queued server task failed", e);
            }
        }
    }

    /** The named player (online or not yet) gets operator level 4. */
    public void setOp(String name) {
        ops.add(name.toLowerCase(Locale.ROOT));
    }

    /** Everything the console got, oldest first. The live list: a test may clear it. */
    public List<Component> getConsoleMessages() {
        return consoleMessages;
    }
}
