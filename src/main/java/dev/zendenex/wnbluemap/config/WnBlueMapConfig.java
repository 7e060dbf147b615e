/*
 * Declares every setting of the map overlay as a NeoForge ModConfigSpec and exposes one shared,
 * read-only view of it. A static initializer runs the private constructor through
 * ModConfigSpec.Builder, which records each section and entry in turn and yields both the instance
 * holding the value handles and the finished SPEC. Callers go through get() and its typed
 * accessors, each of which reads the current loaded value on every call rather than a copy taken
 * at startup. dimensionEnabled is the one accessor with logic of its own, turning the mode string
 * and comma-separated list into a yes/no per dimension id.
 */
package dev.zendenex.wnbluemap.config;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Final class with a private constructor, so the instance built in the static block is the only
 * one, and it cannot be subclassed.
 */
public final class WnBlueMapConfig {

    /**
     * The built spec that NeoForge loads values into. The handles held by INSTANCE come from the
     * same builder run, so they only return loaded values once this spec has been registered and
     * loaded; like any ModConfigSpec value, reading them earlier fails.
     */
    public static final net.neoforged.neoforge.common.ModConfigSpec SPEC;
    /**
     * Holder of all the value handles. It is assigned exactly once, in the static block below,
     * together with SPEC.
     */
    private static final WnBlueMapConfig INSTANCE;

    /**
     * Returns the shared instance. The accessors still read through to the live spec, so a caller
     * may keep this reference and still see edited values.
     */
    public static WnBlueMapConfig get() {
        return INSTANCE;
    }

    static {
        // configure hands the builder to the constructor, which defines every entry, then builds
        // the spec from what was defined. The left side is the object the constructor returned and
        // the right side is the spec. Both come from one builder, so the handles and the spec
        // always match.
        Pair<WnBlueMapConfig, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(WnBlueMapConfig::new);
        // INSTANCE and SPEC are static finals. Java requires both to be assigned here before the
        // class finishes initialising, and any error in the constructor surfaces as a
        // class-initialisation failure on first use.
        INSTANCE = pair.getLeft();
        SPEC = pair.getRight();
    }

    // [features]
    private final ModConfigSpec.BooleanValue claimsEnabled;
    private final ModConfigSpec.BooleanValue warOverlayEnabled;
    private final ModConfigSpec.BooleanValue diplomacyLinesEnabled;
    private final ModConfigSpec.BooleanValue diplomacyLinesDefaultHidden;
    private final ModConfigSpec.BooleanValue rivalryLinesEnabled;
    private final ModConfigSpec.BooleanValue villagesEnabled;

    // [style]
    private final ModConfigSpec.DoubleValue fillOpacity;
    private final ModConfigSpec.DoubleValue lineOpacity;
    private final ModConfigSpec.IntValue lineWidth;
    private final ModConfigSpec.IntValue shapeMinY;
    private final ModConfigSpec.IntValue shapeMaxY;
    private final ModConfigSpec.BooleanValue depthTest;
    private final ModConfigSpec.IntValue borderWallHeight;
    private final ModConfigSpec.IntValue borderSampleSpacing;
    private final ModConfigSpec.DoubleValue borderThickness;
    private final ModConfigSpec.DoubleValue borderOpacity;
    private final ModConfigSpec.BooleanValue tintEnabled;
    private final ModConfigSpec.DoubleValue tintOpacity;
    private final ModConfigSpec.DoubleValue tintHeightOffset;
    private final ModConfigSpec.IntValue maxSurfaceScanDepth;
    private final ModConfigSpec.IntValue fullRebuildEvery;

    // [war]
    private final ModConfigSpec.IntValue warColorRgb;
    private final ModConfigSpec.IntValue warLineWidth;
    private final ModConfigSpec.DoubleValue warFillOpacity;
    private final ModConfigSpec.DoubleValue warLineOpacity;
    private final ModConfigSpec.DoubleValue warClaimsTintMix;
    private final ModConfigSpec.IntValue allianceColorRgb;
    private final ModConfigSpec.IntValue rivalryColorRgb;
    private final ModConfigSpec.IntValue allianceLineWidth;
    private final ModConfigSpec.IntValue rivalryLineWidth;
    private final ModConfigSpec.DoubleValue diplomacyLineOpacity;

    // [villages]
    private final ModConfigSpec.DoubleValue villageFillOpacity;
    private final ModConfigSpec.DoubleValue villageLineOpacity;
    private final ModConfigSpec.IntValue villageLineWidth;

