/*
 * Holds one colour masked to its low 24 bits (0xRRGGBB), so any alpha is dropped.
 */
package dev.ftb.mods.ftblibrary.icon;

/** Stand-in for FTB Library's {@code Color4I}: an RGB colour. */
public final class Color4I {

    private final int rgb;

    private Color4I(int rgb) {
        this.rgb = rgb;
    }

    public static Color4I rgb(int rgb) {
        return new Color4I(rgb & 0xFFFFFF);
    }

    public int redi() {
        return rgb >> 16 & 0xFF;
    }

    public int greeni() {
        return rgb >> 8 & 0xFF;
    }

    public int bluei() {
        return rgb & 0xFF;
    }
}
