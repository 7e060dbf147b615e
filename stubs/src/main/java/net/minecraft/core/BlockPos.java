package net.minecraft.core;

/** Stand-in for Minecraft's {@code BlockPos}, with its mutable variant. */
public class BlockPos {

    /**
     * Lacks Minecraft's equals and hashCode, so same coordinates aren't equal.
     */
    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /** Stand-in for {@code BlockPos.MutableBlockPos}. */
    public static class MutableBlockPos extends BlockPos {

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos setY(int y) {
            this.y = y;
            return this;
        }
    }
}