    // [siege]
    private final ModConfigSpec.IntValue siegeRingColorRgb;
    private final ModConfigSpec.IntValue siegeRingFallenColorRgb;
    private final ModConfigSpec.IntValue siegeKeepColorRgb;
    private final ModConfigSpec.DoubleValue siegeRingFillOpacity;
    private final ModConfigSpec.DoubleValue siegeRingFallenFillOpacity;
    private final ModConfigSpec.DoubleValue siegeRingLineOpacity;
    private final ModConfigSpec.IntValue siegeRingLineWidth;
    private final ModConfigSpec.IntValue objectiveColorRgb;
    private final ModConfigSpec.DoubleValue objectiveFillOpacity;
    private final ModConfigSpec.DoubleValue objectiveLineOpacity;
    private final ModConfigSpec.IntValue objectiveLineWidth;
    private final ModConfigSpec.IntValue objectiveMarkerRadiusBlocks;

    // [labels]
    private final ModConfigSpec.ConfigValue<String> claimsLabel;
    private final ModConfigSpec.ConfigValue<String> warLabel;
    private final ModConfigSpec.ConfigValue<String> diplomacyLabel;
    private final ModConfigSpec.ConfigValue<String> villagesLabel;

    // [popup]
    private final ModConfigSpec.IntValue rosterDisplayLimit;
    private final ModConfigSpec.IntValue relationDisplayLimit;

    // [discord]
    private final ModConfigSpec.ConfigValue<String> discordChannelKey;
    private final ModConfigSpec.BooleanValue discordWarNotifications;

    // [behaviour]
    private final ModConfigSpec.IntValue debounceMillis;
    private final ModConfigSpec.IntValue nationsPerTick;
    private final ModConfigSpec.IntValue wallRegionsPerTick;
    private final ModConfigSpec.IntValue tintCellsPerTick;
    private final ModConfigSpec.IntValue tintGroupsPerTick;
    private final ModConfigSpec.IntValue villagesPerTick;
    private final ModConfigSpec.ConfigValue<String> dimensionMode;
    private final ModConfigSpec.ConfigValue<String> dimensionList;
    private final ModConfigSpec.ConfigValue<String> mapWebRootUrl;

    // [metrics]
    private final ModConfigSpec.BooleanValue metricsEnabled;

