package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Line;

/** Stand-in for BlueMap's {@code LineMarker}: a polyline in 3D. */
public class LineMarker extends Marker {

    private Line line;

    public static Builder builder() {
        return new Builder();
    }

    public Line getLine() {
        return line;
    }

    public static class Builder extends Marker.Builder<LineMarker, Builder> {
        Builder() {
            super(new LineMarker());
        }

        /**
         * build() accepts a missing line here; BlueMap's throws.
         */
        public Builder line(Line line) {
            marker.line = line;
            return this;
        }
    }
}
