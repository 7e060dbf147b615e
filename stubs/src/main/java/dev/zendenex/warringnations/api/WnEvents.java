package dev.zendenex.warringnations.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for Warring Nations' {@code WnEvents}: subscribers by event class, and the events
 * Warring Nations posts when its world changes.
 */
public final class WnEvents {

    private static final Map<Class<?>, List<Consumer<Object>>> SUBSCRIBERS = new ConcurrentHashMap<>();

    private WnEvents() {
    }

    @SuppressWarnings("unchecked")
    public static <E> void subscribe(Class<E> type, Consumer<? super E> listener) {
        SUBSCRIBERS.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) listener);
    }

    /** Calls the subscribers of the event's class, in the order they subscribed. */
    public static void post(Object event) {
        SUBSCRIBERS.getOrDefault(event.getClass(), List.of()).forEach(l -> l.accept(event));
    }

    /** A chunk was claimed or unclaimed; {@code owner} is null when the owner isn't known. */
    public record ClaimChanged(UUID owner) {}
    public record NationCreated(UUID nationId) {}
    public record NationDisbanded(UUID nationId) {}
    public record NationRenamed(UUID nationId) {}
    public record MemberJoined(UUID nationId) {}
    public record MemberLeft(UUID nationId) {}
    public record RelationChanged(UUID nationA, UUID nationB) {}
    public record WarStarted(UUID attacker, UUID defender) {}
    /** {@code winner} is null for a war that ended without one. */
    public record WarEnded(UUID attacker, UUID defender, UUID winner) {}
    public record WarScoreChanged(UUID attacker, UUID defender) {}
    public record SiegeRingFallen(UUID attacker, UUID defender, int ringIndex) {}
    public record SiegeRingRelieved(UUID attacker, UUID defender, int ringIndex) {}
    public record SiegeKeepHoldPhaseEntered(UUID attacker, UUID defender) {}
    public record PeaceProposed(UUID warId) {}
    public record PeaceDeclined(UUID warId) {}
    public record PeaceAccepted(UUID warId) {}
    public record VillageFounded(UUID villageId) {}
    public record VillageDisbanded(UUID villageId) {}
    public record VillageRenamed(UUID villageId) {}
    public record VillageClaimChanged(UUID villageId) {}
    public record VillageAffiliationChanged(UUID villageId) {}
    public record VillageSiegeStarted(UUID villageId, UUID attacker) {}
    public record VillageSiegeLifted(UUID villageId, UUID attacker) {}
    public record PresetApplied(UUID nationId, String presetDisplayName, String collection, String era,
                                List<String> changedFields, long treasuryCredited, List<String> rolesCreated) {}
}