    /**
     * Each push opens a named section and each pop closes it. Keys are relative to the open
     * section, so the same key name can appear in several sections: style, war and villages each
     * have their own lineWidth. Every push must be matched by a pop before the next section opens,
     * or later keys nest under the wrong path. The order of define calls here sets the order of
     * entries in the generated file.
     */
    private WnBlueMapConfig(ModConfigSpec.Builder b) {
        // Feature toggles. Each define returns a BooleanValue handle stored in a final field and
        // read later through the matching accessor.
        b.push("features");
        // comment() attaches its text to the next define only. That is why each entry carries its
        // own comment() call.
        claimsEnabled = b.comment("Draw each nation's claimed territory as merged colored regions.").define("claims", true);
        warOverlayEnabled = b.comment("Draw a separate overlay for contested frontline chunks between nations at war.").define("warOverlay", true);
        diplomacyLinesEnabled = b.comment("Draw alliance lines between allied nations' largest regions.").define("diplomacyLines", true);
        diplomacyLinesDefaultHidden = b.comment("Start the diplomacy marker set hidden in the web-app.").define("diplomacyLinesDefaultHidden", true);
        rivalryLinesEnabled = b.comment("Also draw rivalry lines (the ENEMY half of a nation's diplomacy) alongside alliance lines in the diplomacy marker set. Both halves of a nation's standing diplomacy come from the same source; drawing only alliances showed half the picture. Turn off to keep the layer to alliances only. Requires diplomacyLines.").define("rivalryLines", true);
        villagesEnabled = b.comment("Draw each village's claimed territory (a separate claim space from nation claims, see VillageInfo) as its own colored region, visually distinct from nation territory.").define("villages", true);
        b.pop();

        // Rendering geometry and opacity for ordinary territory. Each defineInRange gives the spec
        // a lower and an upper bound that its validation checks loaded values against, so the
        // accessors only ever see values inside these bounds.
        b.push("style");
        fillOpacity = b.comment("Territory fill opacity (0=transparent, 1=opaque), used only on a map whose own BlueMap config has both perspective and free-flight views turned off (flat top-down only). Such a map draws territory as one flat shape instead of the terrain-hugging border walls below, since there's no 3D view for a wall to be seen from. A normal 3D-capable map ignores this and uses tintOpacity/borderOpacity instead.").defineInRange("fillOpacity", 0.3, 0, 1);
        lineOpacity = b.comment("Territory border-line opacity for that same flat-view-only fallback as fillOpacity above; a normal 3D-capable map uses borderOpacity instead.").defineInRange("lineOpacity", 0.8, 0, 1);
        // This key resolves to style.lineWidth, separate from war.lineWidth and villages.lineWidth
        // defined further down.
        lineWidth = b.comment("Territory border-line width in pixels for that same flat-view-only fallback as fillOpacity above.").defineInRange("lineWidth", 2, 0, 20);
        // Both Y bounds share the range -64 to 320. The spec checks each one on its own, so it
        // does not compare the two against each other.
        shapeMinY = b.comment("Bottom Y of the war frontline overlay's extruded slab (see warOverlay above) -- the only thing this still positions now that ordinary territory hugs real terrain (borderWallHeight/tintHeightOffset below) instead of sitting at a fixed Y.").defineInRange("shapeMinY", 62, -64, 320);
        shapeMaxY = b.comment("Base world Y that most other layers place themselves at (usually one block above this): the war frontline slab's top, siege rings, objective markers, diplomacy lines, village territory, and the flat-view-only territory fallback above. Ordinary terrain-hugging territory (borderWallHeight/tintHeightOffset below) ignores this and follows real ground height instead.").defineInRange("shapeMaxY", 74, -64, 320);
        depthTest = b.comment("If true the slab is hidden behind terrain; if false borders show through everything.").define("depthTest", false);
        borderWallHeight = b.comment("Height in blocks of each territory border wall panel (replaces the old fixed shapeMinY/shapeMaxY slab for territory rendering: the border now hugs real terrain instead of sitting at one fixed world Y, which used to float in the air or clip underground on any world whose ground isn't near vanilla sea level).").defineInRange("borderWallHeight", 4, 1, 32);
        borderSampleSpacing = b.comment("Sample terrain height every this many blocks along the border, so the wall steps up/down to follow slopes and cliffs instead of being perfectly flat per chunk edge. Consecutive samples at the same height are merged into one longer panel, so flat runs don't cost extra markers.").defineInRange("borderSampleSpacing", 4, 1, 16);
        // A double range of 0.1 to 4 keeps the panel from having zero thickness. The accessor
        // narrows the value to float.
        borderThickness = b.comment("Wall panel thickness in blocks, centered on the true chunk boundary line.").defineInRange("borderThickness", 0.5, 0.1, 4);
        borderOpacity = b.comment("Territory border wall opacity (0=transparent, 1=opaque).").defineInRange("borderOpacity", 0.85, 0, 1);
        tintEnabled = b.comment("Fill each nation's whole claimed area with a flat, depth-tested tint (same colour as the border walls). BlueMap has no separate flat-map/perspective visibility flag, so this leans on depthTest instead: sitting right at ground level with depth-testing on, it reads clearly from the flat top-down map (nothing is in front of it looking straight down) but is occluded by real terrain from any angled 3D view the same way the ground itself would occlude a painted-on decal, unlike the border walls (which stick up and stay visible from an angle on purpose).").define("tintEnabled", true);
        tintOpacity = b.comment("Territory tint fill opacity (0=transparent, 1=opaque). Kept low by default since, unlike the border walls, this covers the whole claimed area, not just its edge.").defineInRange("tintOpacity", 0.30, 0, 1);
        tintHeightOffset = b.comment("Blocks above the sampled ground height the tint sits at. Needs real clearance, not a sub-block nudge, to reliably win BlueMap's depth test from directly above (confirmed live: 0.1 was invisible from the flat map, not merely flickering). Raise this if the tint still doesn't show on a hilly claim; lower it if it starts visibly floating above terrain from an angle.").defineInRange("tintHeightOffset", 1.0, 0, 8);
        // The range 4 to 384 caps the downward walk per sample. With the default 48, a sample
        // below a 60-block glass tower stops after 48 blocks instead of reaching real ground.
        maxSurfaceScanDepth = b.comment("Ground-height sampling (border walls and territory tint) walks down from the surface looking for the first opaque/fluid block, and gives up after this many blocks, reporting the surface height itself rather than scanning the full world column. Bounds the rare pathological case (a tall glass tower, a deep uncapped shaft) to a fixed worst-case cost per sample instead of the full world height; the common case (a few decorations before real ground) resolves in 1-3 blocks regardless.").defineInRange("maxSurfaceScanDepth", 48, 4, 384);
        // The lower bound of 1 keeps the pass count positive. At the default 500, a full recompute
        // happens once every 500 rebuild passes.
        fullRebuildEvery = b.comment("Force a full, uncached recompute of every nation's territory every this many rebuild PASSES (not triggers -- see nationsPerTick), regardless of the tracked per-nation dirty set. A nation's color change (the one field the cached territory depends on with no WnEvents notification -- atWar and name both already have one) is now detected directly, per-nation, every pass at negligible cost, so this is no longer the thing catching that. It's pure paranoia insurance against any OTHER unknown cache-invalidation gap, which is why the default is now high: a full recompute of every nation's entire border is real cost on a large server, not something to pay routinely for a safety net that's rarely the thing actually needed.").defineInRange("fullRebuildEvery", 500, 1, 5000);
        b.pop();

        // War overlay and diplomacy-line settings. The rivalry toggle itself lives under features,
        // but its colour and width are defined here.
        b.push("war");
        // The colour range stops at 0xFFFFFF, so only 24-bit RGB fits and there is no alpha byte.
        // For the default 0xFF3030, red is 0xFF and green and blue are 0x30 each.
        warColorRgb = b.comment("War/frontline color as 0xRRGGBB.").defineInRange("colorRgb", 0xFF3030, 0, 0xFFFFFF);
        warLineWidth = b.comment("War/frontline border-line width in pixels.").defineInRange("lineWidth", 3, 0, 20);
        warFillOpacity = b.comment("War/frontline fill opacity.").defineInRange("fillOpacity", 0.45, 0, 1);
        warLineOpacity = b.comment("War/frontline border-line opacity, kept separate from fillOpacity so the outline can stay bold and readable even while the fill itself is faint.").defineInRange("lineOpacity", 0.90, 0, 1);
        // The file key is claimsTintMix, which differs from the field name. Renaming the key would
        // orphan values users have already written under the old name.
        warClaimsTintMix = b.comment(
                "How strongly the war color (colorRgb above) blends into a nation's own territory color (border walls and tint) while it is at war, so an at-war nation's claim visibly shifts toward 'danger' without losing its identity color entirely. 0 = territory keeps its normal color even at war; 1 = territory turns fully into the war color, hiding the nation's own color completely. Example: at the default 0.55, an at-war nation's territory reads as roughly half its own color, half war-red.")
                .defineInRange("claimsTintMix", 0.55, 0, 1);
        // Alliance and rivalry colours reuse the same 24-bit RGB range as the war colour.
        allianceColorRgb = b.comment("Alliance-line color as 0xRRGGBB.").defineInRange("allianceColorRgb", 0x30FF60, 0, 0xFFFFFF);
        rivalryColorRgb = b.comment("Rivalry-line color as 0xRRGGBB, for the ENEMY half of a nation's diplomacy. Deliberately not the same as the war/frontline colour: a rivalry is a standing diplomatic posture, not an active war, and the map must not let the two read as the same thing from a distance.").defineInRange("rivalryColorRgb", 0xFF9A30, 0, 0xFFFFFF);
        allianceLineWidth = b.comment("Alliance-line width in pixels.").defineInRange("allianceLineWidth", 3, 0, 20);
        rivalryLineWidth = b.comment("Rivalry-line width in pixels. Thinner than the alliance default on purpose -- a rivalry is a lower-certainty relation (may never come to blows) than an alliance.").defineInRange("rivalryLineWidth", 2, 0, 20);
        diplomacyLineOpacity = b.comment("Opacity shared by both alliance and rivalry lines.").defineInRange("diplomacyLineOpacity", 0.85, 0, 1);
        b.pop();

        // Village settings reuse the key names fillOpacity, lineOpacity and lineWidth from style.
        // They resolve to villages.fillOpacity and so on, so the two sets are independent.
        b.push("villages");
        villageFillOpacity = b.comment("Village territory fill opacity. Kept lower than the nation tint default (fillOpacity/tintOpacity) on purpose -- villages render as a flat top-down decal always (never terrain-hugging border walls, unlike nation territory -- see MarkerService's buildVillageTerritory doc), so a fainter fill keeps a village from reading as visually 'louder' than the nation territory it may be sitting inside or next to.").defineInRange("fillOpacity", 0.22, 0, 1);
        villageLineOpacity = b.comment("Village territory border-line opacity.").defineInRange("lineOpacity", 0.70, 0, 1);
        villageLineWidth = b.comment("Village territory border-line width in pixels.").defineInRange("lineWidth", 1, 0, 20);
        b.pop();

        // Siege ring, keep and objective marker settings. The three ring colours use the same
        // 24-bit RGB range as the war colours.
        b.push("siege");
        siegeRingColorRgb = b.comment("Color for a standing (not-yet-fallen) siege wall ring or the keep chunk, as 0xRRGGBB. Deliberately distinct from the generic war/frontline colour above: a siege ring is real per-chunk geometry (see ComposableSiegeEngine), not just 'contested territory', and reads better as its own colour instead of blending into the frontline.").defineInRange("ringColorRgb", 0xFFA030, 0, 0xFFFFFF);
        siegeRingFallenColorRgb = b.comment("Color for a FALLEN wall ring. Fallen rings stay drawn (see SiegeStatusView's own doc: 'so a viewer can see the siege's overall progress, not just what's left'), just visually demoted to this duller colour instead of disappearing.").defineInRange("ringFallenColorRgb", 0x707070, 0, 0xFFFFFF);
        siegeKeepColorRgb = b.comment("Color for the keep chunk itself (ring 0), as 0xRRGGBB. Distinct from a wall ring's own colour so the keep -- the attacker's actual win condition once every wall has fallen -- always stands out on the map regardless of ring state.").defineInRange("keepColorRgb", 0xFFD060, 0, 0xFFFFFF);
        siegeRingFillOpacity = b.comment("Fill opacity for a standing wall ring or the keep chunk.").defineInRange("ringFillOpacity", 0.35, 0, 1);
        siegeRingFallenFillOpacity = b.comment("Fill opacity for a fallen wall ring -- lower than the standing default so a fallen ring visibly recedes without vanishing outright.").defineInRange("ringFallenFillOpacity", 0.18, 0, 1);
        siegeRingLineOpacity = b.comment("Border-line opacity shared by standing and fallen wall rings and the keep.").defineInRange("ringLineOpacity", 0.85, 0, 1);
        siegeRingLineWidth = b.comment("Wall-ring/keep border-line width in pixels.").defineInRange("ringLineWidth", 2, 0, 20);
        objectiveColorRgb = b.comment("Color for an objective's site marker, as 0xRRGGBB.").defineInRange("objectiveColorRgb", 0x30C0FF, 0, 0xFFFFFF);
        objectiveFillOpacity = b.comment("Objective site marker fill opacity.").defineInRange("objectiveFillOpacity", 0.40, 0, 1);
        objectiveLineOpacity = b.comment("Objective site marker border-line opacity.").defineInRange("objectiveLineOpacity", 0.90, 0, 1);
        objectiveLineWidth = b.comment("Objective site marker border-line width in pixels.").defineInRange("objectiveLineWidth", 2, 0, 20);
        // The range 1 to 8 bounds the square's width at 2 to 16 blocks. The default 5 gives a
        // 10-block square, and the maximum of 8 covers exactly one chunk width.
        objectiveMarkerRadiusBlocks = b.comment("Half-width in blocks of the small square drawn at an objective's site chunk centre (kept well inside one 16-block chunk so it reads as a point marker, not a whole-chunk fill, distinguishing it at a glance from a siege ring's full-chunk shapes).").defineInRange("objectiveMarkerRadiusBlocks", 5, 1, 8);
        b.pop();

        // Labels are defined without comment() and without a range, so any string, including an
        // empty one, is accepted. labels.claims and labels.villages are different entries from the
        // booleans features.claims and features.villages.
        b.push("labels");
        claimsLabel = b.define("claims", "Nations");
        warLabel = b.define("war", "Active Wars");
        diplomacyLabel = b.define("diplomacy", "Diplomacy");
        villagesLabel = b.define("villages", "Villages");
        b.pop();

        // Both limits are bounded to 1 through 100, so the popup always names at least one member
        // or relation before collapsing the rest.
        b.push("popup");
        rosterDisplayLimit = b.comment("How many member names a nation's territory popup lists before collapsing the rest into a '+N more' line. Higher shows more names but makes the popup taller; this only limits what's DISPLAYED, the member count shown alongside it is always the real total.")
                .defineInRange("rosterDisplayLimit", 8, 1, 100);
        relationDisplayLimit = b.comment("How many allies (and, separately, how many enemies) a nation's territory popup names before collapsing the rest into a '+N more' line.")
                .defineInRange("relationDisplayLimit", 5, 1, 100);
        b.pop();

        // Discord notification settings. Only the key string and an on/off switch are stored here.
        b.push("discord");
        // The channel key is a plain string with no validation, so a blank or unmatched key is
        // stored as given.
        discordChannelKey = b.comment("Logical channel key this mod registers with the wndiscord bridge addon (if installed) to post war-start/war-end notifications to. Must match a channel the server owner has routed to an actual Discord channel in wndiscord's own config -- see that mod's docs. Has no effect at all if wndiscord isn't installed.")
                .define("channelKey", "bluemap");
        discordWarNotifications = b.comment("Post a short message (with a map deep-link, see mapWebRootUrl below) to the Discord channel above whenever a war starts or ends. Requires wndiscord to be installed; does nothing otherwise.")
                .define("warNotifications", true);
        b.pop();

        // Pacing and dimension-filter settings. The per-tick budgets all have a lower bound of at
        // least 1, so each queue always makes some progress per tick.
        b.push("behaviour");
        // The range 0 to 60000 ms allows 0, which means no quiet period at all. The accessor
        // returns the raw millisecond count.
        debounceMillis = b.comment("Coalesce bursts of changes: wait this many ms of quiet before rebuilding markers.").defineInRange("debounceMillis", 1500, 0, 60000);
        nationsPerTick = b.comment("A rebuild's expensive part (per-block ground-height scanning for border walls and tint) is spread across server ticks instead of done all at once: at most this many nations get their claim-geometry (re)computed and their region list queued per tick -- the actual per-region wall building is paced separately by wallRegionsPerTick, so a single nation with many disjoint regions (war captures, scattered claims) can't itself blow one tick's budget either. Lower = gentler on tick time but a full rebuild takes more ticks (and the map lags further behind real state) to finish.").defineInRange("nationsPerTick", 3, 1, 200);
        wallRegionsPerTick = b.comment("Border-wall building (per-block ground-height scanning along each region's boundary) is paced at this many REGIONS -- one connected claimed area -- per tick, independently of nationsPerTick. A region's cost tracks its PERIMETER, not its area, so this stays cheap for one large but compact claim; it matters for a nation whose territory is split into many disjoint regions (scattered claims, war-captured pockets), where nation-atomic pacing alone couldn't stop all of them being built synchronously in one tick just because they belong to the same nation.").defineInRange("wallRegionsPerTick", 8, 1, 500);
        // tintCellsPerTick and tintGroupsPerTick have a lower bound of 10 rather than 1. They are
        // counted in chunks and merged groups, which are much finer units than nations.
        tintCellsPerTick = b.comment("The territory TINT specifically (see 'tintEnabled') is paced separately from the rest of a rebuild, at this many claimed CHUNKS' worth of ground-height SAMPLING per tick, instead of counting against nationsPerTick. Tint samples ground height once per claimed chunk, so its cost tracks AREA directly -- a single nation claiming hundreds of chunks in one burst would otherwise do all of that scanning synchronously in the one tick nationsPerTick happened to schedule it on, no matter how low nationsPerTick itself is set. This bounds that regardless of how large a single claim burst is. See tintGroupsPerTick for the (separately paced) step after sampling that turns the samples into markers.").defineInRange("tintCellsPerTick", 150, 10, 5000);
        tintGroupsPerTick = b.comment("Once tint sampling finishes for a nation, adjacent same-height chunks are merged into as few polygons as possible (see the territory layer's marker-count note) -- that merging/polygon-building step is paced at this many merged GROUPS per tick, independently of tintCellsPerTick. On very large, terrain-varied claims this can produce thousands of groups; without its own pacing, turning all of them into markers happened synchronously in one call the moment the last chunk finished sampling, which measured as a real multi-tick-equivalent stall on a large enough claim.").defineInRange("tintGroupsPerTick", 200, 10, 10000);
        villagesPerTick = b.comment("Village territory is paced at this many VILLAGES per tick, independently of nationsPerTick. Villages need no per-block ground-height scanning at all (they render as a single flat decal per region, like a flat-only-dimension nation -- see buildVillageTerritory's doc), so unlike nation territory's four-queue pacing, one queue at village granularity is enough: the only real cost is boundary-tracing (ChunkPolygonBuilder) over a village's own (typically modest) claim count.").defineInRange("villagesPerTick", 10, 1, 500);
        // The mode is stored as a free string, not an enum, so the spec accepts any text. Its
        // meaning is decided only in dimensionEnabled.
        dimensionMode = b.comment("Per-dimension enablement: ALL, INCLUDE (only listed), or EXCLUDE (all but listed).").define("dimensionMode", "ALL");
        // The default list only takes effect after dimensionMode is changed from its default ALL,
        // because ALL returns before the list is read.
        dimensionList = b.comment("Comma-separated dimension ids used by INCLUDE/EXCLUDE, e.g. 'minecraft:overworld,minecraft:the_nether'.")
                .define("dimensionList", "minecraft:the_nether,minecraft:the_end");
        // The default is an empty string. Callers that build links from this must handle the blank
        // case themselves.
        mapWebRootUrl = b.comment("Public BlueMap web root (e.g. https://map.example.com), used to build deep links for the optional Discord integration. Blank disables deep links.").define("mapWebRootUrl", "");
        b.pop();

        // Telemetry switch. It is a single boolean with no range, read through metricsEnabled().
        b.push("metrics");
        metricsEnabled = b.comment(
                "Send anonymous server/player-count usage statistics to bStats (bstats.org), the standard analytics service most Minecraft mods use. "
                + "Only aggregate counts are sent (player count, server count, a few WN-BlueMap feature-usage stats such as which overlays are enabled) -- never player names, UUIDs, IPs, or server addresses. "
                + "This is an additional, mod-specific off switch; bStats also writes its own global opt-out file (config/bStats/config.yml) that applies to every mod on the server, independent of this setting. "
                + "Default true (on by default, matching bStats' own convention), but you may want to turn this off if your server has a strict no-telemetry policy.")
                .define("enabled", true);
        // Closes the last section so the builder is back at the root path when configure builds
        // the spec.
        b.pop();
    }

