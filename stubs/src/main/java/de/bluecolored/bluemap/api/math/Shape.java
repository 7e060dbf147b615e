package de.bluecolored.bluemap.api.math;

import com.flowpowered.math.vector.Vector2d;

import java.util.List;

/** Stand-in for BlueMap's {@code Shape}: a closed polygon of x, z points. */
public record Shape(List<Vector2d> points) {

    public Shape(Vector2d... points) {
        this(List.of(points));
    }
}
