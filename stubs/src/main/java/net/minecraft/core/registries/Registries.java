/*
 * Just the dimension key; Minecraft's class has many.
 */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code Registries}: the dimension registry's key. */
public final class Registries {

    public static final ResourceKey<Registry<Level>> DIMENSION =
            new ResourceKey<>(ResourceLocation.parse("minecraft:root"), ResourceLocation.parse("minecraft:dimension"));

    private Registries() {
    }
}
