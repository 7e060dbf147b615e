package net.minecraft.server.level;

import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Stand-in for Minecraft's {@code ServerLevel}: one dimension whose ground height at each block
 * column comes from a function; blocks below the ground are solid, those above are air.
 */
public class ServerLevel extends Level {

    private final ResourceKey<Level> dimension;
    private final IntBinaryOperator ground;

    public ServerLevel(ResourceKey<Level> dimension, IntBinaryOperator ground) {
        this.dimension = dimension;
        this.ground = ground;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** The first air block above the ground at {@code (x, z)}. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return ground.applyAsInt(x, z);
    }

    public int getMinBuildHeight() {
        return -64;
    }

    public BlockState getBlockState(BlockPos pos) {
        return pos.getY() < ground.applyAsInt(pos.getX(), pos.getZ()) ? BlockState.SOLID : BlockState.AIR;
    }
}
