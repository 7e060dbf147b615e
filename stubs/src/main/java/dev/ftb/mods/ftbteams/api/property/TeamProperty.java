package dev.ftb.mods.ftbteams.api.property;

/** Stand-in for FTB Teams' {@code TeamProperty}: a named team setting with a default. */
public record TeamProperty<T>(String id, T defaultValue) {
}
