package dev.zendenex.warringnations.api;

import java.util.UUID;

/** Stand-in for Warring Nations' {@code ObjectiveProgressView}: one war objective and how it stands. */
public record ObjectiveProgressView(int index, String type, int tier, ClaimView siteChunk, UUID holder,
                                    int health, int waypoint, boolean resolved) {
}
