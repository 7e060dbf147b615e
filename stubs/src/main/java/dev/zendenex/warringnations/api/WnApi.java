package dev.zendenex.warringnations.api;

import java.util.Optional;

/** Stand-in for Warring Nations' {@code WnApi}: the API of the loaded world, once Warring Nations is up. */
public final class WnApi {

    private static volatile WarringNationsAPI api;

    private WnApi() {
    }

    public static Optional<WarringNationsAPI> get() {
        return Optional.ofNullable(api);
    }

    /** Host: the API of the world just loaded. */
    public static void set(WarringNationsAPI instance) {
        api = instance;
    }
}
