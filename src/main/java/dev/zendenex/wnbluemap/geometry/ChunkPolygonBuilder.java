package dev.zendenex.wnbluemap.geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Traces the outer frontier (and interior holes) of a set of filled chunk cells into simple
 * polygons using a right-turn planar face walk, then nests holes inside their enclosing outer.
 */
public final class ChunkPolygonBuilder {

	private ChunkPolygonBuilder() {
	}

	/** Builds polygons for a set of claimed chunk cells sharing one team/dimension. */
	public static List<TerritoryPolygon> build(Set<Long> cells) {
		if (cells.isEmpty()) {
			return List.of();
		}

		// Each boundary corner is a lattice point (chunk k spans [k, k+1] on each axis).
		// Encode a lattice point as a long; store directed boundary edges keyed by source point,
		// oriented so the claimed interior lies on the right of each edge (+X right, +Z down).
		Map<Long, List<Long>> outgoing = new HashMap<>();

		for (long cell : cells) {
			int x = ChunkKey.x(cell);
			int z = ChunkKey.z(cell);

			// North face (no neighbor at z-1): edge (x,z) -> (x+1,z)
			if (!cells.contains(ChunkKey.of(x, z - 1))) {
				addEdge(outgoing, x, z, x + 1, z);
			}
			// East face (no neighbor at x+1): edge (x+1,z) -> (x+1,z+1)
			if (!cells.contains(ChunkKey.of(x + 1, z))) {
				addEdge(outgoing, x + 1, z, x + 1, z + 1);
			}
			// South face (no neighbor at z+1): edge (x+1,z+1) -> (x,z+1)
			if (!cells.contains(ChunkKey.of(x, z + 1))) {
				addEdge(outgoing, x + 1, z + 1, x, z + 1);
			}
			// West face (no neighbor at x-1): edge (x,z+1) -> (x,z)
			if (!cells.contains(ChunkKey.of(x - 1, z))) {
				addEdge(outgoing, x, z + 1, x, z);
			}
		}

		List<List<int[]>> rings = traceRings(outgoing);
		return nest(rings);
	}

	private static void addEdge(Map<Long, List<Long>> outgoing, int fx, int fz, int tx, int tz) {
		outgoing.computeIfAbsent(ChunkKey.of(fx, fz), k -> new ArrayList<>(1))
				.add(ChunkKey.of(tx, tz));
	}

	/** Walks all directed boundary edges into closed rings (right-turn pick at each vertex). */
	private static List<List<int[]>> traceRings(Map<Long, List<Long>> outgoing) {
		List<List<int[]>> rings = new ArrayList<>();
		Set<Long> starts = new HashSet<>(outgoing.keySet());

		while (!starts.isEmpty()) {
			long start = starts.iterator().next();
			List<Long> firstEdges = outgoing.get(start);
			if (firstEdges == null || firstEdges.isEmpty()) {
				starts.remove(start);
				continue;
			}

			List<int[]> ring = new ArrayList<>();
			long prev = -1L;
			boolean havePrev = false;
			long cur = start;

			do {
				ring.add(new int[] {ChunkKey.x(cur), ChunkKey.z(cur)});

				List<Long> edges = outgoing.get(cur);
				long next = pickNext(cur, prev, havePrev, edges);

				// Consume the chosen edge.
				edges.remove(Long.valueOf(next));
				if (edges.isEmpty()) {
					starts.remove(cur);
				}

				prev = cur;
				havePrev = true;
				cur = next;
			} while (cur != start);

			rings.add(simplify(ring));
		}

		return rings;
	}

	/** Among outgoing edges, prefer the rightmost turn (largest clockwise turn from incoming). */
	private static long pickNext(long cur, long prev, boolean havePrev, List<Long> edges) {
		if (edges.size() == 1 || !havePrev) {
			return edges.get(0);
		}

		int inDx = ChunkKey.x(cur) - ChunkKey.x(prev);
		int inDz = ChunkKey.z(cur) - ChunkKey.z(prev);

		long best = edges.get(0);
		// Candidates are ranked right > straight > left > back.
		int bestRank = Integer.MIN_VALUE;

		for (long e : edges) {
			int outDx = ChunkKey.x(e) - ChunkKey.x(cur);
			int outDz = ChunkKey.z(e) - ChunkKey.z(cur);
			// cross product (in, out) with +Z down: positive = right turn.
			int cross = inDx * outDz - inDz * outDx;
			int dot = inDx * outDx + inDz * outDz;
			int rank;
			if (cross > 0) {
				rank = 4; // right turn
			} else if (cross < 0) {
				rank = 2; // left turn
			} else {
				rank = dot > 0 ? 3 : 1; // straight vs U-turn (back)
			}
			if (rank > bestRank) {
				bestRank = rank;
				best = e;
			}
		}
		return best;
	}

