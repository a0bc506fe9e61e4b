// Stand-in for Minecraft's Registry: only names the kind of thing a registry key (such as Registries.DIMENSION) points at.
package net.minecraft.core;

public interface Registry<T> {
}
