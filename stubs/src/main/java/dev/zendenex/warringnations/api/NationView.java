package dev.zendenex.warringnations.api;

import java.util.Set;
import java.util.UUID;

/** Stand-in for Warring Nations' {@code NationView}: a nation as its API shows it. */
public record NationView(UUID id, String name, int color, int level, UUID leader, Set<UUID> memberIds,
                         int claimCount, String capitalName, String tierName, int tierWeight) {
}
