package dev.zendenex.wnbluemap.discord;

import dev.zendenex.warringnations.api.NationView;
import dev.zendenex.warringnations.api.VillageView;
import dev.zendenex.wnbluemap.config.WnBlueMapConfig;
import dev.zendenex.wnbluemap.wn.WnAccess;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional, feature-detected bridge to the {@code wndiscord} addon. Entirely reflective and no-op-safe:
 * if {@code wndiscord} is absent or unbound, every method here quietly does nothing, so map sync is
 * unaffected either way.
 *
 * <p>A channel and the {@code wn_maplink} placeholder are registered once on server start; events are
 * then forwarded to the bridge's notify methods when the installed version provides them.
 */
public final class DiscordBridgeHook {
    private static final Logger LOG = LoggerFactory.getLogger("wnbluemap/discord");
    private static final String MOD_ID = "wndiscord";

    private volatile boolean bound;
    /** Whether the discovered wndiscord DiscordBridge exposes notifyWarStarted/notifyWarEnded. */
    private volatile boolean warNotificationsSupported;
    private volatile boolean warnedUnsupported;
    /** Whether the discovered wndiscord DiscordBridge exposes the siege-ring/keep-hold notify methods. */
    private volatile boolean siegeNotificationsSupported;
    private volatile boolean warnedSiegeUnsupported;
    /** Whether the discovered wndiscord DiscordBridge exposes the village-siege notify methods. */
    private volatile boolean villageSiegeNotificationsSupported;
    private volatile boolean warnedVillageSiegeUnsupported;
    /** Whether the discovered wndiscord DiscordBridge exposes notifyPresetApplied. */
    private volatile boolean presetAppliedNotificationsSupported;
    private volatile boolean warnedPresetAppliedUnsupported;

    private Method apiGet; // public static DiscordApi.get() -> Optional<DiscordBridge>
    private Method bridgeRegChannel; // registerChannel(String, String)
    private Method bridgeRegPlaceholder; // registerPlaceholder(String, Placeholder)
    private Method bridgeNotifyWarStarted; // notifyWarStarted(ChannelRef, String, String, String) (optional)
    private Method bridgeNotifyWarEnded; // notifyWarEnded(ChannelRef, String, String, String, String) (optional)
    // Optional — resolved reflectively so wn-bluemap stays compatible with wndiscord versions that
    // lack these notifications.
    private Method bridgeNotifySiegeRingFallen; // notifySiegeRingFallen(ChannelRef, String, String, int, String)
    private Method bridgeNotifySiegeRingRelieved; // notifySiegeRingRelieved(ChannelRef, String, String, int, String)
    private Method bridgeNotifySiegeKeepHoldEntered; // notifySiegeKeepHoldEntered(ChannelRef, String, String, String)
    private Method bridgeNotifyVillageSiegeStarted; // notifyVillageSiegeStarted(ChannelRef, String, String, String)
    private Method bridgeNotifyVillageSiegeLifted; // notifyVillageSiegeLifted(ChannelRef, String, String, String)
    private Method bridgeNotifyPresetApplied; // notifyPresetApplied(ChannelRef,String,String,String,String,List,long,List,String)
    private Class<?> channelRefCls;
    private Object channelRef;
    private Class<?> placeholderCls;

