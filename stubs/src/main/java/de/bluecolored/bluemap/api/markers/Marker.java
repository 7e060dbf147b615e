package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Color;

/** Stand-in for BlueMap's marker base: label, popup detail and outline style. */
public abstract class Marker {

    private String label;
    private String detail;
    private Color lineColor;
    private int lineWidth;
    private boolean depthTestEnabled;

    public String getLabel() {
        return label;
    }

    public String getDetail() {
        return detail;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public boolean isDepthTestEnabled() {
        return depthTestEnabled;
    }

    /** Shared builder steps; {@code B} is the concrete builder, so calls chain. */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<M extends Marker, B extends Builder<M, B>> {
        protected final M marker;

        protected Builder(M marker) {
            this.marker = marker;
        }

        public B label(String label) {
            ((Marker) marker).label = label;
            return (B) this;
        }

        public B detail(String detail) {
            ((Marker) marker).detail = detail;
            return (B) this;
        }

        public B lineColor(Color color) {
            ((Marker) marker).lineColor = color;
            return (B) this;
        }

        public B lineWidth(int width) {
            ((Marker) marker).lineWidth = width;
            return (B) this;
        }

        public B depthTestEnabled(boolean enabled) {
            ((Marker) marker).depthTestEnabled = enabled;
            return (B) this;
        }

        /**
         * Returns the builder's own marker with no null checks, so later builder calls still
         * change it; BlueMap's builders build a new marker and throw on a missing label.
         */
        public M build() {
            return marker;
        }
    }
}
