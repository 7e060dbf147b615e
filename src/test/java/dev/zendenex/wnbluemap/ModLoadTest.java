/*
 * Puts a config with old key names at the config root and runs a small world without wndiscord. It
 * then checks that the file has moved under warring-nations, that its keys were renamed and are
 * read from there, and that no Discord notice is sent.
 */
package dev.zendenex.wnbluemap;

import static dev.zendenex.wnbluemap.HostFixture.CONFIG;
import static dev.zendenex.wnbluemap.HostFixture.marker;
import static dev.zendenex.wnbluemap.HostFixture.printed;
import static dev.zendenex.wnbluemap.HostFixture.sets;
import static example.ExampleHost.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bluecolored.bluemap.api.markers.ExtrudeMarker;
import de.bluecolored.bluemap.api.math.Color;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Mod load on a server that still has the old config file and no wndiscord. */
class ModLoadTest {

    @Test
    void oldConfigMovesKeysAreRenamedAndDiscordStaysQuietWithoutWndiscord() throws Exception {
        HostFixture.config("wnbluemap-server.toml", """
                [war]
                territoryTintMix = 1.0
                [labels]
                territory = "Realms"
                [behaviour]
                debounceMillis = 50
                """);
        // There is no mods list, so wndiscord is absent and the WarStarted event must not reach
        // Discord.
        HostFixture.run("""
                events = [{type = "WarStarted", attacker = "Carthage", defender = "Avalon"}]
                [[dimensions]]
                id = "minecraft:overworld"
                maps = ["world"]
                [[nations]]
                name = "Avalon"
                color = 0x3366FF
                claims = [[0, 0]]
                [[nations]]
                name = "Carthage"
                claims = [[1, 0]]
                [[wars]]
                name = "War"
                attacker = "Carthage"
                defender = "Avalon"
                """);

        // The old file is gone, and the moved one carries claimsTintMix in place of
        // territoryTintMix.
        assertFalse(Files.exists(CONFIG.resolve("wnbluemap-server.toml")));
        String moved = Files.readString(CONFIG.resolve("warring-nations/wn-bluemap-server.toml"));
        assertTrue(moved.contains("claimsTintMix") && !moved.contains("territoryTintMix"), moved);
        // The renamed keys are read from the registered file.
        assertEquals("Realms", sets("world").get("wnbluemap.territory").getLabel());
        ExtrudeMarker wall = (ExtrudeMarker) marker("world", "wnbluemap.territory",
                "terr_" + id("Avalon") + "_minecraft_overworld_0_0_r1_e1");
        // With the tint mix at 1.0 the wall takes the war colour alone, and Avalon's own 0x3366FF
        // no longer shows.
        assertEquals(new Color(0xFF, 0x30, 0x30, 0.85f), wall.getFillColor());

        // Start-up reports wndiscord's absence and finishes loading with no exception printed.
        assertTrue(printed().contains("wndiscord not installed, Discord integration disabled"));
        assertTrue(printed().contains("Warring Nations BlueMap addon loaded"));
        assertFalse(printed().contains("discord #"));
        assertFalse(printed().contains("Exception"));
    }
}
