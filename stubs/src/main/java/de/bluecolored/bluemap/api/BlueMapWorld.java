package de.bluecolored.bluemap.api;

import java.util.Collection;

/** Stand-in for BlueMap's {@code BlueMapWorld}: a world (here, a dimension id) and its maps. */
public class BlueMapWorld {

    private final String id;
    private final Collection<BlueMapMap> maps;

    public BlueMapWorld(String id, Collection<BlueMapMap> maps) {
        this.id = id;
        this.maps = maps;
    }

    public String getId() {
        return id;
    }

    public Collection<BlueMapMap> getMaps() {
        return maps;
    }
}
