// Stand-in for Minecraft's ItemStack: an item id ("minecraft:diamond") and a count, saved to and read from an NBT tag.
package net.minecraft.world.item;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class ItemStack {
    private static final String AIR = "minecraft:air";
    private static final int MAX_STACK_SIZE = 64;

    public static final ItemStack EMPTY = new ItemStack(AIR, 0);

    private final String itemId;
    private int count;

    /** A stack of {@code count} of the item named by {@code itemId} ("minecraft:diamond" or "diamond"). */
    public ItemStack(String itemId, int count) {
        this.itemId = ResourceLocation.parse(itemId).toString();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || count <= 0 || itemId.equals(AIR);
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    public int getMaxStackSize() {
        return MAX_STACK_SIZE;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.itemId.equals(b.itemId);
    }

    public ItemStack copyWithCount(int count) {
        return isEmpty() ? EMPTY : new ItemStack(itemId, count);
    }

    /** A tag such as {count:3,id:"minecraft:diamond"}; an empty stack cannot be saved. */
    public Tag save(RegistryAccess registries) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        CompoundTag tag = new CompoundTag();
        tag.putInt("count", count);
        tag.putString("id", itemId);
        return tag;
    }

    /**
     * The stack a saved tag describes: "id" must be a valid item id other than air, "count" (1 when absent) a
     * number of at least 1. Anything else gives EMPTY.
     */
    public static ItemStack parseOptional(RegistryAccess registries, CompoundTag tag) {
        if (tag == null || !(tag.get("id") instanceof StringTag id)) {
            return EMPTY;
        }
        Tag countTag = tag.get("count");
        int count;
        if (countTag == null) {
            count = 1;
        } else if (countTag instanceof NumericTag number) {
            count = number.getAsInt();
        } else {
            return EMPTY;
        }
        ItemStack stack;
        try {
            stack = new ItemStack(id.getAsString(), count);
        } catch (IllegalArgumentException e) {
            return EMPTY;
        }
        return stack.isEmpty() ? EMPTY : stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + itemId;
    }
}
