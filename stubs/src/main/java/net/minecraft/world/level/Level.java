package net.minecraft.world.level;

/** Stand-in for Minecraft's {@code Level}: the type that dimension keys and levels share. */
public abstract class Level {
}
