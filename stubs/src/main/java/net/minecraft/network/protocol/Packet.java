// Stand-in for Minecraft's Packet: something the server sends to a player's client.
package net.minecraft.network.protocol;

public interface Packet {
}