    /**
     * Each accessor calls get() on its handle every time rather than caching, so a value changed
     * by a config reload is seen on the next call.
     */
    public boolean claimsEnabled() { return claimsEnabled.get(); }
    public boolean warOverlayEnabled() { return warOverlayEnabled.get(); }
    public boolean diplomacyLinesEnabled() { return diplomacyLinesEnabled.get(); }
    public boolean diplomacyLinesDefaultHidden() { return diplomacyLinesDefaultHidden.get(); }
    public boolean villagesEnabled() { return villagesEnabled.get(); }

    /**
     * Double-backed settings are narrowed to float. The ranges are small, mostly 0 to 1, so the
     * lost precision is negligible.
     */
    public float fillOpacity() { return fillOpacity.get().floatValue(); }
    public float lineOpacity() { return lineOpacity.get().floatValue(); }
    public int lineWidth() { return lineWidth.get(); }
    public int shapeMinY() { return shapeMinY.get(); }
    public int shapeMaxY() { return shapeMaxY.get(); }
    public boolean depthTest() { return depthTest.get(); }
    public int borderWallHeight() { return borderWallHeight.get(); }
    public int borderSampleSpacing() { return borderSampleSpacing.get(); }
    public float borderThickness() { return borderThickness.get().floatValue(); }
    public float borderOpacity() { return borderOpacity.get().floatValue(); }
    public boolean tintEnabled() { return tintEnabled.get(); }
    public float tintOpacity() { return tintOpacity.get().floatValue(); }
    public float tintHeightOffset() { return tintHeightOffset.get().floatValue(); }
    public int maxSurfaceScanDepth() { return maxSurfaceScanDepth.get(); }
    public int fullRebuildEvery() { return fullRebuildEvery.get(); }

