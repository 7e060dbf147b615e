package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** Stand-in for NeoForge's {@code NeoForge}: the game event bus, a real bus from NeoForge's bus library. */
public final class NeoForge {

    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
