package de.bluecolored.bluemap.api.math;

import com.flowpowered.math.vector.Vector3d;

import java.util.List;

/** Stand-in for BlueMap's {@code Line}: a polyline of x, y, z points. */
public record Line(List<Vector3d> points) {

    public Line(Vector3d... points) {
        this(List.of(points));
    }
}
