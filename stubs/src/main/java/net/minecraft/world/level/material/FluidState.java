package net.minecraft.world.level.material;

/** Stand-in for Minecraft's {@code FluidState}: the stand-in world holds no fluid. */
public final class FluidState {

    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }

    public boolean isEmpty() {
        return this == EMPTY;
    }
}
