package dev.zendenex.wnbluemap.render;

import com.flowpowered.math.vector.Vector3d;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.markers.ExtrudeMarker;
import de.bluecolored.bluemap.api.markers.LineMarker;
import de.bluecolored.bluemap.api.markers.Marker;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Line;
import de.bluecolored.bluemap.api.math.Shape;

import dev.zendenex.warringnations.api.ActiveWarView;
import dev.zendenex.warringnations.api.ClaimView;
import dev.zendenex.warringnations.api.NationView;
import dev.zendenex.warringnations.api.ObjectiveProgressView;
import dev.zendenex.warringnations.api.SiegeRingView;
import dev.zendenex.warringnations.api.SiegeStatusView;
import dev.zendenex.warringnations.api.VillageView;
import dev.zendenex.wnbluemap.config.WnBlueMapConfig;
import dev.zendenex.wnbluemap.ftb.FtbClaimSource;
import dev.zendenex.wnbluemap.geometry.ChunkKey;
import dev.zendenex.wnbluemap.geometry.ChunkPolygonBuilder;
import dev.zendenex.wnbluemap.geometry.RegionGrouper;
import dev.zendenex.wnbluemap.geometry.TerritoryPolygon;
import dev.zendenex.wnbluemap.util.ColorUtil;
import dev.zendenex.wnbluemap.util.PopupHtml;
import dev.zendenex.wnbluemap.wn.NationInfo;
import dev.zendenex.wnbluemap.wn.VillageInfo;
import dev.zendenex.wnbluemap.wn.WnAccess;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds BlueMap markers for every nation and village and applies them to every relevant map.
 *
 * <p>The rebuild is <b>dirty-tracked</b> to minimise cost (see {@link #markNationDirty}) and
 * <b>time-sliced</b> across server ticks (see {@link #beginPass} / {@link #tick}) so a rebuild
 * on a large server never stalls the tick thread in a single block. Nothing is built until
 * BlueMap's API is available.
 */
public final class MarkerService {

    private static final Logger LOG = LoggerFactory.getLogger("wnbluemap/markers");

    /** Stable BlueMap marker-set ids, one per overlay. */
    static final String TERRITORY_SET = "wnbluemap.territory";
    static final String WAR_SET = "wnbluemap.war";
    static final String DIPLOMACY_SET = "wnbluemap.diplomacy";
    static final String VILLAGE_SET = "wnbluemap.villages";
    private static final String[] ALL_SETS = {TERRITORY_SET, WAR_SET, DIPLOMACY_SET, VILLAGE_SET};

    private final BlueMapConnector connector;
    private volatile MinecraftServer server;

    // ---- Carried incremental state ----
    /** Per-dimension territory cache: {@code "dimId|nationId" -> markers}. Survives passes;
     * only refreshed when a nation's {@link #dirtyNations}/{@link #dirtyAll} says so. */
    private final Map<String, Map<String, Marker>> territoryCache = new HashMap<>();
    /** Per-nation terrain-following tint cache (same dirty-scoped lifecycle as {@link #territoryCache}). */
    private final Map<String, Map<String, Marker>> tintCache = new HashMap<>();
    /** Claim centroid (block world-space) per {@code (nation, dimension)}, used to place
     * alliance / rivalry overlay lines between a pair of nations' territory anchors. */
    private final Map<String, double[]> anchorPosCache = new HashMap<>();
    /** War-frontline cache for nations currently at war, keyed {@code "dimId|nationId"};
     * same dirty-scoped lifecycle as {@link #territoryCache}. */
    private final Map<String, Map<String, Marker>> frontlineCache = new HashMap<>();
    private final Set<UUID> dirtyNations = new HashSet<>();
    private volatile boolean dirtyAll = true;
    private int rebuildsSinceFull = 0;

    // ---- War-overlay carried state ----
    /** Nations whose war state changed and need a frontline rebuild. Snapshotted once per
     * pass; not part of {@link #dirtyNations} so it doesn't force a territory rebuild. */
    private final Set<UUID> dirtyWarNations = new HashSet<>();

    // ---- Village carried state ----
    private final Map<String, Map<String, Marker>> villageTerritoryCache = new HashMap<>();
    private final Set<UUID> dirtyVillages = new HashSet<>();
    private volatile boolean dirtyAllVillages = true;

    /** Each village's last built colour, keyed by village id; a change forces a rebuild. */
    private final Map<UUID, Integer> lastKnownVillageColor = new HashMap<>();

    // ---- Carried nation identity ----
    private final Map<UUID, Integer> lastKnownColor = new HashMap<>();
    private final Map<UUID, String> leaderNameCache = new HashMap<>();
    private final Map<UUID, List<String>> memberNamesCache = new HashMap<>();
    private final Set<UUID> namesDirtyNations = new HashSet<>();

    /** The in-flight time-sliced rebuild, or {@code null} when idle. */
    private RebuildPass pass;

    public MarkerService(BlueMapConnector connector) {
        this.connector = connector;
    }

    /** Marks a single nation's territory stale (its claim set / colour / name changed). */
    public void markNationDirty(UUID nationId) {
        dirtyNations.add(nationId);
    }

    /** Forces the next pass to rebuild every territory from scratch. */
    public void markAllDirty() {
        dirtyAll = true;
    }

    /** Marks a nation whose war state changed so its frontline is rebuilt on the next pass. */
    public void markWarDirty(UUID nationId) {
        dirtyWarNations.add(nationId);
    }

    /** Marks a nation's display names (leader / members) stale so its tooltip re-resolves names. */
    public void markNationNamesDirty(UUID nationId) {
        namesDirtyNations.add(nationId);
    }

    /** Marks a village's territory/identity stale (its claim set / colour / name changed). */
    public void markVillageDirty(UUID villageId) {
        dirtyVillages.add(villageId);
    }

    /** Forces the next pass to rebuild every village's territory from scratch. */
    public void markAllVillagesDirty() {
        dirtyAllVillages = true;
    }

    public void setServer(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer server() {
        return server;
    }

    /**
     * Starts a pass: snapshots the dirty sets, gathers all per-pass inputs (FTB claims, WN
     * identity, wars, villages) and queues the work that {@link #tick} drains. No-op when a pass
     * is already in flight, no server is set, or BlueMap isn't ready.
     */
    public void beginPass() {
        if (pass != null) {
            return;
        }
        final MinecraftServer srv = this.server;
        if (srv == null) {
            return;
        }
        final Optional<BlueMapAPI> apiOpt = connector.api();
        if (apiOpt.isEmpty()) {
            return; // BlueMap not up yet.
        }
        final WnBlueMapConfig cfg = WnBlueMapConfig.get();

        final boolean allDirty = dirtyAll || rebuildsSinceFull >= cfg.fullRebuildEvery();
        // Snapshot the dirty sets; completion removes exactly these, so entries dirtied while the
        // pass is in flight survive to the next one.
        final Set<UUID> dirtySnapshot = Set.copyOf(dirtyNations);
        final Set<UUID> namesDirtySnapshot = Set.copyOf(namesDirtyNations);

        try {
            // ---- FTB claims (all dimensions). ----
            Map<ResourceKey<Level>, Map<UUID, Set<Long>>> claims = FtbClaimSource.claimsByDimension();

            final RebuildPass p = new RebuildPass(apiOpt.get(), cfg, allDirty, dirtySnapshot);
            p.warDirtySnapshot = Set.copyOf(dirtyWarNations);
            p.allNations = WnAccess.allNations();
            for (NationView nv : p.allNations) {
                p.nationNames.put(nv.id(), nv.name());
            }
            // ---- Index active wars by participant and each nation's current enemies. ----
            for (ActiveWarView w : WnAccess.activeWars()) {
                p.warsByNation.computeIfAbsent(w.attacker(), k -> new ArrayList<>()).add(w);
                p.warsByNation.computeIfAbsent(w.defender(), k -> new ArrayList<>()).add(w);
                p.enemiesOf.computeIfAbsent(w.attacker(), k -> new HashSet<>()).add(w.defender());
                p.enemiesOf.computeIfAbsent(w.defender(), k -> new HashSet<>()).add(w.attacker());
            }

            for (Map.Entry<ResourceKey<Level>, Map<UUID, Set<Long>>> e : claims.entrySet()) {
                ResourceKey<Level> dim = e.getKey();
                String dimStr = dim.location().toString();
                if (!cfg.dimensionEnabled(dimStr)) {
                    continue;
                }
                ServerLevel level = srv.getLevel(dim);
                List<BlueMapMap> maps = connector.mapsForDimension(dim, level);
                if (maps.isEmpty() || level == null) {
                    continue;
                }

                // Keep only teams that are WN nations, and invert to a chunk -> owner map
                // (overlaps take the last writer).
                Map<UUID, Set<Long>> nationCells = new HashMap<>();
                Map<Long, UUID> owner = new HashMap<>();
                for (Map.Entry<UUID, Set<Long>> ce : e.getValue().entrySet()) {
                    UUID team = ce.getKey();
                    if (!WnAccess.isNation(team)) {
                        continue;
                    }
                    nationCells.put(team, ce.getValue());
                    for (long c : ce.getValue()) {
                        owner.put(c, team);
                    }
                }
                if (nationCells.isEmpty()) {
                    continue;
                }

                // Resolve each nation's identity, reusing cached leader/member names unless they
                // are marked stale, and flag nations whose colour changed since the last build.
                Map<UUID, NationInfo> infos = new HashMap<>();
                for (UUID nid : nationCells.keySet()) {
                    boolean namesDirty = namesDirtySnapshot.contains(nid) || !leaderNameCache.containsKey(nid);
                    boolean atWar = p.enemiesOf.containsKey(nid);
                    NationInfo info = NationInfo.resolve(srv, nid, namesDirty ? null : leaderNameCache.get(nid),
                            namesDirty ? null : memberNamesCache.get(nid),
                            atWar, p.nationNames, p.relationsOf(nid), WnAccess.allianceBlocNameOf(nid));
                    if (namesDirty) { leaderNameCache.put(nid, info.leaderName()); memberNamesCache.put(nid, info.memberNames()); }
                    infos.put(nid, info);
                    Integer previous = lastKnownColor.get(nid);
                    if (previous != null && previous != info.colorRgb()) {
                        p.colorDirty.add(nid);
                    }
                }

                // 2D maps can't render vertical walls/tint, so they get a flat-shape border +
                // fill instead of the extruded one — detected once per dimension here.
                boolean flatOnly = maps.stream().allMatch(m -> connector.isFlatOnly(m.getId()));

                // Per-dimension work — registered by reference so its heightCache/built accumulate.
                DimensionWork dw = new DimensionWork(level, maps, sanitize(dimStr), prettyDim(dim),
                        nationCells, owner, infos, flatOnly);
                p.dimensions.put(dim, dw);

                // Defer the per-nation territory build to tick().
                for (UUID nid : nationCells.keySet()) {
                    p.pendingTerritory.add(new PendingNation(dim, nid));

                    // Terrain-following tint sheet (skipped for the whole dimension on 2D maps).
                    // The carried cache short-circuits a clean nation.
                    if (cfg.tintEnabled() && !flatOnly) {
                        String cacheKey = dw.dimId + "|" + nid;
                        p.touchedTintKeys.add(cacheKey);
                        boolean claimsDirty = p.allDirty || p.dirtySnapshot.contains(nid) || p.colorDirty.contains(nid);
                        Set<Long> cells = nationCells.get(nid);
                        if ((claimsDirty || !tintCache.containsKey(cacheKey)) && !cells.isEmpty()) {
                            NationInfo info = infos.get(nid);
                            p.tintHeights.put(cacheKey, new HashMap<>());
                            p.tintRemaining.put(cacheKey, cells.size());
                            for (long cell : cells) {
                                p.pendingTint.add(new PendingTint(dim, nid, cell, info));
                            }
                        }
                    }
                }
            }

            // ---- Villages: queue village territory builds alongside the nation ones (only when
            //      the village overlay is enabled). ----
            if (cfg.villagesEnabled()) {
                p.allVillagesDirty = dirtyAll || dirtyAllVillages;
                p.villageDirtySnapshot = Set.copyOf(dirtyVillages);
                for (VillageView vv : WnAccess.allVillages()) {
                    List<ClaimView> claims2 = WnAccess.claimsOfVillage(vv.id());
                    if (claims2.isEmpty()) {
                        continue;
                    }
                    p.touchedVillageIds.add(vv.id());
                    // Bucket claims by dimension.
                    Map<ResourceKey<Level>, Set<Long>> byDim = new HashMap<>();
                    for (ClaimView c : claims2) {
                        ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION,
                                ResourceLocation.parse(c.dimension()));
                        byDim.computeIfAbsent(dim, k -> new HashSet<>()).add(ChunkKey.of(c.chunkX(), c.chunkZ()));
                    }
                    // Owning nation colour/name, captured once per village.
                    Integer ownerColorRgb = null;
                    String ownerName = null;
                    if (vv.owningNation() != null) {
                        NationView ownerNv = WnAccess.nation(vv.owningNation()).orElse(null);
                        if (ownerNv != null) {
                            int rgb = ownerNv.color() & 0xFFFFFF;
                            if (ColorUtil.isUnsetColor(rgb)) {
                                rgb = FtbClaimSource.fallbackColor(vv.owningNation());
                            }
                            ownerColorRgb = rgb;
                            ownerName = ownerNv.name();
                        }
                    }
                    VillageInfo info = VillageInfo.resolve(srv, vv, ownerColorRgb, ownerName);
                    for (Map.Entry<ResourceKey<Level>, Set<Long>> de : byDim.entrySet()) {
                        ResourceKey<Level> dim = de.getKey();
                        String dimStr = dim.location().toString();
                        if (!cfg.dimensionEnabled(dimStr)) {
                            continue;
                        }
                        ServerLevel level = srv.getLevel(dim);
                        if (level == null) {
                            continue;
                        }
                        List<BlueMapMap> maps = connector.mapsForDimension(dim, level);
                        if (maps.isEmpty()) {
                            continue;
                        }
                        // Reuse the same DimensionWork keyed by dimension.
                        DimensionWork dw = p.dimensions.get(dim);
                        if (dw == null) {
                            boolean flatOnly = maps.stream().allMatch(m -> connector.isFlatOnly(m.getId()));
                            dw = new DimensionWork(level, maps, sanitize(dimStr), prettyDim(dim),
                                    Map.of(), Map.of(), Map.of(), flatOnly);
                            p.dimensions.put(dim, dw);
                        }
                        dw.villageIds.add(vv.id());
                        String cacheKey = dw.dimId + "|" + vv.id();
                        p.touchedVillageCacheKeys.add(cacheKey);
                        // Dirty against the stored colour snapshot — a name-only change does not
                        // trigger a rebuild.
                        Integer previousColor = lastKnownVillageColor.get(vv.id());
                        boolean colorDirty = previousColor != null && previousColor != info.colorRgb();
                        boolean dirty = p.allVillagesDirty || p.villageDirtySnapshot.contains(vv.id())
                                || colorDirty || !villageTerritoryCache.containsKey(cacheKey);
                        if (dirty) {
                            p.pendingVillages.add(new PendingVillage(cacheKey, dw, vv.id(), info, de.getValue()));
                        }
                    }
                }
            }

            // Names resolved above are now cached; release the names-dirty snapshot.
            this.pass = p;
            namesDirtyNations.removeAll(namesDirtySnapshot);
        } catch (Throwable t) {
            // Log and never propagate into the server tick loop; the dirty sets are left as they
            // were, so the next pass retries.
            LOG.error("WN BlueMap marker rebuild failed to start", t);
        }
    }

    /**
     * Called every server tick: drains a budgeted number of queued territory, wall-region, tint
     * and village tasks, and finalizes the pass once every queue is empty. On any throwable the
     * pass is logged and dropped.
     */
    public void tick() {
        RebuildPass p = this.pass;
        if (p == null) {
            return;
        }
        try {
            int budget = p.cfg.nationsPerTick();
            for (int i = 0; i < budget && !p.pendingTerritory.isEmpty(); i++) {
                PendingNation pn = p.pendingTerritory.poll();
                buildNationTerritory(p, p.dimensions.get(pn.dim), pn.nationId);
            }
            int wallRegionBudget = p.cfg.wallRegionsPerTick();
            for (int i = 0; i < wallRegionBudget && !p.pendingWallRegions.isEmpty(); i++) {
                processWallRegion(p, p.pendingWallRegions.poll());
            }
            int tintBudget = p.cfg.tintCellsPerTick();
            for (int i = 0; i < tintBudget && !p.pendingTint.isEmpty(); i++) {
                processTintCell(p, p.pendingTint.poll());
            }
            int tintGroupBudget = p.cfg.tintGroupsPerTick();
            for (int i = 0; i < tintGroupBudget && !p.pendingTintGroups.isEmpty(); i++) {
                processTintGroup(p, p.pendingTintGroups.poll());
            }
            int villageBudget = p.cfg.villagesPerTick();
            for (int i = 0; i < villageBudget && !p.pendingVillages.isEmpty(); i++) {
                buildVillageTerritory(p, p.pendingVillages.poll());
            }
            if (p.pendingTerritory.isEmpty() && p.pendingWallRegions.isEmpty() && p.pendingTint.isEmpty()
                    && p.pendingTintGroups.isEmpty() && p.pendingVillages.isEmpty()) {
                finalizePass(p);
                this.pass = null;
            }
        } catch (Throwable t) {
            LOG.error("WN BlueMap marker rebuild failed", t);
            this.pass = null;
        }
    }

    /**
     * One nation in one dimension: when stale, splits its claims into regions, records the
     * anchor, builds each region's popup and queues one wall-region task per region.
     */
    private void buildNationTerritory(RebuildPass p, DimensionWork dw, UUID nid) {
        NationInfo info = dw.infos.get(nid);
        String cacheKey = dw.dimId + "|" + nid;
        p.touchedCacheKeys.add(cacheKey);
        if (p.allDirty || p.dirtySnapshot.contains(nid) || p.colorDirty.contains(nid)
                || !territoryCache.containsKey(cacheKey)) {
            List<Set<Long>> regions = sortedRegions(dw.nationCells.get(nid));
            // Anchor on the largest region; regions are sorted by anchor, so ties keep the first.
            Set<Long> largest = null;
            for (Set<Long> region : regions) {
                if (largest == null || region.size() > largest.size()) {
                    largest = region;
                }
            }
            double[] anchor = largest != null ? MarkerShapes.centroidBlock(largest) : null;
            if (!p.cfg.claimsEnabled()) {
                if (anchor != null) anchorPosCache.put(cacheKey, anchor);
                else anchorPosCache.remove(cacheKey);
                lastKnownColor.put(nid, info.colorRgb());
                territoryCache.remove(cacheKey);
                return;
            }
            // Buffer the colour and anchor; they are committed when the cache entry is written.
            p.wallPendingColor.put(cacheKey, info.colorRgb());
            if (anchor != null) p.wallAnchorPending.put(cacheKey, anchor);
            p.wallAccum.put(cacheKey, new LinkedHashMap<>());
            p.wallRegionsRemaining.put(cacheKey, regions.size());
            int regionIdx = 0;
            for (Set<Long> region : regions) {
                regionIdx++;
                double[] bedCentre = MarkerShapes.centroidBlock(region);
                String popup = PopupHtml.territory(info, dw.dimName, regionIdx, region.size(),
                        bedCentre[0], bedCentre[1], p.cfg.rosterDisplayLimit(), p.cfg.relationDisplayLimit());
                p.pendingWallRegions.add(new PendingWallRegion(cacheKey, dw, nid, info, region, regionIdx, popup));
            }
        }
    }

    /**
     * One region: builds its border markers (walls, or flat shapes on 2D-only dimensions) into
     * the nation's accumulator; the nation's last region writes the cache entry.
     */
    private void processWallRegion(RebuildPass p, PendingWallRegion r) {
        DimensionWork dw = r.dw;
        long anchor = MarkerShapes.anchor(r.region);
        String regionIdPrefix = "terr_" + r.nationId + "_" + dw.dimId
                + "_" + ChunkKey.x(anchor) + "_" + ChunkKey.z(anchor);
        Map<String, Marker> accum = p.wallAccum.get(r.cacheKey);
        int idx = 0;
        for (TerritoryPolygon poly : ChunkPolygonBuilder.build(r.region)) {
            String idPrefix = regionIdPrefix + (++idx > 1 ? "_" + idx : "");
            String popup = (idx == 1) ? r.popup : null;
            accum.putAll(dw.flatOnly
                    ? territoryFlatOnly(p.cfg, r.info, poly, idPrefix, popup)
                    : territoryBorderPanels(p.cfg, r.info, poly, dw.level, idPrefix, dw.heightCache, popup));
        }
        if (p.wallRegionsRemaining.merge(r.cacheKey, -1, Integer::sum) == 0) {
            territoryCache.put(r.cacheKey, p.wallAccum.remove(r.cacheKey));
            p.wallRegionsRemaining.remove(r.cacheKey);
            Integer color = p.wallPendingColor.remove(r.cacheKey);
            if (color != null) lastKnownColor.put(r.nationId, color);
            double[] anchorPos = p.wallAnchorPending.remove(r.cacheKey);
            if (anchorPos != null) anchorPosCache.put(r.cacheKey, anchorPos);
            else anchorPosCache.remove(r.cacheKey);
        }
    }

    /**
     * Final step: assemble markers from caches + fresh war/diplomacy, apply to every BlueMap map,
     * prune stale cache entries, and update the dirty bookkeeping.
     */
    private void finalizePass(RebuildPass p) {
        Set<String> touched = new HashSet<>();
        int markerTotal = 0;
        for (Map.Entry<ResourceKey<Level>, DimensionWork> e : p.dimensions.entrySet()) {
            DimensionWork dw = e.getValue();
            String dimRaw = e.getKey().location().toString();
            // (a) Assemble territory markers from the per-nation caches. Record anchors.
            for (UUID nid : dw.nationCells.keySet()) {
                String cacheKey = dw.dimId + "|" + nid;
                Map<String, Marker> territory = territoryCache.get(cacheKey);
                if (territory != null) dw.built.territory.putAll(territory);
                // Terrain-following tint sheet — skipped on 2D-only dimensions.
                if (p.cfg.tintEnabled() && !dw.flatOnly) {
                    Map<String, Marker> tint = tintCache.get(cacheKey);
                    if (tint != null) dw.built.territory.putAll(tint);
                }
                double[] anchorPos = anchorPosCache.get(cacheKey);
                if (anchorPos != null) dw.anchorPos.put(nid, anchorPos);
            }

            // (a2) Village territory from the village cache into the "villages" bucket.
            if (p.cfg.villagesEnabled()) {
                for (UUID vid : dw.villageIds) {
                    Map<String, Marker> village = villageTerritoryCache.get(dw.dimId + "|" + vid);
                    if (village != null) dw.built.villages.putAll(village);
                }
            }

            // (b) War frontlines (cache-gated): own cells adjacent to enemy-held cells.
            if (p.cfg.warOverlayEnabled()) {
                for (Map.Entry<UUID, Set<Long>> ce : dw.nationCells.entrySet()) {
                    UUID nid = ce.getKey();
                    NationInfo info = dw.infos.get(nid);
                    if (!info.atWar()) continue;
                    Set<UUID> enemyIds = p.enemiesOf.getOrDefault(nid, Set.of());
                    boolean enemyDirty = false;
                    for (UUID other : enemyIds) {
                        if (p.dirtySnapshot.contains(other)) { enemyDirty = true; break; }
                    }
                    List<ActiveWarView> wars = p.warsByNation.getOrDefault(nid, List.of());
                    String cacheKey = dw.dimId + "|" + nid;
                    p.touchedFrontlineKeys.add(cacheKey);

                    if (p.allDirty || p.dirtySnapshot.contains(nid) || p.colorDirty.contains(nid)
                            || enemyDirty || p.warDirtySnapshot.contains(nid)
                            || !frontlineCache.containsKey(cacheKey)) {
                        Map<String, Marker> built = new LinkedHashMap<>();
                        Set<Long> frontline = frontlineCells(nid, ce.getValue(), dw.owner, enemyIds);
                        for (Set<Long> region : sortedRegions(frontline)) {
                            long anchor = MarkerShapes.anchor(region);
                            int idx = 0;
                            for (TerritoryPolygon poly : ChunkPolygonBuilder.build(region)) {
                                idx++;
                                String id = "war_" + nid + "_" + dw.dimId
                                        + "_" + ChunkKey.x(anchor) + "_" + ChunkKey.z(anchor)
                                        + (idx > 1 ? "_" + idx : "");
                                built.put(id, warMarker(p.cfg, info, poly, wars, dw.dimName));
                            }
                        }
                        // Siege and objective markers for wars where this nation is the defender.
                        for (ActiveWarView w : wars) {
                            if (!nid.equals(w.defender())) continue;
                            addSiegeMarkers(p.cfg, built, dw, dimRaw, w, info);
                            addObjectiveMarkers(p.cfg, built, dw, dimRaw, w, info);
                        }
                        frontlineCache.put(cacheKey, built);
                    }
                    dw.built.war.putAll(frontlineCache.get(cacheKey));
                }
            }

            // (c) Diplomacy lines between every pair of anchored nations.
            if (p.cfg.diplomacyLinesEnabled() && dw.anchorPos.size() >= 2) {
                boolean rivalries = p.cfg.rivalryLinesEnabled();
                List<UUID> ids = new ArrayList<>(dw.anchorPos.keySet());
                for (int i = 0; i < ids.size(); i++) {
                    for (int j = i + 1; j < ids.size(); j++) {
                        UUID a = ids.get(i), b = ids.get(j);
                        String relation = p.relationsOf(a).get(b);
                        if ("ALLY".equals(relation)) {
                            dw.built.diplomacy.put("ally_" + pairId(a, b) + "_" + dw.dimId,
                                    allianceMarker(p.cfg, dw.infos.get(a), dw.infos.get(b), dw.anchorPos.get(a), dw.anchorPos.get(b)));
                        } else if (rivalries && "ENEMY".equals(relation)) {
                            dw.built.diplomacy.put("rival_" + pairId(a, b) + "_" + dw.dimId,
                                    rivalryMarker(p.cfg, dw.infos.get(a), dw.infos.get(b), dw.anchorPos.get(a), dw.anchorPos.get(b)));
                        }
                    }
                }
            }

            for (BlueMapMap map : dw.maps) {
                applyToMap(map, p.cfg, dw.built);
                touched.add(map.getId());
            }
            markerTotal += dw.built.total();
        }

        // --- Retention ---
        // (1) carried per-nation state follows the nations that still have claims.
        Set<UUID> touchedNationIds = new HashSet<>();
        for (DimensionWork dw : p.dimensions.values()) touchedNationIds.addAll(dw.nationCells.keySet());
        lastKnownColor.keySet().retainAll(touchedNationIds);
        leaderNameCache.keySet().retainAll(touchedNationIds);
        memberNamesCache.keySet().retainAll(touchedNationIds);
        // (2) cache keys seen in this pass.
        territoryCache.keySet().retainAll(p.touchedCacheKeys);
        anchorPosCache.keySet().retainAll(p.touchedCacheKeys);
        tintCache.keySet().retainAll(p.touchedTintKeys);
        frontlineCache.keySet().retainAll(p.touchedFrontlineKeys);
        villageTerritoryCache.keySet().retainAll(p.touchedVillageCacheKeys);
        lastKnownVillageColor.keySet().retainAll(p.touchedVillageIds);

        // Clear our sets on maps this pass didn't touch.
        for (BlueMapMap map : p.api.getMaps()) {
            if (!touched.contains(map.getId())) {
                clearOurSets(map);
            }
        }

        // Dirty bookkeeping. Remove only what was snapshotted.
        if (p.allDirty) { dirtyAll = false; rebuildsSinceFull = 0; }
        else rebuildsSinceFull++;
        dirtyNations.removeAll(p.dirtySnapshot);
        dirtyWarNations.removeAll(p.warDirtySnapshot);

        // Village bookkeeping, mirroring nations.
        if (p.allVillagesDirty) {
            dirtyAllVillages = false;
        }
        dirtyVillages.removeAll(p.villageDirtySnapshot);
        LOG.debug("Rebuilt WN markers: {} markers across {} map(s)", markerTotal, touched.size());
    }

    // ---------------- shape construction ----------------

    /** One rebuild pass, carrying all its working state across the time-sliced ticks. */
    private static final class RebuildPass {
        final BlueMapAPI api;
        final WnBlueMapConfig cfg;
        final boolean allDirty;
        /** The dirty snapshot; removed from the shared set only at completion
         * (exactly these — never a clear) so mutations during the pass survive. */
        final Set<UUID> dirtySnapshot;
        /** Nations whose colour changed since their last build; forces a rebuild. */
        final Set<UUID> colorDirty = new HashSet<>();
        final Map<ResourceKey<Level>, DimensionWork> dimensions = new LinkedHashMap<>();
        final Deque<PendingNation> pendingTerritory = new ArrayDeque<>();
        /** Territory cache keys seen in this pass; the retention sweep keeps only these. */
        final Set<String> touchedCacheKeys = new HashSet<>();
        final Deque<PendingWallRegion> pendingWallRegions = new ArrayDeque<>();
        /** Per-nation: markers built so far and regions still to process; folded into territoryCache at 0. */
        final Map<String, Map<String, Marker>> wallAccum = new HashMap<>();
        final Map<String, Integer> wallRegionsRemaining = new HashMap<>();
        /** Carried-state writes buffered until the nation's cache entry is stored. */
        final Map<String, Integer> wallPendingColor = new HashMap<>();
        final Map<String, double[]> wallAnchorPending = new HashMap<>();
        final Deque<PendingTint> pendingTint = new ArrayDeque<>();
        /** Per-nation tint heights, filled cell by cell; grouped into polygons once the
         * nation's last pending cell completes. */
        final Map<String, Map<Long, Float>> tintHeights = new HashMap<>();
        final Map<String, Integer> tintRemaining = new HashMap<>();
        final Set<String> touchedTintKeys = new HashSet<>();
        /** Per-nation tint group tasks and their accumulators. */
        final Deque<PendingTintGroup> pendingTintGroups = new ArrayDeque<>();
        final Map<String, Map<String, Marker>> tintGroupAccum = new HashMap<>();
        final Map<String, Integer> tintGroupsRemaining = new HashMap<>();
        final Set<String> touchedFrontlineKeys = new HashSet<>();
        /** One task per (village, dimension) needing a rebuild, time-sliced against {@code villagesPerTick}. */
        final Deque<PendingVillage> pendingVillages = new ArrayDeque<>();
        /** Village cache keys seen in this pass; the retention sweep keeps only these. */
        final Set<String> touchedVillageCacheKeys = new HashSet<>();
        /** Village ids seen in this pass; the retention sweep keeps only these colour entries. */
        final Set<UUID> touchedVillageIds = new HashSet<>();
        boolean allVillagesDirty;
        Set<UUID> villageDirtySnapshot = Set.of();
        /** Snapshot of nations whose war state changed; their frontline cache is force-rebuilt. */
        Set<UUID> warDirtySnapshot = Set.of();
        /** Every live nation, captured once per pass. */
        List<NationView> allNations = List.of();
        /** Pass-local nationId → current name snapshot (built from {@link #allNations}). */
        final Map<UUID, String> nationNames = new HashMap<>();
        /** nationId → its active wars. */
        final Map<UUID, List<ActiveWarView>> warsByNation = new HashMap<>();
        /** nationId → nations it is currently at war with. */
        final Map<UUID, Set<UUID>> enemiesOf = new HashMap<>();
        /** Lazily-built relations row per nation, cached for the pass. */
        private final Map<UUID, Map<UUID, String>> relationCache = new HashMap<>();

        Map<UUID, String> relationsOf(UUID nationId) {
            return relationCache.computeIfAbsent(nationId, WnAccess::relationsOf);
        }

        RebuildPass(BlueMapAPI api, WnBlueMapConfig cfg, boolean allDirty, Set<UUID> dirtySnapshot) {
            this.api = api;
            this.cfg = cfg;
            this.allDirty = allDirty;
            this.dirtySnapshot = dirtySnapshot;
        }
    }

    private record PendingNation(ResourceKey<Level> dim, UUID nationId) {}

    private record PendingVillage(String cacheKey, DimensionWork dw, UUID villageId,
                                  VillageInfo info, Set<Long> cells) {}

    private record PendingTint(ResourceKey<Level> dim, UUID nationId, long cell, NationInfo info) {}

    private record PendingWallRegion(String cacheKey, DimensionWork dw, UUID nationId,
                                     NationInfo info, Set<Long> region, int regionIdx, String popup) {}

    private record PendingTintGroup(String cacheKey, UUID nationId, String dimId, NationInfo info,
                                    Set<Long> cells, float height, int groupIdx) {}

    /** Per-dimension working set: map handles, claim/identity inputs, a shared surface-height
     * cache, and the {@code built} bins the marker sets are filled from. */
    private static final class DimensionWork {
        final ServerLevel level;
        final List<BlueMapMap> maps;
        final String dimId;
        final String dimName;
        final Map<UUID, Set<Long>> nationCells;
        final Map<Long, UUID> owner;
        final Map<UUID, NationInfo> infos;
        /** True when every map on this dimension is flat-only (2D) — flat shapes replace the
         * border walls, and the tint sheet is skipped. */
        final boolean flatOnly;
        final Map<Long, Integer> heightCache = new HashMap<>();
        final Map<UUID, double[]> anchorPos = new HashMap<>();
        /** Village ids with claims on this dimension this pass. */
        final Set<UUID> villageIds = new HashSet<>();
        final Built built = Built.empty();

        DimensionWork(ServerLevel level, List<BlueMapMap> maps, String dimId, String dimName,
                      Map<UUID, Set<Long>> nationCells, Map<Long, UUID> owner, Map<UUID, NationInfo> infos,
                      boolean flatOnly) {
            this.level = level;
            this.maps = maps;
            this.dimId = dimId;
            this.dimName = dimName;
            this.nationCells = nationCells;
            this.owner = owner;
            this.infos = infos;
            this.flatOnly = flatOnly;
        }
    }

    /**
     * Border walls for one polygon: each ring edge is subdivided into sample spans, each span's
     * ground height is the median surface height along it, and runs of equal height become one
     * thin extruded panel of {@code borderWallHeight}. The popup rides only the first panel.
     */
    private static Map<String, Marker> territoryBorderPanels(WnBlueMapConfig cfg, NationInfo info, TerritoryPolygon poly,
                                                              ServerLevel level, String idPrefix,
                                                              Map<Long, Integer> heightCache, String popup) {
        Map<String, Marker> out = new LinkedHashMap<>();
        List<List<int[]>> rings = new ArrayList<>();
        rings.add(poly.outer());
        rings.addAll(poly.holes());
        int rgb = info.atWar() ? ColorUtil.mix(info.colorRgb(), cfg.warColorRgb(), cfg.warClaimsTintMix())
                : info.colorRgb();
        Color face = MarkerShapes.color(rgb, cfg.borderOpacity());
        int wallHeight = cfg.borderWallHeight();
        int spacing = cfg.borderSampleSpacing();
        double thickness = cfg.borderThickness();
        boolean firstPanel = true;
        int ringIdx = 0;
        for (List<int[]> ring : rings) {
            ringIdx++;
            int edgeCount = ring.size();
            for (int e = 0; e < edgeCount; e++) {
                int[] a = ring.get(e), b = ring.get((e + 1) % edgeCount);
                List<double[]> pts = MarkerShapes.subdivideEdgeBlocks(a[0] * 16.0, a[1] * 16.0,
                        b[0] * 16.0, b[1] * 16.0, spacing);
                int segCount = pts.size() - 1;
                int[] groundY = new int[segCount];
                for (int i = 0; i < segCount; i++) {
                    groundY[i] = medianOpaqueSurfaceY(level, pts.get(i), pts.get(i + 1), heightCache);
                }
                int panel = 0;
                for (int[] run : MarkerShapes.mergeRuns(groundY)) {
                    int start = run[0], len = run[1];
                    double[] p1 = pts.get(start), p2 = pts.get(start + len);
                    panel++;
                    Shape shape = MarkerShapes.thinQuad(p1, p2, thickness);
                    ExtrudeMarker.Builder b2 = ExtrudeMarker.builder()
                            .label("\uD83C\uDFF3 " + info.name())
                            .shape(shape, groundY[start], groundY[start] + wallHeight)
                            .fillColor(face).lineColor(face).lineWidth(0)
                            .depthTestEnabled(cfg.depthTest());
                    if (firstPanel && popup != null) {
                        b2.detail(popup);
                        firstPanel = false;
                    }
                    out.put(idPrefix + "_r" + ringIdx + "_e" + (e + 1) + "_w" + panel, b2.build());
                }
            }
        }
        return out;
    }

    /**
     * 2D-map counterpart to {@link #territoryBorderPanels}: one flat {@link ShapeMarker} per
     * polygon with its holes, an outline, and a fill that is transparent unless tinting is enabled.
     */
    private static Map<String, Marker> territoryFlatOnly(WnBlueMapConfig cfg, NationInfo info,
                                                          TerritoryPolygon poly, String idPrefix, String popup) {
        int rgb = info.atWar() ? ColorUtil.mix(info.colorRgb(), cfg.warColorRgb(), cfg.warClaimsTintMix())
                : info.colorRgb();
        Color fill = cfg.tintEnabled() ? MarkerShapes.color(rgb, cfg.fillOpacity())
                : MarkerShapes.color(rgb, 0f);
        Color line = MarkerShapes.color(rgb, cfg.lineOpacity());
        ShapeMarker.Builder b = ShapeMarker.builder()
                .label("\uD83C\uDFF3 " + info.name())
                .shape(MarkerShapes.toShape(poly.outer()), cfg.shapeMaxY())
                .holes(MarkerShapes.holeShapes(poly))
                .fillColor(fill).lineColor(line).lineWidth(cfg.lineWidth())
                .depthTestEnabled(false);
        if (popup != null) b.detail(popup);
        return Map.of(idPrefix + "_flat", b.build());
    }

    /**
     * Samples one claimed chunk's ground height for the tint sheet; once a nation's last cell is
     * sampled, its cells are split into connected groups and each group is queued as a tint task.
     */
    private void processTintCell(RebuildPass p, PendingTint pt) {
        DimensionWork dw = p.dimensions.get(pt.dim);
        String cacheKey = dw.dimId + "|" + pt.nationId;
        int cx = ChunkKey.x(pt.cell), cz = ChunkKey.z(pt.cell);
        float y = chunkGroundY(dw.level, cx, cz, dw.heightCache) + p.cfg.tintHeightOffset();
        p.tintHeights.get(cacheKey).put(pt.cell, y);
        if (p.tintRemaining.merge(cacheKey, -1, Integer::sum) == 0) {
            Map<Long, Float> heights = p.tintHeights.remove(cacheKey);
            p.tintRemaining.remove(cacheKey);
            List<Set<Long>> groups = RegionGrouper.connectedGroups(heights);
            if (groups.isEmpty()) {
                tintCache.put(cacheKey, Map.of());
            } else {
                p.tintGroupAccum.put(cacheKey, new LinkedHashMap<>());
                p.tintGroupsRemaining.put(cacheKey, groups.size());
                int groupIdx = 0;
                for (Set<Long> group : groups) {
                    groupIdx++;
                    // The group is drawn at the height of its first cell.
                    float h = heights.get(group.iterator().next());
                    p.pendingTintGroups.add(new PendingTintGroup(cacheKey, pt.nationId, dw.dimId, pt.info,
                            group, h, groupIdx));
                }
            }
        }
    }

    /**
     * One tint group: flat translucent shapes at the group's height; the nation's last group
     * writes the tint cache entry.
     */
    private void processTintGroup(RebuildPass p, PendingTintGroup g) {
        NationInfo info = g.info;
        int rgb = info.atWar() ? ColorUtil.mix(info.colorRgb(), p.cfg.warColorRgb(), p.cfg.warClaimsTintMix())
                : info.colorRgb();
        Color fill = MarkerShapes.color(rgb, p.cfg.tintOpacity());
        Map<String, Marker> accum = p.tintGroupAccum.get(g.cacheKey);
        int polyIdx = 0;
        for (TerritoryPolygon poly : ChunkPolygonBuilder.build(g.cells)) {
            polyIdx++;
            String id = "terr_" + g.nationId + "_" + g.dimId + "_tint_g" + g.groupIdx
                    + (polyIdx > 1 ? "_" + polyIdx : "");
            accum.put(id, ShapeMarker.builder()
                    .label("\uD83C\uDFF3 " + info.name())
                    .shape(MarkerShapes.toShape(poly.outer()), g.height)
                    .holes(MarkerShapes.holeShapes(poly))
                    .fillColor(fill).lineWidth(0)
                    .depthTestEnabled(true)
                    .build());
        }
        if (p.tintGroupsRemaining.merge(g.cacheKey, -1, Integer::sum) == 0) {
            tintCache.put(g.cacheKey, p.tintGroupAccum.remove(g.cacheKey));
            p.tintGroupsRemaining.remove(g.cacheKey);
        }
    }

    /**
     * Builds one village's flat {@link ShapeMarker}s per contiguous region (one popup per region,
     * regions sorted by anchor and numbered from 1), and stores the result in
     * {@link #villageTerritoryCache}.
     */
    private void buildVillageTerritory(RebuildPass p, PendingVillage pv) {
        Map<String, Marker> built = new LinkedHashMap<>();
        List<Set<Long>> regions = sortedRegions(pv.cells);
        int regionIdx = 0;
        for (Set<Long> region : regions) {
            regionIdx++;
            double[] centre = MarkerShapes.centroidBlock(region);
            String popup = PopupHtml.village(pv.info, pv.dw.dimName, regionIdx, region.size(), centre[0], centre[1]);
            long anchor = MarkerShapes.anchor(region);
            String idPrefix = "vill_" + pv.villageId + "_" + pv.dw.dimId
                    + "_" + ChunkKey.x(anchor) + "_" + ChunkKey.z(anchor);
            int idx = 0;
            for (TerritoryPolygon poly : ChunkPolygonBuilder.build(region)) {
                String id = idPrefix + (++idx > 1 ? "_" + idx : "");
                built.put(id, villageMarker(p.cfg, pv.info, poly, idx == 1 ? popup : null));
            }
        }
        villageTerritoryCache.put(pv.cacheKey, built);
        lastKnownVillageColor.put(pv.villageId, pv.info.colorRgb());
    }

    /**
     * One flat village polygon; fill and edge share the village colour at separate opacities.
     * Prefixed {@code ⌂} in the label so villages read as a distinct overlay vs a nation's {@code 🏳}.
     */
    private static ShapeMarker villageMarker(WnBlueMapConfig cfg, VillageInfo info,
                                              TerritoryPolygon poly, String popup) {
        Color fill = MarkerShapes.color(info.colorRgb(), cfg.villageFillOpacity());
        Color line = MarkerShapes.color(info.colorRgb(), cfg.villageLineOpacity());
        ShapeMarker.Builder b = ShapeMarker.builder()
                .label("⌂ " + info.name())
                .shape(MarkerShapes.toShape(poly.outer()), cfg.shapeMaxY())
                .holes(MarkerShapes.holeShapes(poly))
                .fillColor(fill).lineColor(line).lineWidth(cfg.villageLineWidth())
                .depthTestEnabled(false);
        if (popup != null) b.detail(popup);
        return b.build();
    }

    /** Ground height for a chunk: the median of a 3x3 grid of opaque surface scans across it,
     * which tolerates a stray tall block. */
    private static int chunkGroundY(ServerLevel level, int cx, int cz, Map<Long, Integer> heightCache) {
        int baseX = cx * 16, baseZ = cz * 16;
        int[] heights = new int[9];
        int i = 0;
        for (int dx = 0; dx <= 16; dx += 8) {
            for (int dz = 0; dz <= 16; dz += 8) {
                heights[i++] = opaqueSurfaceY(level, baseX + Math.min(dx, 15), baseZ + Math.min(dz, 15), heightCache);
            }
        }
        Arrays.sort(heights);
        return heights[heights.length / 2];
    }

    /**
     * Walks down from the {@code WORLD_SURFACE} heightmap at {@code (x, z)} to the first block
     * that fully blocks light or holds fluid, and returns the Y directly above it. The walk is
     * limited to {@code maxSurfaceScanDepth} blocks; if nothing is found the heightmap value is used.
     *
     * <p>Cached by {@code (x, z)} so each column is walked once per dimension and pass.
     */
    private static int opaqueSurfaceY(ServerLevel level, int x, int z, Map<Long, Integer> heightCache) {
        long key = ChunkKey.of(x, z);
        Integer cached = heightCache.get(key);
        if (cached != null) {
            return cached;
        }
        int startY = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        int minY = Math.max(level.getMinBuildHeight(), startY - WnBlueMapConfig.get().maxSurfaceScanDepth());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, startY, z);
        int result = startY;
        while (pos.getY() > minY) {
            pos.setY(pos.getY() - 1);
            BlockState state = level.getBlockState(pos);
            if (state.getLightBlock(level, pos) >= 15 || !state.getFluidState().isEmpty()) {
                // Opaque block or fluid: the surface is the cell above it.
                result = pos.getY() + 1;
                break;
            }
        }
        heightCache.put(key, result);
        return result;
    }

    /**
     * Median surface height along the span from {@code a} to {@code b}, sampled roughly once per
     * block ({@code max(1, round(|dx| + |dz|))} sub-steps) — tolerates a single tall outlier.
     */
    private static int medianOpaqueSurfaceY(ServerLevel level, double[] a, double[] b, Map<Long, Integer> heightCache) {
        double dx = b[0] - a[0], dz = b[1] - a[1];
        int subSamples = Math.max(1, (int) Math.round(Math.abs(dx) + Math.abs(dz)));
        int[] heights = new int[subSamples + 1];
        for (int s = 0; s <= subSamples; s++) {
            double t = (double) s / subSamples;
            heights[s] = opaqueSurfaceY(level, (int) Math.floor(a[0] + dx * t), (int) Math.floor(a[1] + dz * t), heightCache);
        }
        Arrays.sort(heights);
        return heights[heights.length / 2];
    }

    /**
     * Frontline marker for one war region: footprint extruded from {@code shapeMinY} to just above
     * {@code shapeMaxY} in the war colour, with the war summary in the popup.
     */
    private static ExtrudeMarker warMarker(WnBlueMapConfig cfg, NationInfo info, TerritoryPolygon poly,
                                           List<ActiveWarView> wars, String dimName) {
        Shape shape = MarkerShapes.toShape(poly.outer());
        Shape[] holes = MarkerShapes.holeShapes(poly);
        int war = cfg.warColorRgb();
        return ExtrudeMarker.builder()
                .label(info.name() + " (frontline)")
                .detail(PopupHtml.war(info, wars, dimName, WnAccess::siegeStatusOf))
                .shape(shape, cfg.shapeMinY(), cfg.shapeMaxY() + 1f).holes(holes)
                .fillColor(MarkerShapes.color(war, cfg.warFillOpacity()))
                .lineColor(MarkerShapes.color(war, cfg.warLineOpacity()))
                .lineWidth(cfg.warLineWidth())
                .depthTestEnabled(cfg.depthTest())
                .build();
    }

    /**
     * Adds the siege markers for {@code w} to the defender's frontline set: the keep chunk and each
     * wall ring's chunks in this dimension (ring colour switches once the ring has fallen). The
     * popup rides only the first polygon of each.
     */
    private static void addSiegeMarkers(WnBlueMapConfig cfg, Map<String, Marker> built, DimensionWork dw,
                                        String dimRaw, ActiveWarView w, NationInfo defenderInfo) {
        Optional<SiegeStatusView> statusOpt = WnAccess.siegeStatusOf(w.warId());
        if (statusOpt.isEmpty()) return;
        SiegeStatusView status = statusOpt.get();

        // Keep chunk.
        if (status.keep() != null && dimRaw.equals(status.keep().dimension())) {
            Set<Long> keepCell = Set.<Long>of(ChunkKey.of(status.keep().chunkX(), status.keep().chunkZ()));
            String popup = PopupHtml.siegeKeep(defenderInfo, w, status);
            int idx = 0;
            for (TerritoryPolygon poly : ChunkPolygonBuilder.build(keepCell)) {
                idx++;
                String id = "siege_keep_" + w.warId() + "_" + dw.dimId + (idx > 1 ? "_" + idx : "");
                built.put(id, siegeShapeMarker(cfg, "\uD83C\uDFEF " + defenderInfo.name() + " (keep)",
                        poly, idx == 1 ? popup : null, cfg.siegeKeepColorRgb(), cfg.siegeRingFillOpacity()));
            }
        }

        // Wall-ring chunks in this dimension, one marker per polygon.
        for (SiegeRingView ring : status.rings()) {
            Set<Long> cells = new HashSet<>();
            for (ClaimView c : ring.chunks()) {
                if (dimRaw.equals(c.dimension())) cells.add(ChunkKey.of(c.chunkX(), c.chunkZ()));
            }
            if (cells.isEmpty()) continue;
            String popup = PopupHtml.siegeRing(defenderInfo, w, ring);
            int color = ring.fallen() ? cfg.siegeRingFallenColorRgb() : cfg.siegeRingColorRgb();
            float fill = ring.fallen() ? cfg.siegeRingFallenFillOpacity() : cfg.siegeRingFillOpacity();
            int idx = 0;
            for (TerritoryPolygon poly : ChunkPolygonBuilder.build(cells)) {
                idx++;
                String id = "siege_ring" + ring.index() + "_" + w.warId() + "_" + dw.dimId
                        + (idx > 1 ? "_" + idx : "");
                built.put(id, siegeShapeMarker(cfg, "\uD83C\uDFF0 " + defenderInfo.name() + " (wall "
                        + ring.index() + ")", poly, idx == 1 ? popup : null, color, fill));
            }
        }
    }

    /**
     * One flat siege {@link ShapeMarker} (keep or ring polygon) just above {@code shapeMaxY}; the
     * popup is set only when non-null.
     */
    private static ShapeMarker siegeShapeMarker(WnBlueMapConfig cfg, String label, TerritoryPolygon poly,
                                                String detail, int colorRgb, float fillOpacity) {
        ShapeMarker.Builder b = ShapeMarker.builder().label(label)
                .shape(MarkerShapes.toShape(poly.outer()), cfg.shapeMaxY() + 1f)
                .holes(MarkerShapes.holeShapes(poly))
                .fillColor(MarkerShapes.color(colorRgb, fillOpacity))
                .lineColor(MarkerShapes.color(colorRgb, cfg.siegeRingLineOpacity()))
                .lineWidth(cfg.siegeRingLineWidth())
                .depthTestEnabled(cfg.depthTest());
        if (detail != null) b.detail(detail);
        return b.build();
    }

    /**
     * Adds one square objective marker for each of {@code w}'s objectives whose site chunk is in
     * this dimension, sized by {@code objectiveMarkerRadiusBlocks}, with its popup from
     * {@link PopupHtml#objective}. Objectives without a site chunk are skipped.
     */
    private static void addObjectiveMarkers(WnBlueMapConfig cfg, Map<String, Marker> built, DimensionWork dw,
                                            String dimRaw, ActiveWarView w, NationInfo defenderInfo) {
        List<ObjectiveProgressView> objectives = WnAccess.objectiveProgressOf(w.warId());
        for (ObjectiveProgressView obj : objectives) {
            ClaimView site = obj.siteChunk();
            if (site == null || !dimRaw.equals(site.dimension())) continue;
            String id = "objective_" + obj.index() + "_" + w.warId() + "_" + dw.dimId;
            String popup = PopupHtml.objective(defenderInfo, w, obj);
            Shape shape = MarkerShapes.centeredSquare(site.chunkX(), site.chunkZ(),
                    cfg.objectiveMarkerRadiusBlocks());
            int color = cfg.objectiveColorRgb();
            built.put(id, ShapeMarker.builder()
                    .label("\uD83C\uDFAF " + objectiveLabel(obj))
                    .detail(popup)
                    .shape(shape, cfg.shapeMaxY() + 1f)
                    .fillColor(MarkerShapes.color(color, cfg.objectiveFillOpacity()))
                    .lineColor(MarkerShapes.color(color, cfg.objectiveLineOpacity()))
                    .lineWidth(cfg.objectiveLineWidth())
                    .depthTestEnabled(cfg.depthTest())
                    .build());
        }
    }

    /** Human label for an objective marker: the type with underscores as spaces, sentence-cased.
     * Falls back to "Objective" on a null/empty type. */
    private static String objectiveLabel(ObjectiveProgressView obj) {
        String raw = obj.type() == null ? "Objective" : obj.type();
        String spaced = raw.replace('_', ' ').toLowerCase(Locale.ROOT);
        return spaced.isEmpty() ? "Objective"
                : Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }

    /** Alliance line ("a ↔ b") between two territory anchors. */
    private static LineMarker allianceMarker(WnBlueMapConfig cfg, NationInfo a, NationInfo b, double[] pa, double[] pb) {
        return relationMarker(cfg, pa, pb, a.name() + " " + "↔" + " " + b.name(), PopupHtml.alliance(a, b),
                cfg.allianceColorRgb(), cfg.allianceLineWidth());
    }

    /** Rivalry line ("a ⚔ b") between two territory anchors. */
    private static LineMarker rivalryMarker(WnBlueMapConfig cfg, NationInfo a, NationInfo b, double[] pa, double[] pb) {
        return relationMarker(cfg, pa, pb, a.name() + " " + "⚔" + " " + b.name(), PopupHtml.rivalry(a, b),
                cfg.rivalryColorRgb(), cfg.rivalryLineWidth());
    }

    /** Shared alliance/rivalry line builder — same geometry + depth policy, parameterised on style. */
    private static LineMarker relationMarker(WnBlueMapConfig cfg, double[] pa, double[] pb,
                                              String label, String detail, int rgb, int width) {
        double y = cfg.shapeMaxY();
        Line line = new Line(new Vector3d(pa[0], y, pa[1]), new Vector3d(pb[0], y, pb[1]));
        return LineMarker.builder()
                .label(label)
                .detail(detail)
                .line(line)
                .lineColor(MarkerShapes.color(rgb, cfg.diplomacyLineOpacity()))
                .lineWidth(width)
                .depthTestEnabled(false)
                .build();
    }

    // ---------------- map application ----------------

    /** Writes the built markers to one BlueMap map, one marker set per overlay. */
    private void applyToMap(BlueMapMap map, WnBlueMapConfig cfg, Built b) {
        putOrRemove(map, TERRITORY_SET, cfg.claimsEnabled(), cfg.claimsLabel(), false, b.territory);
        putOrRemove(map, WAR_SET, cfg.warOverlayEnabled(), cfg.warLabel(), false, b.war);
        putOrRemove(map, DIPLOMACY_SET, cfg.diplomacyLinesEnabled(), cfg.diplomacyLabel(), cfg.diplomacyLinesDefaultHidden(), b.diplomacy);
        putOrRemove(map, VILLAGE_SET, cfg.villagesEnabled(), cfg.villagesLabel(), false, b.villages);
    }

    private void putOrRemove(BlueMapMap map, String id, boolean enabled, String label,
                             boolean defaultHidden, Map<String, Marker> markers) {
        if (!enabled || markers.isEmpty()) {
            map.getMarkerSets().remove(id);
            return;
        }
        MarkerSet set = MarkerSet.builder()
                .label(label)
                .toggleable(true)
                .defaultHidden(defaultHidden)
                .build();
        set.getMarkers().putAll(markers);
        map.getMarkerSets().put(id, set);
    }

    /** Removes this mod's marker sets from one map, without touching other sets. */
    private void clearOurSets(BlueMapMap map) {
        for (String id : ALL_SETS) {
            map.getMarkerSets().remove(id);
        }
    }

    // ---------------- math & formatting helpers ----------------

    /**
     * Connected chunk regions of a cell set, ordered by each region's {@link MarkerShapes#anchor}
     * so region numbering is deterministic.
     */
    private static List<Set<Long>> sortedRegions(Set<Long> cells) {
        List<Set<Long>> regions = RegionGrouper.connectedRegions(cells);
        regions.sort(Comparator.comparingLong(MarkerShapes::anchor));
        return regions;
    }

    /**
     * The nation's own chunks that touch at least one enemy-held chunk (4-neighbourhood) —
     * the war frontline.
     */
    private static Set<Long> frontlineCells(UUID nid, Set<Long> cells, Map<Long, UUID> owner, Set<UUID> enemyIds) {
        Set<Long> front = new HashSet<>();
        if (enemyIds.isEmpty()) return front; // no enemies → no frontline (avoid scanning every cell)
        for (long c : cells) {
            int x = ChunkKey.x(c), z = ChunkKey.z(c);
            if (enemyAt(owner, enemyIds, x + 1, z) || enemyAt(owner, enemyIds, x - 1, z)
                    || enemyAt(owner, enemyIds, x, z + 1) || enemyAt(owner, enemyIds, x, z - 1)) {
                front.add(c);
            }
        }
        return front;
    }

    private static boolean enemyAt(Map<Long, UUID> owner, Set<UUID> enemyIds, int x, int z) {
        UUID nb = owner.get(ChunkKey.of(x, z));
        return nb != null && enemyIds.contains(nb);
    }

    /** Order-insensitive id for a nation pair, so a diplomacy line exists at most once per pair. */
    private static String pairId(UUID a, UUID b) {
        return a.compareTo(b) <= 0 ? a + "_" + b : b + "_" + a;
    }

    private static String sanitize(String s) {
        return s.replace(':', '_').replace('/', '_');
    }

    private static String prettyDim(ResourceKey<Level> dim) {
        String id = dim.location().toString();
        return switch (id) {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "The Nether";
            case "minecraft:the_end" -> "The End";
            default -> {
                String p = dim.location().getPath().replace('_', ' ');
                yield p.isEmpty() ? id : Character.toUpperCase(p.charAt(0)) + p.substring(1);
            }
        };
    }

    /** The four marker-set bins a dimension's markers are distributed into before being applied. */
    private record Built(Map<String, Marker> territory, Map<String, Marker> war, Map<String, Marker> diplomacy,
                         Map<String, Marker> villages) {
        static Built empty() {
            return new Built(new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>(),
                    new LinkedHashMap<>());
        }

        int total() {
            return territory.size() + war.size() + diplomacy.size() + villages.size();
        }
    }
}
