package de.bluecolored.bluemap.api.markers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for BlueMap's {@code MarkerSet}: a labelled, toggleable group of markers. */
public class MarkerSet {

    private String label;
    private boolean toggleable;
    private boolean defaultHidden;
    private final Map<String, Marker> markers = new ConcurrentHashMap<>();

    public static Builder builder() {
        return new Builder();
    }

    public String getLabel() {
        return label;
    }

    public boolean isToggleable() {
        return toggleable;
    }

    public boolean isDefaultHidden() {
        return defaultHidden;
    }

    public Map<String, Marker> getMarkers() {
        return markers;
    }

    public static class Builder {
        private final MarkerSet set = new MarkerSet();

        public Builder label(String label) {
            set.label = label;
            return this;
        }

        public Builder toggleable(boolean toggleable) {
            set.toggleable = toggleable;
            return this;
        }

        public Builder defaultHidden(boolean defaultHidden) {
            set.defaultHidden = defaultHidden;
            return this;
        }

        /**
         * Returns the builder's own set unchecked; BlueMap's builder makes a new set and throws
         * when no label was given.
         */
        public MarkerSet build() {
            return set;
        }
    }
}
