/*
 * Wires Warring Nations gameplay events into BlueMap marker rebuilds, with optional Discord
 * notices. The constructor moves and renames old config entries, registers the server config, and
 * subscribes this instance to NeoForge events. It then hooks the BlueMap connector and the Warring
 * Nations event bus and starts the Discord bridge. Each gameplay event marks the affected nation,
 * war or village dirty in the MarkerService, then asks the Debouncer for a rebuild. The Debouncer
 * later calls pumpRebuild, which hands a pass to the server thread. The server reference is set on
 * start and cleared on stop, and pumpRebuild skips the pass whenever the service reports no
 * server.
 */
package dev.zendenex.wnbluemap;

import dev.zendenex.warringnations.api.WnEvents;
import dev.zendenex.wnbluemap.config.WnBlueMapConfig;
import dev.zendenex.wnbluemap.config.WnConfigMigration;
import dev.zendenex.wnbluemap.discord.DiscordBridgeHook;
import dev.zendenex.wnbluemap.metrics.WnBlueMapMetrics;
import dev.zendenex.wnbluemap.render.BlueMapConnector;
import dev.zendenex.wnbluemap.render.Debouncer;
import dev.zendenex.wnbluemap.render.MarkerService;
import dev.zendenex.wnbluemap.wn.WnAccess;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(WnBlueMap.MOD_ID)
public final class WnBlueMap {

    public static final String MOD_ID = "wnbluemap";
    private static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    private final BlueMapConnector connector = new BlueMapConnector();
    /**
     * The marker service shares this connector instance, so the state it renders through is the
     * same one whose readiness callback is registered in the constructor.
     */
    private final MarkerService service = new MarkerService(connector);
    private final DiscordBridgeHook discord = new DiscordBridgeHook();
    /**
     * The delay comes through a supplier rather than a fixed number, so the Debouncer reads the
     * configured debounceMillis each time it evaluates the supplier, not once at construction.
     */
    private final Debouncer debouncer = new Debouncer(this::pumpRebuild, () -> WnBlueMapConfig.get().debounceMillis());

    public WnBlueMap(IEventBus modEventBus, ModContainer modContainer) {
        // Filename migration (wnbluemap-server.toml -> warring-nations/...) runs before config
        // registration, because registerConfig reads the file at the new location.
        WnConfigMigration.migrate("wnbluemap-server.toml", "warring-nations/wn-bluemap-server.toml");
        // Additive key renames within the nested file, also done before registerConfig reads it.
        WnConfigMigration.renameKeys("warring-nations/wn-bluemap-server.toml",
                java.util.Map.of(
                        java.util.List.of("features", "territory"),
                        java.util.List.of("features", "claims"),
                        java.util.List.of("war", "territoryTintMix"),
                        java.util.List.of("war", "claimsTintMix"),
                        java.util.List.of("labels", "territory"),
                        java.util.List.of("labels", "claims")));
        // The path must match the target of the two migration calls above, or the migrated file
        // would be ignored and defaults used.
        modContainer.registerConfig(ModConfig.Type.SERVER, WnBlueMapConfig.SPEC, "warring-nations/wn-bluemap-server.toml");

        // Registering this instance is what makes the three SubscribeEvent methods below receive
        // server start, stop and tick events.
        NeoForge.EVENT_BUS.register(this);
        // The first callback queues a debounced rebuild whenever the connector invokes it; the
        // second callback is given an empty action.
        connector.register(() -> debouncer.request(), () -> {});
        // Subscriptions are made once here, before the server starts, so events fired early still
        // mark state dirty and queue a rebuild that pumpRebuild skips until a server is set.
        subscribeWnEvents();
        discord.init();

        LOG.info("Warring Nations BlueMap addon loaded");
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        WnBlueMapMetrics.init(LOG);
        MinecraftServer server = event.getServer();
        // The server must be set before the request below, because pumpRebuild reads it back from
        // the service and does nothing while it is null.
        service.setServer(server);
        discord.onServerStarted();
        // Queues a first rebuild now that a server exists, covering any requests that were dropped
        // before startup.
        debouncer.request();
        logStartupSummary();
    }

