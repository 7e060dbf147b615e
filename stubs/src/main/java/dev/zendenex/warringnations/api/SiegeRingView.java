package dev.zendenex.warringnations.api;

import java.util.List;

/** Stand-in for Warring Nations' {@code SiegeRingView}: one wall ring of a siege and its chunks. */
public record SiegeRingView(int index, boolean fallen, List<ClaimView> chunks) {
}
