package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

import java.util.List;

/** Stand-in for BlueMap's {@code ShapeMarker}: a flat polygon (with holes) at one height. */
public class ShapeMarker extends Marker {

    private Shape shape;
    private float shapeY;
    private List<Shape> holes = List.of();
    private Color fillColor;

    public static Builder builder() {
        return new Builder();
    }

    public Shape getShape() {
        return shape;
    }

    public float getShapeY() {
        return shapeY;
    }

    public List<Shape> getHoles() {
        return holes;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public static class Builder extends Marker.Builder<ShapeMarker, Builder> {
        Builder() {
            super(new ShapeMarker());
        }

        /**
         * Unset, shape stays null and build() still succeeds here; BlueMap's builder throws when
         * no shape was given.
         */
        public Builder shape(Shape shape, float y) {
            marker.shape = shape;
            marker.shapeY = y;
            return this;
        }

        public Builder holes(Shape... holes) {
            marker.holes = List.of(holes);
            return this;
        }

        public Builder fillColor(Color color) {
            marker.fillColor = color;
            return this;
        }
    }
}
