package net.neoforged.fml;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Stand-in for FML's {@code ModList}: the mods the host says are installed. */
public final class ModList {

    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new CopyOnWriteArraySet<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Host: the installed mods, replacing any set before. */
    public void setLoaded(Collection<String> modIds) {
        loaded.clear();
        loaded.addAll(modIds);
    }
}
