/*
 * Starts bStats reporting at most once per JVM, and only while the mod's metrics option is on. It
 * reads bStats' shared config file for the server id and the send and log switches. It then builds
 * a MetricsBase that reports the current player count and adds four pie charts, each reporting
 * whether one overlay option is true. A failure while starting is logged as a warning and leaves
 * metrics null, so a later init tries again.
 */
package dev.zendenex.wnbluemap.metrics;

import dev.zendenex.wnbluemap.config.WnBlueMapConfig;

import java.io.File;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.bstats.MetricsBase;
import org.bstats.charts.SimplePie;
import org.bstats.config.MetricsConfig;
import org.slf4j.Logger;

/**
 * Anonymous bStats usage metrics: the player count and which overlays are enabled. Off when
 * {@code metrics.enabled} is false, or when bStats' own global switch in
 * {@code config/bStats/config.yml} is.
 */
public final class WnBlueMapMetrics {

    /** This mod's service id on bStats. */
    private static final int BSTATS_SERVICE_ID = 24567;

    /** Started at most once per JVM, however often the server starts. */
    private static MetricsBase metrics;

    private WnBlueMapMetrics() {
    }

    /**
     * Synchronized so that two concurrent calls cannot both create a MetricsBase. The option check
     * comes before the once-only check, so a disabled option is logged on every call.
     */
    public static synchronized void init(Logger log) {
        WnBlueMapConfig cfg = WnBlueMapConfig.get();
        if (!cfg.metricsEnabled()) {
            log.info("bStats metrics disabled (metrics.enabled = false)");
            return;
        }
        if (metrics != null) {
            return;
        }
        try {
            File file = FMLPaths.CONFIGDIR.get().resolve("bStats").resolve("config.yml").toFile();
            MetricsConfig config = new MetricsConfig(file, true);
            // The global switch from bStats' file decides whether anything is sent. Errors go to
            // the log as warnings and info lines to the log as info.
            metrics = new MetricsBase("bukkit", config.getServerUUID(), BSTATS_SERVICE_ID, config.isEnabled(),
                    platform -> platform.appendField("playerAmount", playerCount()),
                    service -> { },
                    null,
                    () -> true,
                    (message, error) -> log.warn(message, error),
                    log::info,
                    config.isLogErrorsEnabled(), config.isLogSentDataEnabled(), config.isLogResponseStatusTextEnabled(),
                    false);
            // Each chart reads the config object captured by this call and reports its option as
            // "true" or "false".
            metrics.addCustomChart(new SimplePie("claims", () -> String.valueOf(cfg.claimsEnabled())));
            metrics.addCustomChart(new SimplePie("warOverlay", () -> String.valueOf(cfg.warOverlayEnabled())));
            metrics.addCustomChart(new SimplePie("villages", () -> String.valueOf(cfg.villagesEnabled())));
            metrics.addCustomChart(new SimplePie("diplomacyLines", () -> String.valueOf(cfg.diplomacyLinesEnabled())));
            log.info(config.isEnabled() ? "bStats metrics enabled"
                    : "bStats metrics disabled by bStats' global switch (config/bStats/config.yml)");
        } catch (Exception e) {
            log.warn("bStats metrics could not start", e);
        }
    }

    private static int playerCount() {
        // Reports 0 when no server is running.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? 0 : server.getPlayerCount();
    }
}