    /**
     * Colours come back as plain ints in the range 0 to 0xFFFFFF, with no alpha applied. Pairing a
     * colour with an opacity is left to the caller.
     */
    public int warColorRgb() { return warColorRgb.get(); }
    public int warLineWidth() { return warLineWidth.get(); }
    public float warFillOpacity() { return warFillOpacity.get().floatValue(); }
    public float warLineOpacity() { return warLineOpacity.get().floatValue(); }
    /**
     * Returns the mix factor between 0 and 1. At 0.55, for example, the caller gets a weight that
     * tilts a territory colour slightly past halfway toward the war colour.
     */
    public float warClaimsTintMix() { return warClaimsTintMix.get().floatValue(); }
    public int allianceColorRgb() { return allianceColorRgb.get(); }
    public int rivalryColorRgb() { return rivalryColorRgb.get(); }
    public int allianceLineWidth() { return allianceLineWidth.get(); }
    public int rivalryLineWidth() { return rivalryLineWidth.get(); }
    public float diplomacyLineOpacity() { return diplomacyLineOpacity.get().floatValue(); }
    /**
     * This getter sits with the war getters but reads the features.rivalryLines entry. It does not
     * check diplomacyLines itself.
     */
    public boolean rivalryLinesEnabled() { return rivalryLinesEnabled.get(); }

