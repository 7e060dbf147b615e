package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

import java.util.UUID;

/** Stand-in for FTB Chunks' {@code ClaimedChunk}: one chunk claimed by a team. */
public final class ClaimedChunk {

    private final UUID teamId;
    private final ChunkDimPos pos;

    public ClaimedChunk(UUID teamId, ChunkDimPos pos) {
        this.teamId = teamId;
        this.pos = pos;
    }

    public UUID getTeamId() {
        return teamId;
    }

    public ChunkDimPos getPos() {
        return pos;
    }
}
