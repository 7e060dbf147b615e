package dev.ftb.mods.ftblibrary.math;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Stand-in for FTB Library's {@code ChunkDimPos}: a chunk in a dimension. */
public record ChunkDimPos(ResourceKey<Level> dimension, int x, int z) {
}
