package com.cyvenor.carena;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * Centralized permission nodes for CArena.
 * All permission checks are registered here so they integrate with
 * NeoForge's PermissionAPI.
 */
public final class Permissions {

    // ── Admin nodes ──
    public static final PermissionNode<Boolean> ADMIN = node("carena.admin", "Access /carena admin commands");
    public static final PermissionNode<Boolean> ADMIN_ARENA = node("carena.admin.arena", "Manage arenas (set/delete/list)");
    public static final PermissionNode<Boolean> ADMIN_BOSSRAID = node("carena.admin.bossraid", "Manage boss raids (start/stop/status)");
    public static final PermissionNode<Boolean> ADMIN_SYNC = node("carena.admin.sync", "Force sync ranking to web API");

    // ── Player nodes ──
    public static final PermissionNode<Boolean> PLAY_NORMAL = node("carena.play.normal", "Join normal queue");
    public static final PermissionNode<Boolean> PLAY_RANKED = node("carena.play.ranked", "Join ranked queue");
    public static final PermissionNode<Boolean> PLAY_CHALLENGE = node("carena.play.challenge", "Challenge other players");
    public static final PermissionNode<Boolean> PLAY_SPECTATE = node("carena.play.spectate", "Spectate arena matches");
    public static final PermissionNode<Boolean> PLAY_BOSSRAID = node("carena.play.bossraid", "Join boss raids");

    // ── Bypass nodes ──
    public static final PermissionNode<Boolean> BYPASS_BOUNDARY = node("carena.bypass.boundary", "Bypass arena boundary ejection");

    /**
     * The namespace is the mod id and the "carena." prefix is stripped from the path, so
     * "carena.play.ranked" becomes the path "play.ranked" and the full node is again
     * "carena.play.ranked".
     */
    private static PermissionNode<Boolean> node(String nodeName, String description) {
        // Nodes starting with "carena.admin" or "carena.bypass" default to OP level 2;
        // all other nodes default to true (everyone can play).
        boolean isAdmin = nodeName.startsWith("carena.admin") || nodeName.startsWith("carena.bypass");
        // The resolver gives the default used when no permission handler overrides the node.
        return new PermissionNode<>(
                CobblemonArena.MOD_ID,
                nodeName.substring("carena.".length()),
                PermissionTypes.BOOLEAN,
                (player, playerUUID, context) -> {
                    if (isAdmin) {
                        // A null player, such as an offline UUID lookup, is always denied admin
                        // and bypass nodes.
                        return player != null && player.hasPermissions(2);
                    }
                    return true; // play nodes default to true
                }
        );
    }

    /** All registered permission nodes — used by the gather event. */
    private static final List<PermissionNode<Boolean>> ALL_NODES = List.of(
            ADMIN, ADMIN_ARENA, ADMIN_BOSSRAID, ADMIN_SYNC,
            PLAY_NORMAL, PLAY_RANKED, PLAY_CHALLENGE, PLAY_SPECTATE, PLAY_BOSSRAID,
            BYPASS_BOUNDARY
    );

    /**
     * ALL_NODES is declared after the node constants so that they are set when List.of runs;
     * List.of rejects nulls. A new node needs an entry there to be gathered here.
     */
    public static void onGatherPermissions(PermissionGatherEvent.Nodes event) {
        ALL_NODES.forEach(event::addNodes);
    }

    /**
     * Check if a player has a specific CArena permission.
     * Falls back to OP level check for admin nodes.
     */
    public static boolean has(ServerPlayer player, PermissionNode<Boolean> node) {
        // The OP fallback comes from each node's default resolver, not from this method.
        return PermissionAPI.getPermission(player, node);
    }

    /**
     * This is a static holder class only.
     */
    private Permissions() {}
}
