package de.bluecolored.bluemap.api.math;

/** Stand-in for BlueMap's {@code Color}: red, green, blue (0-255) and alpha (0-1). */
public record Color(int red, int green, int blue, float alpha) {
}
