package net.minecraft.resources;

import net.minecraft.core.Registry;

/** Stand-in for Minecraft's {@code ResourceKey}: a registry id plus an entry id, usable as a map key. */
public record ResourceKey<T>(ResourceLocation registry, ResourceLocation location) {

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new ResourceKey<>(registry.location(), location);
    }
}
