package net.minecraft.world.level;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's {@code Level}: the vanilla dimension keys. */
public abstract class Level {

    public static final ResourceKey<Level> OVERWORLD = key("minecraft:overworld");
    public static final ResourceKey<Level> NETHER = key("minecraft:the_nether");
    public static final ResourceKey<Level> END = key("minecraft:the_end");

    private static ResourceKey<Level> key(String id) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(id));
    }
}
