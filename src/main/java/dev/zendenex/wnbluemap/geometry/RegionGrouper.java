package dev.zendenex.wnbluemap.geometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

/**
 * Groups a set of filled chunk cells into 4-connected edge-adjacent regions.
 * Diagonal-only adjacency is treated as separate regions.
 */
public final class RegionGrouper {

	private RegionGrouper() {
	}

	/** BFS 4-connected components over a packed chunk-cell key set. */
	public static List<Set<Long>> connectedRegions(Set<Long> cells) {
		List<Set<Long>> regions = new ArrayList<>();
		if (cells.isEmpty()) {
			return regions;
		}
		Set<Long> remaining = new HashSet<>(cells);
		Queue<Long> pending = new ArrayDeque<>();

		while (!remaining.isEmpty()) {
			Set<Long> region = new HashSet<>();
			long first = remaining.iterator().next();
			remaining.remove(first);
			pending.add(first);

			while (!pending.isEmpty()) {
				long cur = pending.remove();
				region.add(cur);
				int x = ChunkKey.x(cur);
				int z = ChunkKey.z(cur);
				visit(remaining, pending, x + 1, z);
				visit(remaining, pending, x - 1, z);
				visit(remaining, pending, x, z + 1);
				visit(remaining, pending, x, z - 1);
			}

			regions.add(region);
		}

		return regions;
	}

	private static void visit(Set<Long> remaining, Queue<Long> pending, int x, int z) {
		long key = ChunkKey.of(x, z);
		if (remaining.remove(key)) {
			pending.add(key);
		}
	}

	/**
	 * Groups cells into 4-connected regions, where every cell in a region maps to the same key.
	 * Cells whose key differs are never merged, so two adjacent owners yield two regions. Generic
	 * over the key type; keys are compared with {@code equals}.
	 */
	public static <K> List<Set<Long>> connectedGroups(Map<Long, K> keys) {
		List<Set<Long>> groups = new ArrayList<>();
		if (keys.isEmpty()) {
			return groups;
		}
		Set<Long> remaining = new HashSet<>(keys.keySet());
		Queue<Long> pending = new ArrayDeque<>();

		while (!remaining.isEmpty()) {
			long first = remaining.iterator().next();
			K groupKey = keys.get(first);
			Set<Long> group = new HashSet<>();
			remaining.remove(first);
			pending.add(first);

			while (!pending.isEmpty()) {
				long cur = pending.remove();
				group.add(cur);
				int x = ChunkKey.x(cur);
				int z = ChunkKey.z(cur);
				visitSameKey(remaining, pending, keys, groupKey, x + 1, z);
				visitSameKey(remaining, pending, keys, groupKey, x - 1, z);
				visitSameKey(remaining, pending, keys, groupKey, x, z + 1);
				visitSameKey(remaining, pending, keys, groupKey, x, z - 1);
			}

			groups.add(group);
		}

		return groups;
	}

	private static <K> void visitSameKey(Set<Long> remaining, Queue<Long> pending, Map<Long, K> keys, K groupKey,
			int x, int z) {
		long cellKey = ChunkKey.of(x, z);
		if (remaining.contains(cellKey) && Objects.equals(keys.get(cellKey), groupKey)) {
			remaining.remove(cellKey);
			pending.add(cellKey);
		}
	}
}