    private void logStartupSummary() {
        WnBlueMapConfig cfg = WnBlueMapConfig.get();
        // Shows at a glance which integrations are connected and which features are enabled.
        LOG.info("Warring Nations BlueMap addon ready: wn-core={}, BlueMap={}, wndiscord={}, claims={}, warOverlay={}, villages={}, diplomacyLines={}",
                WnAccess.available() ? "connected" : "NOT FOUND (rendering disabled until it loads)",
                connector.isEnabled() ? "connected" : "not connected yet",
                discord.isBound() ? "connected" : "not installed",
                cfg.claimsEnabled(), cfg.warOverlayEnabled(), cfg.villagesEnabled(), cfg.diplomacyLinesEnabled());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Clearing the server makes any debounced rebuild that fires during or after shutdown skip
        // scheduling a pass.
        service.setServer(null);
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Runs once per tick after the server's own tick work, through the Post phase of the tick
        // event.
        service.tick();
    }

    private void subscribeWnEvents() {
        // Claims
        WnEvents.subscribe(WnEvents.ClaimChanged.class, e -> {
            // A claim change with no owner gives no single nation to refresh, so every nation is
            // marked dirty instead.
            if (e.owner() != null) {
                service.markNationDirty(e.owner());
            } else {
                service.markAllDirty();
            }
            debouncer.request();
        });
        // Nations
        WnEvents.subscribe(WnEvents.NationCreated.class, e -> { service.markNationDirty(e.nationId()); debouncer.request(); });
        WnEvents.subscribe(WnEvents.NationDisbanded.class, e -> { service.markNationDirty(e.nationId()); debouncer.request(); });
        WnEvents.subscribe(WnEvents.NationRenamed.class, e -> { service.markNationDirty(e.nationId()); debouncer.request(); });
        // Membership changes call the narrower markNationNamesDirty rather than markNationDirty,
        // since only the nation's names are affected.
        WnEvents.subscribe(WnEvents.MemberJoined.class, e -> { service.markNationNamesDirty(e.nationId()); debouncer.request(); });
        WnEvents.subscribe(WnEvents.MemberLeft.class, e -> { service.markNationNamesDirty(e.nationId()); debouncer.request(); });
        // Relations
        WnEvents.subscribe(WnEvents.RelationChanged.class, e -> {
            service.markNationDirty(e.nationA());
            service.markNationDirty(e.nationB());
            debouncer.request();
        });
        // War state changes
        WnEvents.subscribe(WnEvents.WarStarted.class, e -> {
            service.markNationDirty(e.attacker());
            service.markNationDirty(e.defender());
            debouncer.request();
            // The Discord notice is sent after the map work is queued; the same order holds for
            // the other war, siege and village handlers.
            discord.notifyWarStarted(e.attacker(), e.defender());
        });
        WnEvents.subscribe(WnEvents.WarEnded.class, e -> {
            service.markNationDirty(e.attacker());
            service.markNationDirty(e.defender());
            debouncer.request();
            discord.notifyWarEnded(e.attacker(), e.defender(), e.winner());
        });
        // Live war overlay: score & siege
        WnEvents.subscribe(WnEvents.WarScoreChanged.class, e -> {
            // Score and siege events use markWarDirty for both sides, a narrower mark than the
            // nation-level one used when a war starts or ends.
            service.markWarDirty(e.attacker());
            service.markWarDirty(e.defender());
            debouncer.request();
        });
        WnEvents.subscribe(WnEvents.SiegeRingFallen.class, e -> {
            service.markWarDirty(e.attacker());
            service.markWarDirty(e.defender());
            debouncer.request();
            discord.notifySiegeRingFallen(e.attacker(), e.defender(), e.ringIndex());
        });
        WnEvents.subscribe(WnEvents.SiegeRingRelieved.class, e -> {
            service.markWarDirty(e.attacker());
            service.markWarDirty(e.defender());
            debouncer.request();
            discord.notifySiegeRingRelieved(e.attacker(), e.defender(), e.ringIndex());
        });
        WnEvents.subscribe(WnEvents.SiegeKeepHoldPhaseEntered.class, e -> {
            service.markWarDirty(e.attacker());
            service.markWarDirty(e.defender());
            debouncer.request();
            discord.notifySiegeKeepHoldEntered(e.attacker(), e.defender());
        });
        // Peace: these events carry the warId (proposed/declined/accepted), so look the war up in
        // WnAccess.activeWars() to re-mark the right pair.
        java.util.function.Consumer<UUID> markWarDirtyByWarId = warId ->
                WnAccess.activeWars().stream()
                        .filter(w -> w.warId().equals(warId))
                        .findFirst()
                        .ifPresent(w -> {
                            // Only wars still listed by activeWars match; if the warId is no
                            // longer active, nothing is marked and no rebuild is requested.
                            service.markWarDirty(w.attacker());
                            service.markWarDirty(w.defender());
                            debouncer.request();
                        });
        WnEvents.subscribe(WnEvents.PeaceProposed.class, e -> markWarDirtyByWarId.accept(e.warId()));
        WnEvents.subscribe(WnEvents.PeaceDeclined.class, e -> markWarDirtyByWarId.accept(e.warId()));
        WnEvents.subscribe(WnEvents.PeaceAccepted.class, e -> markWarDirtyByWarId.accept(e.warId()));
        // Villages
        WnEvents.subscribe(WnEvents.VillageFounded.class, e -> { service.markVillageDirty(e.villageId()); debouncer.request(); });
        WnEvents.subscribe(WnEvents.VillageDisbanded.class, e -> { service.markVillageDirty(e.villageId()); debouncer.request(); });
        WnEvents.subscribe(WnEvents.VillageRenamed.class, e -> { service.markVillageDirty(e.villageId()); debouncer.request(); });
        WnEvents.subscribe(WnEvents.VillageClaimChanged.class, e -> { service.markVillageDirty(e.villageId()); debouncer.request(); });
        WnEvents.subscribe(WnEvents.VillageAffiliationChanged.class, e -> { service.markVillageDirty(e.villageId()); debouncer.request(); });
        // Siege start and lift pass the village id and the attacking side to Discord, but on the
        // map only the village is marked dirty.
        WnEvents.subscribe(WnEvents.VillageSiegeStarted.class, e -> {
            service.markVillageDirty(e.villageId());
            debouncer.request();
            discord.notifyVillageSiegeStarted(e.villageId(), e.attacker());
        });
        WnEvents.subscribe(WnEvents.VillageSiegeLifted.class, e -> {
            service.markVillageDirty(e.villageId());
            debouncer.request();
            discord.notifyVillageSiegeLifted(e.villageId(), e.attacker());
        });
        // Preset applied: re-mark the nation dirty so the next pass rebuilds it, and notify Discord.
        WnEvents.subscribe(WnEvents.PresetApplied.class, e -> {
            service.markNationDirty(e.nationId());
            debouncer.request();
            // Passes the full preset details so the Discord side can describe what changed, what
            // was credited to the treasury and which roles were created.
            discord.notifyPresetApplied(e.nationId(), e.presetDisplayName(), e.collection(), e.era(),
                    e.changedFields(), e.treasuryCredited(), e.rolesCreated());
        });
    }

    /**
     * Called by the Debouncer once requests settle; it does no rebuild work itself but only
     * schedules MarkerService.beginPass.
     */
    private void pumpRebuild() {
        MinecraftServer server = service.server();
        // A null server means startup has not finished or shutdown has begun, so the request is
        // dropped; the rebuild queued at start makes up for requests dropped before startup.
        if (server != null) {
            // Runs the rebuild pass on the server thread.
            server.execute(service::beginPass);
        }
    }
}
