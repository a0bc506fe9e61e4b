// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the console), at which permission level, and where its replies go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;
    private final String textName;
    private final boolean silent;

    /** Replies go to {@code entity} when it is a player, otherwise to the server console. */
    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel, String textName) {
        this(server, entity, permissionLevel, textName, false);
    }

    private CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel, String textName,
                               boolean silent) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.silent = silent;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Null for the console. */
    public Entity getEntity() {
        return entity;
    }

    public String getTextName() {
        return textName;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(server, entity, level, textName, silent);
    }

    /** The same source, but nothing it is told reaches anyone. */
    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, entity, permissionLevel, textName, true);
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * Tells the source. With {@code broadcastToOps}, the operators online (other than this player) and, for a
     * player source, the console also get it as "[Name: message]".
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        if (silent) {
            return;
        }
        Component shown = message.get();
        tell(shown);
        if (broadcastToOps) {
            Component relayed = Component.literal("[" + textName + ": ").append(shown).append(Component.literal("]"))
                    .withStyle(ChatFormatting.GRAY);
            for (ServerPlayer op : server.getPlayerList().getPlayers()) {
                if (op != entity && op.hasPermissions(2)) {
                    op.sendSystemMessage(relayed);
                }
            }
            if (entity != null) {
                server.sendSystemMessage(relayed);
            }
        }
    }

    public void sendFailure(Component message) {
        if (!silent) {
            tell(message);
        }
    }

    private void tell(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(message);
        } else {
            server.sendSystemMessage(message);
        }
    }
}
