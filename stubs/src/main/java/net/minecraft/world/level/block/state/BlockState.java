package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;

/** Stand-in for Minecraft's {@code BlockState}: solid ground or air. */
public final class BlockState {

    public static final BlockState SOLID = new BlockState(15);
    public static final BlockState AIR = new BlockState(0);

    private final int lightBlock;

    private BlockState(int lightBlock) {
        this.lightBlock = lightBlock;
    }

    /** How much light the block stops: 15 for a full opaque block, 0 for air. */
    public int getLightBlock(Level level, BlockPos pos) {
        return lightBlock;
    }

    public FluidState getFluidState() {
        return FluidState.EMPTY;
    }
}
