package dev.zendenex.wnbluemap.render;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Tracks BlueMap's API across its enable/disable (start, reload, shutdown) and answers which maps
 * show a dimension.
 */
public final class BlueMapConnector {

    private static final Pattern PERSPECTIVE_OFF = Pattern.compile("(?m)^\\s*enable-perspective-view\\s*[:=]\\s*false\\b");
    private static final Pattern FREE_FLIGHT_OFF = Pattern.compile("(?m)^\\s*enable-free-flight-view\\s*[:=]\\s*false\\b");

    private volatile BlueMapAPI api;

    /** Hooks BlueMap's lifecycle: keeps the API while it is enabled and runs the callbacks. */
    public void register(Runnable onEnable, Runnable onDisable) {
        BlueMapAPI.onEnable(enabled -> {
            api = enabled;
            onEnable.run();
        });
        BlueMapAPI.onDisable(disabled -> {
            api = null;
            onDisable.run();
        });
    }

    public boolean isEnabled() {
        return api != null;
    }

    public Optional<BlueMapAPI> api() {
        return Optional.ofNullable(api);
    }

    /** The BlueMap maps of a dimension's world; none for a null level or while BlueMap is down. */
    public List<BlueMapMap> mapsForDimension(ResourceKey<Level> dim, ServerLevel level) {
        BlueMapAPI current = api;
        if (current == null || level == null) {
            return List.of();
        }
        return current.getWorld(level).map(BlueMapWorld::getMaps).map(List::copyOf).orElse(List.of());
    }

    /**
     * True when BlueMap's own config for the map ({@code config/bluemap/maps/<mapId>.conf}) turns
     * off both the perspective and the free-flight view, leaving only the flat top-down view.
     */
    public boolean isFlatOnly(String mapId) {
        Path conf = FMLPaths.CONFIGDIR.get().resolve("bluemap").resolve("maps").resolve(mapId + ".conf");
        try {
            String text = Files.readString(conf);
            return PERSPECTIVE_OFF.matcher(text).find() && FREE_FLIGHT_OFF.matcher(text).find();
        } catch (IOException e) {
            return false; // no readable map config: BlueMap's defaults keep the 3D views on
        }
    }
}
