package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

import java.util.List;

/** Stand-in for BlueMap's {@code ExtrudeMarker}: a polygon (with holes) extruded between two heights. */
public class ExtrudeMarker extends Marker {

    private Shape shape;
    private float shapeMinY;
    private float shapeMaxY;
    private List<Shape> holes = List.of();
    private Color fillColor;

    public static Builder builder() {
        return new Builder();
    }

    public Shape getShape() {
        return shape;
    }

    public float getShapeMinY() {
        return shapeMinY;
    }

    public float getShapeMaxY() {
        return shapeMaxY;
    }

    public List<Shape> getHoles() {
        return holes;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public static class Builder extends Marker.Builder<ExtrudeMarker, Builder> {
        Builder() {
            super(new ExtrudeMarker());
        }

        /**
         * Unset, shape stays null and build() still succeeds here; BlueMap's builder throws when
         * no shape was given.
         */
        public Builder shape(Shape shape, float minY, float maxY) {
            marker.shape = shape;
            marker.shapeMinY = minY;
            marker.shapeMaxY = maxY;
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
