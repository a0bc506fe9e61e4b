// Stand-in for NeoForge's PermissionAPI: no permission handler is installed, so each node's default resolver answers.
package net.neoforged.neoforge.server.permission;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {

    private PermissionAPI() {}

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, Object... context) {
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }
}
