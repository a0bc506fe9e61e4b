// Stand-in for NeoForge's PermissionType: names the value type a permission node answers with.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionType<T> {

    private final Class<T> typeToken;

    PermissionType(Class<T> typeToken) {
        this.typeToken = typeToken;
    }
}
