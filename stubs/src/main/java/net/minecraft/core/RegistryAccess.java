// Stand-in for Minecraft's RegistryAccess: the plain object handed to item saving and loading; the stand-in's items need nothing from it.
package net.minecraft.core;

public final class RegistryAccess {
}
