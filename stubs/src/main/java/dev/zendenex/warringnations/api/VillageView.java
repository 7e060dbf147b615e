package dev.zendenex.warringnations.api;

import java.util.UUID;

/** Stand-in for Warring Nations' {@code VillageView}: a village, standalone when it has no owning nation. */
public record VillageView(UUID id, String name, UUID owningNation, UUID leader, int memberCount, int claimCount) {

    public boolean isStandalone() {
        return owningNation == null;
    }
}