    public void init() {
        if (!ModList.get().isLoaded(MOD_ID)) {
            LOG.info("wndiscord not installed, Discord integration disabled");
            return;
        }
        try {
            Class<?> apiCls = Class.forName("dev.zendenex.wndiscord.api.DiscordApi");
            Class<?> bridgeCls = Class.forName("dev.zendenex.wndiscord.api.DiscordBridge");
            channelRefCls = Class.forName("dev.zendenex.wndiscord.api.ChannelRef");
            placeholderCls = Class.forName("dev.zendenex.wndiscord.api.Placeholder");
            apiGet = apiCls.getMethod("get");
            bridgeRegChannel = bridgeCls.getMethod("registerChannel", String.class, String.class);
            bridgeRegPlaceholder = bridgeCls.getMethod("registerPlaceholder", String.class, placeholderCls);
            bound = true;
            LOG.info("wndiscord detected, Discord integration armed");
            // Strictly additive: the channel + placeholder registration above is the floor. Each notify set
            // is probed by its exact signature; if it is missing, only that set stays off.
            try {
                bridgeNotifyWarStarted = bridgeCls.getMethod("notifyWarStarted", channelRefCls,
                        String.class, String.class, String.class);
                bridgeNotifyWarEnded = bridgeCls.getMethod("notifyWarEnded", channelRefCls,
                        String.class, String.class, String.class, String.class);
                warNotificationsSupported = true;
            } catch (NoSuchMethodException genericMismatch) {
                warNotificationsSupported = false;
                LOG.info("Installed wndiscord version predates notifyWarStarted/notifyWarEnded; war notifications disabled until wndiscord is updated");
            }
            // Same pattern for the siege-ring/keep-hold notifications, independent of the probe above.
            try {
                bridgeNotifySiegeRingFallen = bridgeCls.getMethod("notifySiegeRingFallen", channelRefCls,
                        String.class, String.class, int.class, String.class);
                bridgeNotifySiegeRingRelieved = bridgeCls.getMethod("notifySiegeRingRelieved", channelRefCls,
                        String.class, String.class, int.class, String.class);
                bridgeNotifySiegeKeepHoldEntered = bridgeCls.getMethod("notifySiegeKeepHoldEntered", channelRefCls,
                        String.class, String.class, String.class);
                siegeNotificationsSupported = true;
            } catch (NoSuchMethodException genericMismatch) {
                siegeNotificationsSupported = false;
                LOG.info("Installed wndiscord version predates notifySiegeRingFallen/notifySiegeRingRelieved/notifySiegeKeepHoldEntered; siege-ring notifications disabled until wndiscord is updated");
            }
            // Same pattern again for the village-siege notifications.
            try {
                bridgeNotifyVillageSiegeStarted = bridgeCls.getMethod("notifyVillageSiegeStarted", channelRefCls,
                        String.class, String.class, String.class);
                bridgeNotifyVillageSiegeLifted = bridgeCls.getMethod("notifyVillageSiegeLifted", channelRefCls,
                        String.class, String.class, String.class);
                villageSiegeNotificationsSupported = true;
            } catch (NoSuchMethodException genericMismatch) {
                villageSiegeNotificationsSupported = false;
                LOG.info("Installed wndiscord version predates notifyVillageSiegeStarted/notifyVillageSiegeLifted; village-siege notifications disabled until wndiscord is updated");
            }
            // Same pattern again for notifyPresetApplied (7 args + mapLinkUrl).
            try {
                bridgeNotifyPresetApplied = bridgeCls.getMethod("notifyPresetApplied", channelRefCls,
                        String.class, String.class, String.class, String.class, List.class, long.class,
                        List.class, String.class);
                presetAppliedNotificationsSupported = true;
            } catch (NoSuchMethodException genericMismatch) {
                presetAppliedNotificationsSupported = false;
                LOG.info("Installed wndiscord version predates notifyPresetApplied; preset-applied notifications disabled until wndiscord is updated");
            }
        } catch (Throwable t) {
            bound = false;
            LOG.warn("wndiscord present but its API could not be bound; Discord integration disabled: {}",
                    t.toString());
        }
    }

    public boolean isBound() {
        return bound;
    }

    /** Register our channel and the {@code wn_maplink} placeholder once the provider is up. */
    public void onServerStarted() {
        Object bridge = bridge();
        if (bridge == null) {
            return;
        }
        String key = WnBlueMapConfig.get().discordChannelKey();
        try {
            channelRef = channelRefCls.getMethod("of", String.class).invoke(null, key);
            bridgeRegChannel.invoke(bridge, key,
                    "Warring Nations map: territory & war notifications from wn-bluemap");
        } catch (Throwable t) {
            // best effort
        }
        // The map-link placeholder must be registered regardless of whether the optional channel
        // registration above succeeded — registerPlaceholder() is its own call and doesn't need it.
        registerMapLinkPlaceholder(bridge);
    }

