package dev.zendenex.wnbluemap.geometry;

import java.util.List;

/**
 * A territory area as an outer ring with zero or more interior holes (unclaimed gaps).
 * Rings are ordered lists of {@code [x, z]} lattice points in chunk units
 * (chunk k spans [k, k+1]).
 */
public record TerritoryPolygon(List<int[]> outer, List<List<int[]>> holes) {

	public int outerVertexCount() {
		return outer.size();
	}
}
