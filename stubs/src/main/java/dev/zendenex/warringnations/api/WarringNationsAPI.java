/*
 * Holds nations, villages, wars and their sieges, objectives, relations and blocs in memory. The
 * host fills it through the add methods, and the read methods give empty results for unknown ids.
 * Nations, villages and wars keep the order they were added in. setRelation stores a relation
 * under both nations, and a later call overwrites the earlier type.
 */
package dev.zendenex.warringnations.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Warring Nations' {@code WarringNationsAPI}: nations, villages, wars, sieges,
 * objectives, relations and blocs held in memory, filled by the host.
 */
public class WarringNationsAPI {

    private final Map<UUID, NationView> nations = new LinkedHashMap<>();
    private final Map<UUID, VillageView> villages = new LinkedHashMap<>();
    private final Map<UUID, List<ClaimView>> villageClaims = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> villageSiegeAttackers = new ConcurrentHashMap<>();
    private final List<ActiveWarView> wars = new ArrayList<>();
    private final Map<UUID, SiegeStatusView> sieges = new ConcurrentHashMap<>();
    private final Map<UUID, List<ObjectiveProgressView>> objectives = new ConcurrentHashMap<>();
    private final Map<UUID, Map<UUID, String>> relations = new ConcurrentHashMap<>();
    private final Map<UUID, String> blocs = new ConcurrentHashMap<>();

    public synchronized Optional<NationView> nationById(UUID id) {
        return Optional.ofNullable(nations.get(id));
    }

    public synchronized List<NationView> allNations() {
        return List.copyOf(nations.values());
    }

    public synchronized List<VillageView> allVillages() {
        return List.copyOf(villages.values());
    }

    public synchronized Optional<VillageView> villageById(UUID id) {
        return Optional.ofNullable(villages.get(id));
    }

    public List<ClaimView> claimsOfVillage(UUID villageId) {
        return villageClaims.getOrDefault(villageId, List.of());
    }

    public synchronized List<ActiveWarView> activeWars() {
        return List.copyOf(wars);
    }

    public Optional<SiegeStatusView> siegeStatusOf(UUID warId) {
        return Optional.ofNullable(sieges.get(warId));
    }

    public List<ObjectiveProgressView> objectiveProgressOf(UUID warId) {
        return objectives.getOrDefault(warId, List.of());
    }

    public Optional<UUID> villageSiegeAttacker(UUID villageId) {
        return Optional.ofNullable(villageSiegeAttackers.get(villageId));
    }

    /** Counterparty nation id to {@code ALLY} or {@code ENEMY}. */
    public Map<UUID, String> relationsOf(UUID nationId) {
        return Map.copyOf(relations.getOrDefault(nationId, Map.of()));
    }

    public Optional<String> allianceBlocNameOf(UUID nationId) {
        return Optional.ofNullable(blocs.get(nationId));
    }

    // ---- Host side: filling the world ----

    public synchronized void addNation(NationView nation, String blocName) {
        nations.put(nation.id(), nation);
        if (blocName != null) {
            blocs.put(nation.id(), blocName);
        }
    }

    public synchronized void addVillage(VillageView village, List<ClaimView> claims, UUID siegeAttacker) {
        villages.put(village.id(), village);
        villageClaims.put(village.id(), List.copyOf(claims));
        if (siegeAttacker != null) {
            villageSiegeAttackers.put(village.id(), siegeAttacker);
        }
    }

    /** {@code siege} may be null: a war without a siege. */
    public synchronized void addWar(ActiveWarView war, SiegeStatusView siege, List<ObjectiveProgressView> warObjectives) {
        wars.add(war);
        if (siege != null) {
            sieges.put(war.warId(), siege);
        }
        objectives.put(war.warId(), List.copyOf(warObjectives));
    }

    /** A relation holds both ways. */
    public void setRelation(UUID a, UUID b, String type) {
        relations.computeIfAbsent(a, k -> new ConcurrentHashMap<>()).put(b, type);
        relations.computeIfAbsent(b, k -> new ConcurrentHashMap<>()).put(a, type);
    }
}
