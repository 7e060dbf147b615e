package dev.zendenex.wnbluemap.geometry;

/**
 * Packs a dimension-local chunk coordinate pair into a single {@code long}
 * (high 32 bits = z, low 32 bits = x) for use as a set/map key.
 */
public final class ChunkKey {

	private ChunkKey() {
	}

	public static long of(int x, int z) {
		return ((long) z << 32) | (x & 0xffffffffL);
	}

	public static int x(long key) {
		return (int) (key & 0xffffffffL);
	}

	public static int z(long key) {
		return (int) (key >> 32);
	}
}
