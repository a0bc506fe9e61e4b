// Stand-in for Minecraft's ListTag: an ordered NBT list, written as [a,b,...].
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class ListTag implements Tag {
    private final List<Tag> values = new ArrayList<>();

    public boolean add(Tag tag) {
        return values.add(tag);
    }

    public Tag get(int index) {
        return values.get(index);
    }

    public int size() {
        return values.size();
    }

    @Override
    public String toString() {
        return values.stream().map(Tag::toString).collect(Collectors.joining(",", "[", "]"));
    }
}
