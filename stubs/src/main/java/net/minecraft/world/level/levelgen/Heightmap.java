package net.minecraft.world.level.levelgen;

/** Stand-in for Minecraft's {@code Heightmap}: its types only. */
public final class Heightmap {

    private Heightmap() {
    }

    public enum Types {
        WORLD_SURFACE
    }
}
