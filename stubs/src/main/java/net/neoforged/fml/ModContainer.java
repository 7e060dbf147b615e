package net.neoforged.fml;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Stand-in for FML's {@code ModContainer}: registers a mod's config, loading it from the config folder. */
public class ModContainer {

    /** Loads {@code <config>/<fileName>} into {@code spec}, writing it with every default when missing. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        spec.load(FMLPaths.CONFIGDIR.get().resolve(fileName));
    }
}
