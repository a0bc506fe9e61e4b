/*
 * Holds one arena's fixed name, centre block, radius and dimension key, plus an optional spectator
 * point that can be set later. ArenaManager looks arenas up by the name, and ArenaStore saves and
 * loads them.
 */
package com.cyvenor.carena.arena;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ArenaData {
    private final String name;
    private final BlockPos center;
    private final int radius;
    private final ResourceKey<Level> dimension;
    /**
     * This is the only mutable field. Null means no spectator point, and ArenaStore then leaves
     * the specPoint object out of the saved JSON.
     */
    private BlockPos specPoint;

    public ArenaData(String name, BlockPos center, int radius, ResourceKey<Level> dimension) {
        this(name, center, radius, dimension, null);
    }

    public ArenaData(String name, BlockPos center, int radius, ResourceKey<Level> dimension, BlockPos specPoint) {
        this.name = name;
        this.center = center;
        this.radius = radius;
        this.dimension = dimension;
        this.specPoint = specPoint;
    }

    public String getName() { return name; }
    public BlockPos getCenter() { return center; }
    public int getRadius() { return radius; }
    public ResourceKey<Level> getDimension() { return dimension; }
    public BlockPos getSpecPoint() { return specPoint; }
    public void setSpecPoint(BlockPos specPoint) { this.specPoint = specPoint; }
}
