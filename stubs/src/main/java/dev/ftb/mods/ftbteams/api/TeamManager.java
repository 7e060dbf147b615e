package dev.ftb.mods.ftbteams.api;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for FTB Teams' {@code TeamManager}: the world's teams, in memory. */
public final class TeamManager {

    private final Map<UUID, Team> teams = new ConcurrentHashMap<>();

    public Optional<Team> getTeamByID(UUID id) {
        return Optional.ofNullable(teams.get(id));
    }

    /** Host: records a team. */
    public void add(Team team) {
        teams.put(team.getId(), team);
    }
}
