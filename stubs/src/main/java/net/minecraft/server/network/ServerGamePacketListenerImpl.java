// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; what it sends is printed as one line naming the player and kept in the player's received messages.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet packet) {
        if (packet instanceof ClientboundSystemChatPacket chat) {
            show(chat.overlay() ? "actionbar" : "chat", chat.content());
        } else if (packet instanceof ClientboundSetTitleTextPacket title) {
            show("title", title.text());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
            show("subtitle", subtitle.text());
        }
        // Title timings carry no text, so nothing is shown for them.
    }

    private void show(String kind, Component message) {
        player.getReceivedMessages().add(message);
        System.out.println("[" + kind + " -> " + player.getGameProfile().getName() + "] "
                + message.getString().replace("\n", "\\n"));
    }
}
