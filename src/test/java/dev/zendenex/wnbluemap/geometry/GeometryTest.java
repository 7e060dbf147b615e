/*
 * Checks how sets of chunk keys become polygons and regions. ChunkPolygonBuilder traces outlines
 * with holes. RegionGrouper splits sets by edge adjacency and, in connectedGroups, also by a
 * per-chunk value.
 */
package dev.zendenex.wnbluemap.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GeometryTest {

	@Test
	void ringOfClaimsIsOneOuterWithOneHole() {
		// A 3×3 block with its middle missing: the outline is the 48-block square, and the missing
		// middle is a four-corner hole.
		Set<Long> ring = Set.of(ChunkKey.of(0, 0), ChunkKey.of(1, 0), ChunkKey.of(2, 0), ChunkKey.of(0, 1),
				ChunkKey.of(2, 1), ChunkKey.of(0, 2), ChunkKey.of(1, 2), ChunkKey.of(2, 2));
		List<TerritoryPolygon> polygons = ChunkPolygonBuilder.build(ring);
		assertEquals(1, polygons.size());
		assertEquals(4, polygons.get(0).outerVertexCount());
		assertEquals(1, polygons.get(0).holes().size());
		assertEquals(4, polygons.get(0).holes().get(0).size());
		assertEquals(1, RegionGrouper.connectedRegions(ring).size());
	}

	@Test
	void cellsTouchingAtACornerAreTwoPolygonsAndTwoRegions() {
		Set<Long> diagonal = Set.of(ChunkKey.of(0, 0), ChunkKey.of(1, 1));
		// Cells that share only a corner are not joined.
		assertEquals(2, ChunkPolygonBuilder.build(diagonal).size());
		assertEquals(2, RegionGrouper.connectedRegions(diagonal).size());
	}

	@Test
	void straightRunHasFourCorners() {
		// Four cells in a row keep only the rectangle's corners as vertices; the points along the
		// straight edges are dropped.
		Set<Long> run = Set.of(ChunkKey.of(-2, 3), ChunkKey.of(-1, 3), ChunkKey.of(0, 3), ChunkKey.of(1, 3));
		List<TerritoryPolygon> polygons = ChunkPolygonBuilder.build(run);
		assertEquals(1, polygons.size());
		assertEquals(4, polygons.get(0).outerVertexCount());
	}

	@Test
	void connectedGroupsKeepAdjacentCellsOfDifferentKeysApart() {
		// Cells join only when they are adjacent and mapped to equal values, so (0, 0) at 64 stays
		// apart from its neighbour at 70.
		List<Set<Long>> groups = RegionGrouper.connectedGroups(Map.of(
				ChunkKey.of(0, 0), 64f, ChunkKey.of(1, 0), 70f, ChunkKey.of(2, 0), 70f));
		assertEquals(Set.of(Set.of(ChunkKey.of(0, 0)), Set.of(ChunkKey.of(1, 0), ChunkKey.of(2, 0))), Set.copyOf(groups));
	}
}
