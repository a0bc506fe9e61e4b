// Stand-in for Minecraft's Tag: an NBT value whose toString() is its SNBT text.
package net.minecraft.nbt;

public interface Tag {
    /** The SNBT text of the value, e.g. {count:3,id:"minecraft:diamond"}. */
    @Override
    String toString();
}
