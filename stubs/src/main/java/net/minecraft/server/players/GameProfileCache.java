package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Minecraft's {@code GameProfileCache}: the profiles of players the server has seen. */
public class GameProfileCache {

    private final Map<UUID, GameProfile> profiles = new ConcurrentHashMap<>();

    public Optional<GameProfile> get(UUID id) {
        return Optional.ofNullable(profiles.get(id));
    }

    /** Host: records a profile. */
    public void add(GameProfile profile) {
        profiles.put(profile.getId(), profile);
    }

    /** Host: forgets every profile. */
    public void clear() {
        profiles.clear();
    }
}