    public float villageFillOpacity() { return villageFillOpacity.get().floatValue(); }
    public float villageLineOpacity() { return villageLineOpacity.get().floatValue(); }
    public int villageLineWidth() { return villageLineWidth.get(); }

    public int siegeRingColorRgb() { return siegeRingColorRgb.get(); }
    public int siegeRingFallenColorRgb() { return siegeRingFallenColorRgb.get(); }
    public int siegeKeepColorRgb() { return siegeKeepColorRgb.get(); }
    public float siegeRingFillOpacity() { return siegeRingFillOpacity.get().floatValue(); }
    public float siegeRingFallenFillOpacity() { return siegeRingFallenFillOpacity.get().floatValue(); }
    public float siegeRingLineOpacity() { return siegeRingLineOpacity.get().floatValue(); }
    public int siegeRingLineWidth() { return siegeRingLineWidth.get(); }
    public int objectiveColorRgb() { return objectiveColorRgb.get(); }
    public float objectiveFillOpacity() { return objectiveFillOpacity.get().floatValue(); }
    public float objectiveLineOpacity() { return objectiveLineOpacity.get().floatValue(); }
    public int objectiveLineWidth() { return objectiveLineWidth.get(); }
    public int objectiveMarkerRadiusBlocks() { return objectiveMarkerRadiusBlocks.get(); }

