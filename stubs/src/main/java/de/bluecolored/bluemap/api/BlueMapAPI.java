package de.bluecolored.bluemap.api;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;

/**
 * Stand-in for BlueMap's {@code BlueMapAPI}: the worlds and maps BlueMap renders, and the
 * listeners told when BlueMap comes up ({@link #enable}) or goes down ({@link #disable}).
 * Nothing is rendered; markers stay in the maps' marker sets for the host to read.
 */
public class BlueMapAPI {

    private static final List<Consumer<BlueMapAPI>> ENABLE_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<Consumer<BlueMapAPI>> DISABLE_LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile BlueMapAPI instance;

    private final Collection<BlueMapWorld> worlds;

    /** {@code worlds} is a live view: the host may change it while BlueMap runs. */
    public BlueMapAPI(Collection<BlueMapWorld> worlds) {
        this.worlds = worlds;
    }

    /** Called now if BlueMap is up, and each time it comes up. */
    public static void onEnable(Consumer<BlueMapAPI> listener) {
        ENABLE_LISTENERS.add(listener);
        BlueMapAPI api = instance;
        if (api != null) {
            listener.accept(api);
        }
    }

    public static void onDisable(Consumer<BlueMapAPI> listener) {
        DISABLE_LISTENERS.add(listener);
    }

    public static Optional<BlueMapAPI> getInstance() {
        return Optional.ofNullable(instance);
    }

    /** Host: BlueMap has started (or reloaded) with {@code api}. */
    public static void enable(BlueMapAPI api) {
        instance = api;
        ENABLE_LISTENERS.forEach(l -> l.accept(api));
    }

    /** Host: BlueMap is shutting down. */
    public static void disable() {
        BlueMapAPI api = instance;
        if (api != null) {
            DISABLE_LISTENERS.forEach(l -> l.accept(api));
            instance = null;
        }
    }

    public Collection<BlueMapMap> getMaps() {
        return worlds.stream().flatMap(w -> w.getMaps().stream()).toList();
    }

    /** The BlueMap world of a server level (or of a dimension id such as {@code minecraft:overworld}). */
    public Optional<BlueMapWorld> getWorld(Object world) {
        String id = world instanceof ServerLevel level ? level.dimension().location().toString() : String.valueOf(world);
        return worlds.stream().filter(w -> w.getId().equals(id)).findFirst();
    }
}
