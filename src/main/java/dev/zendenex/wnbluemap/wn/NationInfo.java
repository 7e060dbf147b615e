/*
 * Turns one nation's live WarringNations data into an immutable display record, resolving player
 * names, a 24-bit color and sorted ally and enemy name lists. The caller supplies the war flag,
 * optional cached names, a map from counterparty id to relation, a map from id to name, and the
 * bloc name. resolve then reads the nation through WnAccess and builds either the full record or a
 * placeholder. Relation buckets are filled by splitRelations, which mutates the lists it is handed
 * and sorts them before the compact constructor copies them.
 */
package dev.zendenex.wnbluemap.wn;

import dev.zendenex.warringnations.api.NationView;
import dev.zendenex.wnbluemap.ftb.FtbClaimSource;
import dev.zendenex.wnbluemap.util.ColorUtil;
import dev.zendenex.wnbluemap.util.NameResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * UI-friendly snapshot of a nation: name, color, leader, members,
 * claim count, and current war status.
 */
public record NationInfo(
        UUID id,
        String name,
        int colorRgb,
        int level,
        String leaderName,
        List<String> memberNames,
        int memberCount,
        int claimCount,
        boolean atWar,
        String capitalName,
        String tierName,
        int tierWeight,
        List<String> allyNames,
        List<String> enemyNames,
        String blocName // alliance bloc name, or null when in no bloc
) {
        /**
         * Replaces null relation lists with empty ones and stores unmodifiable copies, so
         * hasRelations needs no null checks and later edits to the argument lists do not show
         * through. List.copyOf throws NullPointerException on a null element, and memberNames gets
         * no such handling.
         */
        public NationInfo {
                allyNames = allyNames == null ? List.of() : List.copyOf(allyNames);
                enemyNames = enemyNames == null ? List.of() : List.copyOf(enemyNames);
        }

        public boolean hasCapital() {
                return capitalName != null;
        }

        /**
         * Unlike hasCapital, a blank bloc name also counts as no bloc.
         */
        public boolean hasBloc() {
                return blocName != null && !blocName.isBlank();
        }

        public boolean hasRelations() {
                return !allyNames.isEmpty() || !enemyNames.isEmpty();
        }

        /**
         * Build a {@link NationInfo} from live WN data. Returns a "neutral"
         * placeholder when WN is absent or the team has no nation entry.
         *
         * <p>Relations are empty here. Use
         * {@link #resolve(MinecraftServer, UUID, String, List, boolean, Map, Map, String)}
         * for the full record.
         */
        public static NationInfo resolve(MinecraftServer server, UUID nationId, boolean atWar) {
                // Delegates with no cached names, empty relation and name maps and no bloc, so
                // this result always has empty ally and enemy lists and hasBloc is false.
                return resolve(server, nationId, null, null, atWar,
                                java.util.Map.of(), java.util.Map.of(), null);
        }

        /**
         * Full builder. {@code cachedLeaderName} and {@code cachedMemberNames},
         * when non-null, are used instead of looking the names up.
         * {@code relations} maps counterparty nation ids to ALLY or ENEMY;
         * counterparties missing from {@code nationNamesById} are skipped.
         */
        public static NationInfo resolve(MinecraftServer server, UUID nationId,
                        String cachedLeaderName,
                        List<String> cachedMemberNames,
                        boolean atWar,
                        Map<UUID, String> nationNamesById,
                        Map<UUID, String> relations,
                        String blocName) {
                NationView nv = WnAccess.nation(nationId).orElse(null);
                // When there is no nation for this id or no API, the placeholder takes its color
                // from the team color, has no capital, tier or relations, and reports atWar as
                // false whatever the caller passed.
                if (nv == null) {
                        return new NationInfo(
                                        nationId,
                                        "Unaligned territory",
                                        FtbClaimSource.teamColorRgb(nationId),
                                        0,
                                        "Unknown",
                                        List.of(),
                                        0, 0,
                                        false,
                                        null,
                                        null,
                                        0,
                                        List.of(),
                                        List.of(),
                                        null);
                }
                // Drops the alpha byte, so 0xFF336699 becomes 0x336699. If ColorUtil treats the
                // result as unset, FtbClaimSource picks a fallback color for this nation id.
                int rgb = nv.color() & 0xFFFFFF;
                if (ColorUtil.isUnsetColor(rgb))
                        rgb = FtbClaimSource.fallbackColor(nationId);
                String leader = cachedLeaderName != null ? cachedLeaderName
                                : NameResolver.playerName(server, nv.leader());
                // Without a cache, names are resolved per member, sorted case-insensitively and
                // capped at 32. A 40-member nation lists 32 names while memberCount still reports
                // 40 from the full id set.
                List<String> members = cachedMemberNames != null ? cachedMemberNames
                                : nv.memberIds().stream()
                                                .map(id -> NameResolver.playerName(server, id))
                                                .sorted(String.CASE_INSENSITIVE_ORDER)
                                                .limit(32)
                                                .toList();

                // Bucket counterparties into ally and enemy names.
                List<String> allies = List.of();
                List<String> enemies = List.of();
                // relations must be non-null. An empty map skips splitting, and nationNamesById is
                // then never read.
                if (!relations.isEmpty()) {
                        ArrayList<String> allyList = new ArrayList<>();
                        ArrayList<String> enemyList = new ArrayList<>();
                        splitRelations(relations, nationNamesById, allyList, enemyList);
                        allies = allyList;
                        enemies = enemyList;
                }

                return new NationInfo(
                                nv.id(),
                                nv.name(),
                                rgb,
                                nv.level(),
                                leader,
                                members,
                                nv.memberIds().size(),
                                nv.claimCount(),
                                atWar,
                                nv.capitalName(),
                                nv.tierName(),
                                nv.tierWeight(),
                                allies,
                                enemies,
                                blocName);
        }

        /**
         * Appends each counterparty's name to allies or enemies according to its relation string,
         * in the map's iteration order, then sorts both lists case-insensitively. Both lists must
         * be mutable, and two ids sharing one name each add it.
         */
        private static void splitRelations(
                        java.util.Map<UUID, String> relations,
                        java.util.Map<UUID, String> nationNamesById,
                        List<String> allies,
                        List<String> enemies) {
                relations.forEach((counterpartyId, type) -> {
                        String counterpartyName = nationNamesById.get(counterpartyId);
                        // A counterparty with no known name is dropped even if its relation is
                        // ALLY or ENEMY.
                        if (counterpartyName == null)
                                return;
                        // Matching is exact and case-sensitive, so "ally" falls through and is
                        // skipped.
                        if ("ALLY".equals(type))
                                allies.add(counterpartyName);
                        else if ("ENEMY".equals(type))
                                enemies.add(counterpartyName);
                        // Unknown type: silently skip instead of throwing.
                });
                allies.sort(String.CASE_INSENSITIVE_ORDER);
                enemies.sort(String.CASE_INSENSITIVE_ORDER);
        }
}