    /**
     * Labels are returned exactly as stored, untrimmed and possibly empty.
     */
    public String claimsLabel() { return claimsLabel.get(); }
    public String warLabel() { return warLabel.get(); }
    public String diplomacyLabel() { return diplomacyLabel.get(); }
    public String villagesLabel() { return villagesLabel.get(); }

    public int rosterDisplayLimit() { return rosterDisplayLimit.get(); }
    public int relationDisplayLimit() { return relationDisplayLimit.get(); }

    public String discordChannelKey() { return discordChannelKey.get(); }
    public boolean discordWarNotifications() { return discordWarNotifications.get(); }

    /**
     * Returned in milliseconds, between 0 and 60000.
     */
    public int debounceMillis() { return debounceMillis.get(); }
    public boolean metricsEnabled() { return metricsEnabled.get(); }
    public int nationsPerTick() { return nationsPerTick.get(); }
    public int wallRegionsPerTick() { return wallRegionsPerTick.get(); }
    public int tintCellsPerTick() { return tintCellsPerTick.get(); }
    public int tintGroupsPerTick() { return tintGroupsPerTick.get(); }
    public int villagesPerTick() { return villagesPerTick.get(); }
    /**
     * May return the empty default. Nothing here trims it or checks its format.
     */
    public String mapWebRootUrl() { return mapWebRootUrl.get(); }

