package dev.zendenex.wnbluemap.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migration helpers for config files: moving an old flat config file to its new nested location,
 * and renaming keys inside a config file.
 *
 * <p>Failures are caught, logged, and swallowed (never rethrown).
 */
public final class WnConfigMigration {

    private WnConfigMigration() {}

    private static final Logger LOGGER = LoggerFactory.getLogger("WarringNations/ConfigMigration");

    /** Moves {@code <configDir>/oldFileName} to {@code <configDir>/newRelativePath}, creating
     *  missing parent directories, iff the old file exists AND the new file does not. No-op otherwise. */
    public static void migrate(String oldFileName, String newRelativePath) {
        Path configDir = FMLPaths.CONFIGDIR.get();
        Path oldPath = configDir.resolve(oldFileName);
        Path newPath = configDir.resolve(newRelativePath);

        if (!Files.exists(oldPath) || Files.exists(newPath)) {
            return;
        }

        try {
            Files.createDirectories(newPath.getParent());
            Files.move(oldPath, newPath, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.info("Migrated config {} -> {}", oldPath, newPath);
        } catch (IOException e) {
            LOGGER.warn("Failed to migrate config {} -> {}, leaving the old file in place; the mod will regenerate defaults at the new location instead. Move it there manually to keep your existing settings.", oldPath, newPath, e);
        }
    }

    /**
     * Renames keys inside an existing TOML config file per {@code oldToNewKeys}, additively:
     * a rename only happens when the old key exists AND the new key does not. No-op if the file
     * does not exist.
     *
     * <p>Uses a {@link CommentedFileConfig} (loaded, mutated via nested-path {@code set}/{@code remove},
     * then saved if anything changed), so the rename is on disk when this returns.
     */
    public static void renameKeys(String relativePath, Map<List<String>, List<String>> oldToNewKeys) {
        Path configDir = FMLPaths.CONFIGDIR.get();
        Path path = configDir.resolve(relativePath);
        if (!Files.exists(path)) {
            return;
        }
        // try-with-resources ensures the config is closed even if load() throws partway.
        try (CommentedFileConfig config = CommentedFileConfig.builder(path).sync().build()) {
            config.load();
            boolean changed = false;
            for (Map.Entry<List<String>, List<String>> rename : oldToNewKeys.entrySet()) {
                List<String> oldKey = rename.getKey();
                List<String> newKey = rename.getValue();
                if (config.contains(oldKey) && !config.contains(newKey)) {
                    Object value = config.get(oldKey);
                    config.set(newKey, value);
                    config.remove(oldKey);
                    changed = true;
                    LOGGER.info("Migrated config key {} -> {} in {}", String.join(".", oldKey), String.join(".", newKey), path);
                }
            }
            if (changed) {
                config.save();
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to migrate renamed config keys in {}, leaving old key names in place; the mod will fall back to defaults for the renamed settings instead. Rename them manually in the file to keep your existing values.", path, e);
        }
    }
}
