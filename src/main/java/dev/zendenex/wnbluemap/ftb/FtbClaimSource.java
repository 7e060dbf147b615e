package dev.zendenex.wnbluemap.ftb;

import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.ClaimedChunkManager;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.icon.Color4I;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.property.TeamProperties;
import dev.zendenex.wnbluemap.geometry.ChunkKey;
import dev.zendenex.wnbluemap.util.ColorUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Reads claimed chunks from FTB Chunks via its public API. */
public final class FtbClaimSource {

	private FtbClaimSource() {
	}

	/**
	 * Map of dimension → (teamId → chunk keys), read from FTB Chunks
	 * {@link ClaimedChunkManager#getClaimedChunksByTeam}.
	 */
	public static Map<ResourceKey<Level>, Map<UUID, Set<Long>>> claimsByDimension() {
		Map<ResourceKey<Level>, Map<UUID, Set<Long>>> out = new HashMap<>();
		try {
			FTBChunksAPI.API api = FTBChunksAPI.api();
			if (api == null || !api.isManagerLoaded()) {
				return out;
			}
			ClaimedChunkManager manager = api.getManager();
			Map<UUID, Collection<ClaimedChunk>> byTeam = manager.getClaimedChunksByTeam(c -> true);
			for (Map.Entry<UUID, Collection<ClaimedChunk>> e : byTeam.entrySet()) {
				UUID teamId = e.getKey();
				for (ClaimedChunk chunk : e.getValue()) {
					ChunkDimPos pos = chunk.getPos();
					ResourceKey<Level> dim = pos.dimension();
					out.computeIfAbsent(dim, k -> new HashMap<>())
							.computeIfAbsent(teamId, k -> new HashSet<>())
							.add(ChunkKey.of(pos.x(), pos.z()));
				}
			}
		} catch (Throwable ignored) {
			// FTB Chunks unavailable; return whatever was collected.
		}
		return out;
	}

	/**
	 * Resolves a team's configured color, falling back to a deterministic hue derived from the id.
	 */
	public static int teamColorRgb(UUID teamId) {
		try {
			FTBTeamsAPI.API api = FTBTeamsAPI.api();
			if (api != null && api.isManagerLoaded()) {
				Team team = api.getManager().getTeamByID(teamId).orElse(null);
				if (team != null) {
					Color4I c = team.getProperty(TeamProperties.COLOR);
					if (c != null) {
						int rgb = (c.redi() << 16) | (c.greeni() << 8) | c.bluei();
						if (!ColorUtil.isUnsetColor(rgb)) {
							return rgb;
						}
					}
				}
			}
		} catch (Throwable ignored) {
			// fall through to fallback color
		}
		return fallbackColor(teamId);
	}

	/** Deterministic vibrant color derived from the team id. */
	public static int fallbackColor(UUID teamId) {
		float hue = ((teamId.hashCode() & 0x7fffffff) % 360) / 360.0f;
		return ColorUtil.hsbToRgb(hue, 0.65f, 0.95f);
	}
}
