// Stand-in for Minecraft's ResourceLocation: a "namespace:path" identifier; the namespace defaults to "minecraft".
package net.minecraft.resources;

public final class ResourceLocation {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        // An empty namespace or path is refused here, and a bad one throws
        // IllegalArgumentException, while Minecraft accepts empty parts and throws
        // ResourceLocationException for bad characters.
        if (namespace.isEmpty() || !namespace.chars().allMatch(ResourceLocation::validNamespaceChar)) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        }
        if (path.isEmpty() || !path.chars().allMatch(c -> c == '/' || validNamespaceChar(c))) {
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    private static boolean validNamespaceChar(int c) {
        return c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    /** "ns:path" or just "path" (namespace "minecraft"); throws IllegalArgumentException when not valid. */
    public static ResourceLocation parse(String location) {
        int colon = location.indexOf(':');
        if (colon < 0) {
            return new ResourceLocation("minecraft", location);
        }
        String namespace = colon == 0 ? "minecraft" : location.substring(0, colon);
        return new ResourceLocation(namespace, location.substring(colon + 1));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
