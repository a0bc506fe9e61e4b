// Stand-in for Minecraft's Level: one dimension of a flat world (solid from the bottom up to the ground height, air above) holding the entities added to it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = dimension("overworld");
    public static final ResourceKey<Level> NETHER = dimension("the_nether");
    public static final ResourceKey<Level> END = dimension("the_end");

    /** The lowest solid layer; below it is void. */
    private static final int MIN_Y = -64;
    /** The first air layer: blocks below y = 64 are solid, from 64 up is air. */
    private static final int GROUND_HEIGHT = 64;

    private final ResourceKey<Level> dimension;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    private static ResourceKey<Level> dimension(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", path));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** Null for a level that no server runs. */
    public MinecraftServer getServer() {
        return null;
    }

    public BlockState getBlockState(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() < GROUND_HEIGHT ? BlockState.STONE : BlockState.AIR;
    }

    /** The first free y above the top solid block of the column: the ground height everywhere. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return GROUND_HEIGHT;
    }

    public BlockPos getSharedSpawnPos() {
        return new BlockPos(0, GROUND_HEIGHT, 0);
    }

    /** Keeps the entity in this level until it is discarded or moves to another level. */
    public boolean addFreshEntity(Entity entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
        return true;
    }

    /** The entities added to this level that are still here and not removed. */
    public List<Entity> getAllEntities() {
        entities.removeIf(e -> e.isRemoved() || e.level() != this);
        return new ArrayList<>(entities);
    }
}
