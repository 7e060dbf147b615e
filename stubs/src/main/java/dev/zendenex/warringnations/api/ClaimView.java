package dev.zendenex.warringnations.api;

/** Stand-in for Warring Nations' {@code ClaimView}: one chunk in a dimension (its id as text). */
public record ClaimView(String dimension, int chunkX, int chunkZ) {
}