	/** Drops collinear vertices so straight runs of chunks produce single edges (fewer points). */
	static List<int[]> simplify(List<int[]> ring) {
		int n = ring.size();
		if (n < 3) {
			return ring;
		}
		List<int[]> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			int[] prev = ring.get((i - 1 + n) % n);
			int[] cur = ring.get(i);
			int[] nxt = ring.get((i + 1) % n);
			int d1x = cur[0] - prev[0];
			int d1z = cur[1] - prev[1];
			int d2x = nxt[0] - cur[0];
			int d2z = nxt[1] - cur[1];
			boolean collinear = d1x * d2z - d1z * d2x == 0 && d1x * d2x + d1z * d2z > 0;
			if (!collinear) {
				out.add(cur);
			}
		}
		return out;
	}

	/**
	 * Splits rings into outer boundaries and holes by nesting parity, then assigns each hole to the
	 * smallest outer that contains it. Determines parity with an even-odd point-in-polygon test.
	 */
	private static List<TerritoryPolygon> nest(List<List<int[]>> rings) {
		int n = rings.size();
		double[] area = new double[n];
		double[][] testPt = new double[n][];
		int[] depth = new int[n];

		for (int i = 0; i < n; i++) {
			area[i] = Math.abs(signedArea(rings.get(i)));
			testPt[i] = interiorPoint(rings.get(i));
		}

		for (int i = 0; i < n; i++) {
			int c = 0;
			for (int j = 0; j < n; j++) {
				if (i != j && contains(rings.get(j), testPt[i][0], testPt[i][1])) {
					c++;
				}
			}
			depth[i] = c;
		}

		List<TerritoryPolygon> polys = new ArrayList<>();
		List<Integer> outers = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			if (depth[i] % 2 == 0) {
				outers.add(i);
			}
		}

		// Assign each hole to the smallest outer containing it; holes with no containing outer are dropped.
		Map<Integer, List<List<int[]>>> holesOf = new HashMap<>();
		for (int i = 0; i < n; i++) {
			if (depth[i] % 2 != 1) {
				continue;
			}
			int parent = -1;
			double parentArea = Double.MAX_VALUE;
			for (int oi : outers) {
				if (contains(rings.get(oi), testPt[i][0], testPt[i][1]) && area[oi] < parentArea) {
					parent = oi;
					parentArea = area[oi];
				}
			}
			if (parent >= 0) {
				holesOf.computeIfAbsent(parent, k -> new ArrayList<>()).add(rings.get(i));
			}
		}

		for (int oi : outers) {
			polys.add(new TerritoryPolygon(rings.get(oi), holesOf.getOrDefault(oi, List.of())));
		}
		return polys;
	}

	private static double signedArea(List<int[]> ring) {
		double a = 0;
		int n = ring.size();
		for (int i = 0; i < n; i++) {
			int[] p = ring.get(i);
			int[] q = ring.get((i + 1) % n);
			a += (double) p[0] * q[1] - (double) q[0] * p[1];
		}
		return a * 0.5;
	}

	/** A test point just below the centre of a top horizontal boundary edge of the ring. */
	private static double[] interiorPoint(List<int[]> ring) {
		int n = ring.size();
		int zmin = Integer.MAX_VALUE;
		for (int[] p : ring) {
			zmin = Math.min(zmin, p[1]);
		}
		for (int i = 0; i < n; i++) {
			int[] p = ring.get(i);
			int[] q = ring.get((i + 1) % n);
			if (p[1] == zmin && q[1] == zmin) {
				return new double[] {(p[0] + q[0]) / 2.0, zmin + 0.5};
			}
		}
		int[] p0 = ring.get(0);
		return new double[] {p0[0] + 0.5, zmin + 0.5};
	}

	/** Even-odd ray-casting point-in-polygon test. */
	private static boolean contains(List<int[]> ring, double px, double py) {
		boolean inside = false;
		int n = ring.size();
		for (int i = 0, j = n - 1; i < n; j = i++) {
			double xi = ring.get(i)[0], zi = ring.get(i)[1];
			double xj = ring.get(j)[0], zj = ring.get(j)[1];
			boolean crosses = (zi > py) != (zj > py);
			if (crosses && px < (xj - xi) * (py - zi) / (zj - zi) + xi) {
				inside = !inside;
			}
		}
		return inside;
	}
}
