package dev.zendenex.wndiscord.api;

import java.util.Optional;

import net.neoforged.fml.ModList;

/** Stand-in for wndiscord's {@code DiscordApi}: the bridge, present while wndiscord is installed. */
public final class DiscordApi {

    private static final DiscordBridge BRIDGE = new DiscordBridge();

    private DiscordApi() {
    }

    public static Optional<DiscordBridge> get() {
        return ModList.get().isLoaded("wndiscord") ? Optional.of(BRIDGE) : Optional.empty();
    }
}
