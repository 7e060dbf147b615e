package net.minecraft.core;

/** Stand-in for Minecraft's {@code Registry}: only a type for registry keys here. */
public interface Registry<T> {
}