    /**
     * Decides per dimension id whether overlays apply. Both settings are read fresh on each call,
     * so a reload takes effect immediately, and the list is re-parsed every time rather than
     * cached.
     */
    public boolean dimensionEnabled(String dimensionId) {
        // Trimming and upper-casing with Locale.ROOT let values like " include" or "Exclude"
        // match. Using Locale.ROOT keeps the upper-casing from depending on the server's default
        // locale.
        String mode = dimensionMode.get().trim().toUpperCase(Locale.ROOT);
        // ALL returns before the list is parsed, so the list's contents cannot affect the result
        // in this mode.
        if (mode.equals("ALL")) return true;
        // Splits on commas, trims each entry and drops empty pieces. An empty list string
        // therefore yields an empty set, and "a, ,b" yields {a, b}.
        Set<String> listed = Arrays.stream(dimensionList.get().split(","))
                .map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toSet());
        // Matching is an exact, case-sensitive string comparison against the full id, such as
        // minecraft:the_end.
        boolean inList = listed.contains(dimensionId);
        // Only INCLUDE keeps listed ids, and every other mode string behaves like EXCLUDE. With
        // the default list under EXCLUDE, minecraft:overworld is not listed and returns true,
        // while minecraft:the_end returns false. An empty list under INCLUDE enables nothing.
        return mode.equals("INCLUDE") ? inList : !inList;
    }
}
