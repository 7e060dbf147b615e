package dev.ftb.mods.ftbchunks.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/** Stand-in for FTB Chunks' {@code ClaimedChunkManager}: the world's claims, in memory. */
public final class ClaimedChunkManager {

    private final List<ClaimedChunk> claims = new CopyOnWriteArrayList<>();

    /** Host: records a claim. */
    public void claim(ClaimedChunk chunk) {
        claims.add(chunk);
    }

    /** The claims that pass {@code filter}, grouped by owning team. */
    public Map<UUID, Collection<ClaimedChunk>> getClaimedChunksByTeam(Predicate<ClaimedChunk> filter) {
        Map<UUID, Collection<ClaimedChunk>> byTeam = new HashMap<>();
        for (ClaimedChunk chunk : claims) {
            if (filter.test(chunk)) {
                byTeam.computeIfAbsent(chunk.getTeamId(), k -> new ArrayList<>()).add(chunk);
            }
        }
        return byTeam;
    }
}