    // --- Event wiring (feature-detected & no-op-safe) -----

    public void notifyWarStarted(UUID attacker, UUID defender) {
        if (!WnBlueMapConfig.get().discordWarNotifications()) return;
        Object bridge = bridge();
        if (bridge == null || !warSupported()) {
            return;
        }
        try {
            bridgeNotifyWarStarted.invoke(bridge, channelRef, nation(attacker), nation(defender),
                    mapWebRootUrlOrNull());
        } catch (Throwable ignored) {
            // best effort
        }
    }

    public void notifyWarEnded(UUID attacker, UUID defender, UUID winner) {
        if (!WnBlueMapConfig.get().discordWarNotifications()) return;
        Object bridge = bridge();
        if (bridge == null || !warSupported()) {
            return;
        }
        try {
            bridgeNotifyWarEnded.invoke(bridge, channelRef, nation(attacker), nation(defender),
                    winner == null ? null : nation(winner), mapWebRootUrlOrNull());
        } catch (Throwable ignored) {
            // best effort
        }
    }

    public void notifySiegeRingFallen(UUID attacker, UUID defender, int ringIndex) {
        if (!WnBlueMapConfig.get().discordWarNotifications()) return;
        Object bridge = bridge();
        if (bridge == null || !siegeSupported()) {
            return;
        }
        try {
            bridgeNotifySiegeRingFallen.invoke(bridge, channelRef, nation(attacker), nation(defender),
                    ringIndex, mapWebRootUrlOrNull());
        } catch (Throwable ignored) {
            // best effort
        }
    }

    public void notifySiegeRingRelieved(UUID attacker, UUID defender, int ringIndex) {
        if (!WnBlueMapConfig.get().discordWarNotifications()) return;
        Object bridge = bridge();
        if (bridge == null || !siegeSupported()) {
            return;
        }
        try {
            bridgeNotifySiegeRingRelieved.invoke(bridge, channelRef, nation(attacker), nation(defender),
                    ringIndex, mapWebRootUrlOrNull());
        } catch (Throwable ignored) {
            // best effort
        }
    }

    public void notifySiegeKeepHoldEntered(UUID attacker, UUID defender) {
        if (!WnBlueMapConfig.get().discordWarNotifications()) return;
        Object bridge = bridge();
        if (bridge == null || !siegeSupported()) {
            return;
        }
        try {
            bridgeNotifySiegeKeepHoldEntered.invoke(bridge, channelRef, nation(attacker), nation(defender),
                    mapWebRootUrlOrNull());
        } catch (Throwable ignored) {
            // best effort
        }
    }

    public void notifyVillageSiegeStarted(UUID villageId, UUID attacker) {
        if (!WnBlueMapConfig.get().discordWarNotifications()) return;
        Object bridge = bridge();
        if (bridge == null || !villageSiegeSupported()) {
            return;
        }
        try {
            bridgeNotifyVillageSiegeStarted.invoke(bridge, channelRef, village(villageId),
                    nation(attacker), mapWebRootUrlOrNull());
        } catch (Throwable ignored) {
            // best effort
        }
    }

    public void notifyVillageSiegeLifted(UUID villageId, UUID attacker) {
        if (!WnBlueMapConfig.get().discordWarNotifications()) return;
        Object bridge = bridge();
        if (bridge == null || !villageSiegeSupported()) {
            return;
        }
        try {
            bridgeNotifyVillageSiegeLifted.invoke(bridge, channelRef, village(villageId),
                    nation(attacker), mapWebRootUrlOrNull());
        } catch (Throwable ignored) {
            // best effort
        }
    }

