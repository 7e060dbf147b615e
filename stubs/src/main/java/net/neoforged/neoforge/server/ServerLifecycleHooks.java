package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

/** Stand-in for NeoForge's {@code ServerLifecycleHooks}: which server is running. */
public final class ServerLifecycleHooks {

    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    /**
     * Only records the server. NeoForge also posts ServerAboutToStartEvent here.
     */
    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }
}
