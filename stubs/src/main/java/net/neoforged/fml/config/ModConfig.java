package net.neoforged.fml.config;

/** Stand-in for FML's {@code ModConfig}: its config types. */
public final class ModConfig {

    private ModConfig() {
    }

    public enum Type {
        SERVER
    }
}
