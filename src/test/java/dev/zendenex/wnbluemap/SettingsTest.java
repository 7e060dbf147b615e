/*
 * Starts one server with many non-default settings and a map whose config turns off the
 * perspective and free-flight views. It then checks that each setting shows in markers, popups or
 * printed output. All three tests only read the state left by startServer, so they pass in any
 * order.
 */
package dev.zendenex.wnbluemap;

import static dev.zendenex.wnbluemap.HostFixture.CONFIG;
import static dev.zendenex.wnbluemap.HostFixture.marker;
import static dev.zendenex.wnbluemap.HostFixture.markers;
import static dev.zendenex.wnbluemap.HostFixture.printed;
import static dev.zendenex.wnbluemap.HostFixture.sets;
import static example.ExampleHost.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bluecolored.bluemap.api.markers.ExtrudeMarker;
import de.bluecolored.bluemap.api.markers.Marker;
import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Color;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A server run whose owner changed the settings, with wndiscord installed and a flat-only map. */
class SettingsTest {

    @BeforeAll
    static void startServer() throws Exception {
        // The second path and text pair is a BlueMap map config for "flat"; turning off both 3D
        // views makes it the flat-only map.
        HostFixture.config("warring-nations/wn-bluemap-server.toml", """
                [features]
                diplomacyLinesDefaultHidden = false
                rivalryLines = false
                [style]
                borderWallHeight = 8
                fillOpacity = 0.5
                [war]
                colorRgb = 0x00FF00
                [labels]
                claims = "Kingdoms"
                [popup]
                rosterDisplayLimit = 1
                [discord]
                warNotifications = false
                [behaviour]
                debounceMillis = 50
                dimensionMode = "EXCLUDE"
                dimensionList = "minecraft:the_nether"
                [metrics]
                enabled = false
                """, "bluemap/maps/flat.conf", """
                enable-perspective-view: false
                enable-free-flight-view: false
                """);
        // Avalon has three members, one ally and one enemy. Endra's two joined claims lie in the
        // end, which is shown only on the flat map. Nethra sits in the excluded nether.
        HostFixture.run("""
                mods = ["wndiscord"]
                events = [{type = "WarStarted", attacker = "Carthage", defender = "Avalon"}]
                [[dimensions]]
                id = "minecraft:overworld"
                maps = ["world"]
                [[dimensions]]
                id = "minecraft:the_nether"
                maps = ["nether"]
                [[dimensions]]
                id = "minecraft:the_end"
                maps = ["flat"]
                [[nations]]
                name = "Avalon"
                color = 0x3366FF
                leader = "Alice"
                members = ["Alice", "Bob", "Cy"]
                allies = ["Brittany"]
                enemies = ["Carthage"]
                claims = [[0, 0]]
                [[nations]]
                name = "Carthage"
                claims = [[1, 0]]
                [[nations]]
                name = "Brittany"
                claims = [[-2, 0]]
                [[nations]]
                name = "Nethra"
                dimension = "minecraft:the_nether"
                claims = [[0, 0]]
                [[nations]]
                name = "Endra"
                color = 0x3366FF
                dimension = "minecraft:the_end"
                claims = [[0, 0], [1, 0]]
                [[wars]]
                name = "War"
                attacker = "Carthage"
                defender = "Avalon"
                """);
    }

    @Test
    void settingsTakeEffectWhereTheCodeReadsThem() {
        assertEquals("Kingdoms", sets("world").get("wnbluemap.territory").getLabel());
        ExtrudeMarker wall = (ExtrudeMarker) marker("world", "wnbluemap.territory",
                "terr_" + id("Avalon") + "_minecraft_overworld_0_0_r1_e1");
        // borderWallHeight 8 puts the wall top at 72, eight blocks above the flat ground of 64.
        assertEquals(64 + 8, wall.getShapeMaxY());
        // rosterDisplayLimit 1 shows one of three members and folds the other two into "+ 2 more".
        assertTrue(wall.getDetail().contains("+ 2 more"));
        ExtrudeMarker front = (ExtrudeMarker) marker("world", "wnbluemap.war", "war_" + id("Avalon"));
        // The frontline takes the configured green war colour.
        assertEquals(new Color(0, 0xFF, 0, 0.45f), front.getFillColor());
        assertFalse(sets("world").get("wnbluemap.diplomacy").isDefaultHidden());
        // With rivalryLines off, only the alliance line remains; with diplomacyLinesDefaultHidden
        // false, the set is shown.
        assertTrue(markers("world", "wnbluemap.diplomacy").values().stream().allMatch(l -> l.getLabel().contains("↔")));
        assertEquals(1, markers("world", "wnbluemap.diplomacy").size());
        // dimensionMode EXCLUDE with the nether listed leaves the nether map without any of this
        // mod's sets.
        assertTrue(sets("nether").isEmpty(), "the nether is excluded");
    }

    @Test
    void flatOnlyMapGetsFlatShapesAndNoTint() {
        Map<String, Marker> flat = markers("flat", "wnbluemap.territory");
        // Endra's two chunks become one flat shape keyed with _flat and filled with its colour at
        // fillOpacity 0.5; no tint marker is added beside it.
        assertEquals(1, flat.size());
        ShapeMarker shape = (ShapeMarker) flat.get("terr_" + id("Endra") + "_minecraft_the_end_0_0_flat");
        assertEquals(new Color(0x33, 0x66, 0xFF, 0.5f), shape.getFillColor());
        assertTrue(shape.getDetail().contains("2 chunks"));
    }

    @Test
    void warNotificationsOffAndMetricsOffStayQuiet() {
        // wndiscord is detected, but warNotifications off keeps the WarStarted notice from being
        // posted; metrics off leaves no bStats folder.
        assertTrue(printed().contains("wndiscord detected, Discord integration armed"));
        assertFalse(printed().contains("discord #"));
        assertTrue(printed().contains("bStats metrics disabled (metrics.enabled = false)"));
        assertFalse(Files.exists(CONFIG.resolve("bStats")));
    }
}
