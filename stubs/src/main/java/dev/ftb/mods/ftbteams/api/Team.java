/*
 * Keeps a team's property values in memory, where an unset property reads as its default.
 */
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftbteams.api.property.TeamProperty;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for FTB Teams' {@code Team}: an id and its property values. */
public final class Team {

    private final UUID id;
    private final Map<TeamProperty<?>, Object> properties = new ConcurrentHashMap<>();

    public Team(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(TeamProperty<T> property) {
        return (T) properties.getOrDefault(property, property.defaultValue());
    }

    public <T> void setProperty(TeamProperty<T> property, T value) {
        properties.put(property, value);
    }
}