    public void notifyPresetApplied(UUID nationId, String presetDisplayName, String collection, String era,
            List<String> changedFields, long treasuryCredited, List<String> rolesCreated) {
        if (!WnBlueMapConfig.get().discordWarNotifications()) return;
        Object bridge = bridge();
        if (bridge == null || !presetAppliedSupported()) {
            return;
        }
        try {
            bridgeNotifyPresetApplied.invoke(bridge, channelRef, nation(nationId), presetDisplayName,
                    collection, era, changedFields, treasuryCredited, rolesCreated, mapWebRootUrlOrNull());
        } catch (Throwable ignored) {
            // best effort
        }
    }

    // --- Helpers -------------------------------------------------------------------------------

    private Object bridge() {
        if (!bound) {
            return null;
        }
        try {
            Object opt = apiGet.invoke(null); // Optional<DiscordBridge>
            if (!(opt instanceof Optional<?> o)) {
                return null;
            }
            return o.orElse(null);
        } catch (Throwable t) {
            return null;
        }
    }

    private boolean warSupported() {
        if (warNotificationsSupported) {
            return true;
        }
        if (!warnedUnsupported) {
            warnedUnsupported = true;
            LOG.info("Skipping war notification: installed wndiscord version predates notifyWarStarted/notifyWarEnded");
        }
        return false;
    }

    private boolean siegeSupported() {
        if (siegeNotificationsSupported) {
            return true;
        }
        if (!warnedSiegeUnsupported) {
            warnedSiegeUnsupported = true;
            LOG.info("Skipping siege-ring notification: installed wndiscord version predates "
                    + "notifySiegeRingFallen/notifySiegeRingRelieved/notifySiegeKeepHoldEntered");
        }
        return false;
    }

    private boolean villageSiegeSupported() {
        if (villageSiegeNotificationsSupported) {
            return true;
        }
        if (!warnedVillageSiegeUnsupported) {
            warnedVillageSiegeUnsupported = true;
            LOG.info("Skipping village-siege notification: installed wndiscord version predates "
                    + "notifyVillageSiegeStarted/notifyVillageSiegeLifted");
        }
        return false;
    }

    private boolean presetAppliedSupported() {
        if (presetAppliedNotificationsSupported) {
            return true;
        }
        if (!warnedPresetAppliedUnsupported) {
            warnedPresetAppliedUnsupported = true;
            LOG.info("Skipping preset-applied notification: installed wndiscord version predates "
                    + "notifyPresetApplied");
        }
        return false;
    }

    /** The configured public map URL, or {@code null} when unset or blank. */
    private static String mapWebRootUrlOrNull() {
        String root = WnBlueMapConfig.get().mapWebRootUrl();
        return (root == null || root.isBlank()) ? null : root;
    }

    /**
     * Register the {@code wn_maplink} message placeholder via a dynamic proxy of the wndiscord
     * {@code Placeholder} interface. It hands back the configured public map URL — wndiscord asks us
     * for its value rather than us pushing it.
     */
    private void registerMapLinkPlaceholder(Object bridge) {
        try {
            Object proxy = Proxy.newProxyInstance(placeholderCls.getClassLoader(),
                    new Class<?>[] { placeholderCls }, (self, method, args) -> switch (method.getName()) {
                        case "resolve" -> {
                            String root = WnBlueMapConfig.get().mapWebRootUrl();
                            yield (root == null || root.isBlank()) ? null : root;
                        }
                        case "toString" -> "wnbluemap:maplink";
                        case "hashCode" -> System.identityHashCode(self);
                        case "equals" -> self == args[0];
                        default -> null;
                    });
            bridgeRegPlaceholder.invoke(bridge, "wn_maplink", proxy);
        } catch (Throwable ignored) {
            // best effort
        }
    }

    private static String nation(UUID id) {
        return WnAccess.nation(id).map(NationView::name).orElse("a nation");
    }

    private static String village(UUID id) {
        return WnAccess.village(id).map(VillageView::name).orElse("a village");
    }
}
