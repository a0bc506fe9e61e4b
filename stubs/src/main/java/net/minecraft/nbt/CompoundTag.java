// Stand-in for Minecraft's CompoundTag: named NBT values, written as SNBT {key:value,...} with keys in sorted order.
package net.minecraft.nbt;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> values = new TreeMap<>();

    public void put(String key, Tag tag) {
        values.put(key, tag);
    }

    public void putString(String key, String value) {
        values.put(key, new StringTag(value));
    }

    public void putInt(String key, int value) {
        values.put(key, new NumericTag(value));
    }

    /** Null when there is no such key. */
    public Tag get(String key) {
        return values.get(key);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    /** The text under the key; "" when absent or not text. */
    public String getString(String key) {
        return values.get(key) instanceof StringTag s ? s.getAsString() : "";
    }

    /** The number under the key as an int; 0 when absent or not a number. */
    public int getInt(String key) {
        return values.get(key) instanceof NumericTag n ? n.getAsInt() : 0;
    }

    public Set<String> getAllKeys() {
        return values.keySet();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> entry : values.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            String key = entry.getKey();
            sb.append(TagParser.isUnquoted(key) ? key : StringTag.quote(key)).append(':').append(entry.getValue());
        }
        return sb.append('}').toString();
    }
}
