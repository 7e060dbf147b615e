package dev.zendenex.wnbluemap.render;

import com.flowpowered.math.vector.Vector2d;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

import dev.zendenex.wnbluemap.geometry.ChunkKey;
import dev.zendenex.wnbluemap.geometry.TerritoryPolygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Geometry and colour conversions from chunk cells and lattice rings to BlueMap's types. */
final class MarkerShapes {

    private MarkerShapes() {
    }

    /** Mean block position (x, z) of the cells' chunk centres. */
    static double[] centroidBlock(Set<Long> cells) {
        double sx = 0, sz = 0;
        for (long c : cells) {
            sx += ChunkKey.x(c) * 16 + 8;
            sz += ChunkKey.z(c) * 16 + 8;
        }
        return new double[] {sx / cells.size(), sz / cells.size()};
    }

    /** The region's smallest packed chunk key, for a stable order and stable marker ids. */
    static long anchor(Set<Long> cells) {
        return Collections.min(cells);
    }

    /** Points from a to b, both included, at most {@code spacing} blocks apart and evenly spread. */
    static List<double[]> subdivideEdgeBlocks(double ax, double az, double bx, double bz, int spacing) {
        double length = Math.hypot(bx - ax, bz - az);
        int steps = Math.max(1, (int) Math.ceil(length / spacing));
        List<double[]> pts = new ArrayList<>(steps + 1);
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            pts.add(new double[] {ax + (bx - ax) * t, az + (bz - az) * t});
        }
        return pts;
    }

    /** {start, length} of each run of equal consecutive values. */
    static List<int[]> mergeRuns(int[] values) {
        List<int[]> runs = new ArrayList<>();
        int start = 0;
        for (int i = 1; i <= values.length; i++) {
            if (i == values.length || values[i] != values[start]) {
                runs.add(new int[] {start, i - start});
                start = i;
            }
        }
        return runs;
    }

    /** The rectangle around segment p1-p2, {@code thickness} wide and centred on it. */
    static Shape thinQuad(double[] p1, double[] p2, double thickness) {
        double dx = p2[0] - p1[0], dz = p2[1] - p1[1];
        double length = Math.hypot(dx, dz);
        double nx = -dz / length * thickness / 2, nz = dx / length * thickness / 2;
        return new Shape(new Vector2d(p1[0] + nx, p1[1] + nz), new Vector2d(p2[0] + nx, p2[1] + nz),
                new Vector2d(p2[0] - nx, p2[1] - nz), new Vector2d(p1[0] - nx, p1[1] - nz));
    }

    static Color color(int rgb, float opacity) {
        return new Color(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, opacity);
    }

    /** A lattice ring (chunk units) as a BlueMap shape in block coordinates. */
    static Shape toShape(List<int[]> ring) {
        List<Vector2d> points = new ArrayList<>(ring.size());
        for (int[] p : ring) {
            points.add(new Vector2d(p[0] * 16.0, p[1] * 16.0));
        }
        return new Shape(points);
    }

    static Shape[] holeShapes(TerritoryPolygon polygon) {
        return polygon.holes().stream().map(MarkerShapes::toShape).toArray(Shape[]::new);
    }

    /** A square of half-width {@code radius} blocks on the chunk's centre. */
    static Shape centeredSquare(int chunkX, int chunkZ, int radius) {
        double cx = chunkX * 16 + 8, cz = chunkZ * 16 + 8;
        return new Shape(new Vector2d(cx - radius, cz - radius), new Vector2d(cx + radius, cz - radius),
                new Vector2d(cx + radius, cz + radius), new Vector2d(cx - radius, cz + radius));
    }
}
