// Stand-in for Minecraft's ServerPlayer: a player on the server, with a connection whose messages are printed and kept.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;

    private final MinecraftServer server;
    private final List<Component> receivedMessages = new CopyOnWriteArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** In chat, or on the action bar when {@code overlay}. */
    public void sendSystemMessage(Component message, boolean overlay) {
        connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    /** On the action bar when {@code actionBar}, otherwise in chat. */
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        teleportTo(level, x, y, z, Set.of(), yRot, xRot);
    }

    /** The player's operator level (4 for an op, otherwise 0) is at least {@code level}. */
    public boolean hasPermissions(int level) {
        return server.getProfilePermissions(getGameProfile()) >= level;
    }

    /** A command source for this player, at the player's operator level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, server.getProfilePermissions(getGameProfile()),
                getGameProfile().getName());
    }

    /**
     * Stand-in only: everything shown to this player (chat, action bar, titles), oldest first. The live list:
     * a test may clear it.
     */
    public List<Component> getReceivedMessages() {
        return receivedMessages;
    }

    @Override
    public String toString() {
        return "ServerPlayer[" + getGameProfile().getName() + "]";
    }
}
