package dev.zendenex.warringnations.api;

import java.util.List;

/** Stand-in for Warring Nations' {@code SiegeStatusView}: a siege's keep chunk and wall rings; fallen rings stay listed. */
public record SiegeStatusView(ClaimView keep, List<SiegeRingView> rings, long keepHeldTicks) {
}
