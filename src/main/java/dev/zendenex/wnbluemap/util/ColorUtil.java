package dev.zendenex.wnbluemap.util;

import java.util.UUID;

/** Colour helpers for 0xRRGGBB ints. */
public final class ColorUtil {

    private ColorUtil() {
    }

    /** True when no colour is set (0, the unset team/nation colour). */
    public static boolean isUnsetColor(int rgb) {
        return (rgb & 0xFFFFFF) == 0;
    }

    /** Hue, saturation and brightness (each 0-1) to 0xRRGGBB. */
    public static int hsbToRgb(float hue, float saturation, float brightness) {
        return java.awt.Color.HSBtoRGB(hue, saturation, brightness) & 0xFFFFFF;
    }

    /** Channel-by-channel blend: {@code t = 0} gives {@code a}, {@code t = 1} gives {@code b}. */
    public static int mix(int a, int b, float t) {
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int ca = a >> shift & 0xFF;
            int cb = b >> shift & 0xFF;
            out |= Math.round(ca + (cb - ca) * t) << shift;
        }
        return out;
    }

    /**
     * A village's colour: a lighter variant of its nation's colour, or, for a standalone village
     * ({@code ownerColorRgb == null}), a soft colour derived from its id, so a village never reads
     * as nation territory.
     */
    public static int villageColor(UUID villageId, Integer ownerColorRgb) {
        if (ownerColorRgb != null) {
            return mix(ownerColorRgb, 0xFFFFFF, 0.45f);
        }
        float hue = ((villageId.hashCode() & 0x7fffffff) % 360) / 360.0f;
        return hsbToRgb(hue, 0.35f, 0.85f);
    }
}
