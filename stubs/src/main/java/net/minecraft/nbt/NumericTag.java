// Stand-in for Minecraft's numeric tags (byte, short, int, long, float, double): a number written with its SNBT suffix.
package net.minecraft.nbt;

public final class NumericTag implements Tag {
    private final Number value;

    public NumericTag(Number value) {
        if (!(value instanceof Byte || value instanceof Short || value instanceof Integer
                || value instanceof Long || value instanceof Float || value instanceof Double)) {
            throw new IllegalArgumentException("Not an NBT number: " + value.getClass().getName());
        }
        this.value = value;
    }

    public Number getAsNumber() {
        return value;
    }

    public int getAsInt() {
        // A negative float or double is cut toward zero here, so -1.5 gives -1, unlike Minecraft's
        // float and double tags, which floor it to -2.
        return value.intValue();
    }

    @Override
    public String toString() {
        if (value instanceof Byte) {
            return value + "b";
        } else if (value instanceof Short) {
            return value + "s";
        } else if (value instanceof Long) {
            return value + "L";
        } else if (value instanceof Float) {
            return value + "f";
        } else if (value instanceof Double) {
            return value + "d";
        }
        return value.toString();
    }
}
