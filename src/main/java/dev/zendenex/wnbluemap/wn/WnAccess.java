/*
 * Static facade through which the map code reads WarringNations state. Each method fetches the API
 * holder again via WnApi.get(), so nothing is cached here. Lookups by id return Optional and
 * collection queries return List or Map. Only allianceBlocNameOf unwraps to a nullable String, the
 * form NationInfo.resolve takes for its bloc name.
 */
package dev.zendenex.wnbluemap.wn;

import dev.zendenex.warringnations.api.ActiveWarView;
import dev.zendenex.warringnations.api.ClaimView;
import dev.zendenex.warringnations.api.NationView;
import dev.zendenex.warringnations.api.ObjectiveProgressView;
import dev.zendenex.warringnations.api.SiegeStatusView;
import dev.zendenex.warringnations.api.VillageView;
import dev.zendenex.warringnations.api.WarringNationsAPI;
import dev.zendenex.warringnations.api.WnApi;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Thin access layer over the WarringNations API. Every call here
 * returns a default (empty list / empty map / empty optional / null)
 * when {@link WnApi#get()} has no API instance.
 */
public final class WnAccess {

        /**
         * The private constructor blocks instantiation of this static-only holder.
         */
        private WnAccess() {
        }

        public static boolean available() {
                return WnApi.get().isPresent();
        }

        public static Optional<NationView> nation(UUID nationId) {
                return WnApi.get().flatMap(api -> api.nationById(nationId));
        }

        public static java.util.List<NationView> allNations() {
                return WnApi.get().map(WarringNationsAPI::allNations).orElse(List.of());
        }

        /**
         * True if {@code teamId} is an established WN nation.
         */
        public static boolean isNation(UUID teamId) {
                // Also false when the API is absent, so this cannot tell a missing nation from a
                // missing API; available makes that distinction.
                return nation(teamId).isPresent();
        }

        public static java.util.List<VillageView> allVillages() {
                return WnApi.get().map(WarringNationsAPI::allVillages).orElse(List.of());
        }

        public static Optional<VillageView> village(UUID villageId) {
                return WnApi.get().flatMap(api -> api.villageById(villageId));
        }

        public static java.util.List<ClaimView> claimsOfVillage(UUID villageId) {
                return WnApi.get().map(api -> api.claimsOfVillage(villageId)).orElse(List.of());
        }

        public static java.util.List<ActiveWarView> activeWars() {
                return WnApi.get().map(WarringNationsAPI::activeWars).orElse(List.of());
        }

        public static Optional<SiegeStatusView> siegeStatusOf(UUID warId) {
                return WnApi.get().flatMap(api -> api.siegeStatusOf(warId));
        }

        public static java.util.List<ObjectiveProgressView> objectiveProgressOf(UUID warId) {
                return WnApi.get().map(api -> api.objectiveProgressOf(warId)).orElse(List.of());
        }

        public static Optional<UUID> villageSiegeAttacker(UUID villageId) {
                return WnApi.get().flatMap(api -> api.villageSiegeAttacker(villageId));
        }

        public static Map<UUID, String> relationsOf(UUID nationId) {
                // The returned map has the shape NationInfo.resolve expects for relations, whose
                // values it buckets by the strings ALLY and ENEMY. When the API is absent, the
                // empty map makes that resolve skip relation splitting.
                return WnApi.get().map(api -> api.relationsOf(nationId)).orElse(Map.of());
        }

        public static String allianceBlocNameOf(UUID nationId) {
                // Returns null rather than an empty Optional when there is no bloc or no API,
                // which matches the null check in NationInfo.hasBloc.
                return WnApi.get().flatMap(api -> api.allianceBlocNameOf(nationId)).orElse(null);
        }
}
