/*
 * Converts the arena list to and from a pretty-printed JSON array. Each object holds the name,
 * centre x/y/z, radius, dimension id and an optional nested specPoint. save writes a temporary
 * sibling file and moves it over the target, so an interrupted write does not leave a half-written
 * arenas file. load keeps the arenas it parsed before any error and stores a timestamped copy of a
 * file it cannot read. Both methods log I/O failures instead of throwing.
 */
package com.cyvenor.carena.arena;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ArenaStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("CArena");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private ArenaStore() {
    }

    public static void save(Path filePath, List<ArenaData> arenas) {
        JsonArray array = new JsonArray();
        for (ArenaData arena : arenas) {
            JsonObject obj = new JsonObject();
            obj.addProperty("name", arena.getName());
            obj.addProperty("x", arena.getCenter().getX());
            obj.addProperty("y", arena.getCenter().getY());
            obj.addProperty("z", arena.getCenter().getZ());
            obj.addProperty("radius", arena.getRadius());
            // The dimension is stored as its resource location string, such as
            // minecraft:overworld, and load parses it back with ResourceLocation.parse.
            obj.addProperty("dimension", arena.getDimension().location().toString());
            if (arena.getSpecPoint() != null) {
                JsonObject specObj = new JsonObject();
                specObj.addProperty("x", arena.getSpecPoint().getX());
                specObj.addProperty("y", arena.getSpecPoint().getY());
                specObj.addProperty("z", arena.getSpecPoint().getZ());
                obj.add("specPoint", specObj);
            }
            array.add(obj);
        }

        // For arenas.json the temporary file is arenas.json.tmp in the same directory, so the move
        // stays within one file system.
        Path tmpPath = filePath.resolveSibling(filePath.getFileName() + ".tmp");
        try {
            Files.writeString(tmpPath, GSON.toJson(array));
            try {
                // Tries an atomic replace first. A file system that rejects ATOMIC_MOVE falls back
                // to an ordinary replacing move.
                Files.move(tmpPath, filePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmpPath, filePath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            LOGGER.error("[CArena] Failed to save arenas to {}: {}", filePath, e.getMessage());
        }
    }

    public static List<ArenaData> load(Path filePath) {
        List<ArenaData> arenas = new ArrayList<>();
        // A missing file is the normal first-run case and yields an empty list without logging.
        if (!Files.exists(filePath)) {
            return arenas;
        }

        try {
            String json = Files.readString(filePath);
            // Throws if the top-level value is not an array; the catch below then returns an empty
            // list.
            JsonArray array = JsonParser.parseString(json).getAsJsonArray();
            for (JsonElement element : array) {
                JsonObject obj = element.getAsJsonObject();
                // These keys are required. A missing key makes get return null, and the call
                // throws, which stops parsing at this entry while keeping the earlier ones.
                String name = obj.get("name").getAsString();
                int x = obj.get("x").getAsInt();
                int y = obj.get("y").getAsInt();
                int z = obj.get("z").getAsInt();
                int radius = obj.get("radius").getAsInt();
                String dimStr = obj.get("dimension").getAsString();

                BlockPos center = new BlockPos(x, y, z);
                ResourceKey<Level> dimension = ResourceKey.create(
                        Registries.DIMENSION, ResourceLocation.parse(dimStr));

                // specPoint is optional, matching save, which writes it only when one is set.
                if (obj.has("specPoint")) {
                    JsonObject specObj = obj.getAsJsonObject("specPoint");
                    BlockPos specPoint = new BlockPos(
                        specObj.get("x").getAsInt(),
                        specObj.get("y").getAsInt(),
                        specObj.get("z").getAsInt()
                    );
                    arenas.add(new ArenaData(name, center, radius, dimension, specPoint));
                } else {
                    arenas.add(new ArenaData(name, center, radius, dimension));
                }
            }
        } catch (Exception e) {
            LOGGER.error("[CArena] Failed to load arenas from {}: {}", filePath, e.getMessage());
            // The file is copied aside, so the next save of the partial list cannot lose the rest.
            try {
                // Example: an unreadable arenas.json is copied to arenas.json.broken- followed by
                // the current time in milliseconds. A failure of this copy is ignored.
                Files.copy(filePath,
                        filePath.resolveSibling(filePath.getFileName() + ".broken-" + System.currentTimeMillis()));
            } catch (IOException ignored) {
            }
        }

        return arenas;
    }
}
