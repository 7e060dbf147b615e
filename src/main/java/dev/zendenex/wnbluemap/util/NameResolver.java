package dev.zendenex.wnbluemap.util;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Player display names from the server's profile cache. */
public final class NameResolver {

    private NameResolver() {
    }

    /** The player's cached name; "Unknown" for a null id; a short form of the id when no name is known. */
    public static String playerName(MinecraftServer server, UUID id) {
        if (id == null) {
            return "Unknown";
        }
        if (server != null && server.getProfileCache() != null) {
            String name = server.getProfileCache().get(id).map(GameProfile::getName).orElse(null);
            if (name != null && !name.isBlank()) {
                return name;
            }
        }
        return id.toString().substring(0, 8);
    }
}
