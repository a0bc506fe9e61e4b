// Stand-in for Minecraft's BlockState: the flat world has only solid ground (stone) and air.
package net.minecraft.world.level.block.state;

public final class BlockState {
    public static final BlockState AIR = new BlockState("minecraft:air", false);
    public static final BlockState STONE = new BlockState("minecraft:stone", true);

    private final String name;
    private final boolean solid;

    private BlockState(String name, boolean solid) {
        this.name = name;
        this.solid = solid;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isSolid() {
        return solid;
    }

    @Override
    public String toString() {
        return "Block{" + name + "}";
    }
}
