package net.minecraft.resources;

/** Stand-in for Minecraft's {@code ResourceLocation}: a {@code namespace:path} id. */
public record ResourceLocation(String namespace, String path) {

    /** Parses {@code ns:path}; a bare path takes the {@code minecraft} namespace. */
    public static ResourceLocation parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new ResourceLocation("minecraft", id)
                : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
