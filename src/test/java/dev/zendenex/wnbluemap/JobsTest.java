/*
 * Starts one server from the WORLD description, then checks in a fixed order what the addon builds
 * on the BlueMap maps and what it prints. Every test reads the same shared state through
 * HostFixture's static helpers (sets, markers, printed), so order matters. The live-update test
 * reruns the world with changes, and the last test stops the host, so any test placed after them
 * would see that altered state. rect and points turn corner lists into order-free sets of "x,z"
 * strings, so shapes compare equal whichever vertex the polygon starts from.
 */
package dev.zendenex.wnbluemap;

import static dev.zendenex.wnbluemap.HostFixture.HOST;
import static dev.zendenex.wnbluemap.HostFixture.marker;
import static dev.zendenex.wnbluemap.HostFixture.markers;
import static dev.zendenex.wnbluemap.HostFixture.printed;
import static dev.zendenex.wnbluemap.HostFixture.run;
import static dev.zendenex.wnbluemap.HostFixture.sets;
import static example.ExampleHost.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.flowpowered.math.vector.Vector2d;
import com.flowpowered.math.vector.Vector3d;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.ExtrudeMarker;
import de.bluecolored.bluemap.api.markers.LineMarker;
import de.bluecolored.bluemap.api.markers.Marker;
import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Color;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The jobs of one server run with wndiscord installed, through the mod as NeoForge joins it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {

    /**
     * Marker-key suffix for the overworld; A is the key prefix of Avalon's overworld territory
     * markers, to which chunk and part suffixes are appended.
     */
    static final String OW = "_minecraft_overworld";
    static final String A = "terr_" + id("Avalon") + OW;
    /**
     * Avalon's eight claims form a 3×3 ring around the unclaimed chunk (1, 1), and Carthage
     * touches its east side at (3, 0) and (3, 1). Nethra is the only nation in the nether. The
     * expected numbers in later tests are traced from these values.
     */
    static final String WORLD = """
            mods = ["wndiscord"]
            events = [{type = "ClaimChanged"}]
            [[dimensions]]
            id = "minecraft:overworld"
            hills = [[1, 3, 70]]
            maps = ["world"]
            [[dimensions]]
            id = "minecraft:the_nether"
            maps = ["nether"]
            [[nations]]
            name = "Avalon"
            color = 0x3366FF
            leader = "Alice"
            members = ["Alice", "Bob", "Cy", "Di", "Ed", "Flo", "Gus", "Hal", "Ivy"]
            capital = "Camelot"
            tier = "Kingdom"
            tierWeight = 3
            bloc = "Northern Pact"
            allies = ["Brittany"]
            enemies = ["Carthage"]
            claims = [[0, 0], [1, 0], [2, 0], [0, 1], [2, 1], [0, 2], [1, 2], [2, 2]]
            [[nations]]
            name = "Carthage"
            color = 0xCC3333
            leader = "Hanno"
            claims = [[3, 0], [3, 1], [3, 3]]
            [[nations]]
            name = "Brittany"
            color = 0x22AA22
            leader = "Erwan"
            claims = [[-3, 0]]
            [[nations]]
            name = "Nethra"
            color = 0x884400
            leader = "Nyx"
            dimension = "minecraft:the_nether"
            claims = [[0, 0]]
            [[villages]]
            name = "Oakridge"
            nation = "Avalon"
            leader = "Bob"
            members = 3
            besiegedBy = "Carthage"
            claims = [[10, 10]]
            [[wars]]
            name = "Siege of Avalon"
            attacker = "Carthage"
            defender = "Avalon"
            model = "CONQUEST"
            attackerScore = 12
            defenderScore = 7
            minutes = 95
            keep = [1, 2]
            rings = [{index = 1, fallen = true, chunks = [[0, 2]]}, {index = 2, fallen = false, chunks = [[2, 2]]}]
            objectives = [{index = 0, type = "CAPTURE_POINT", site = [0, 0], holder = "Carthage"}]
            """;

    @BeforeAll
    static void startServer() throws Exception {
        // The config is written before run, so the 100 ms debounce and the map link are in force
        // from the first rebuild on.
        HostFixture.config("warring-nations/wn-bluemap-server.toml",
                "[behaviour]\ndebounceMillis = 100\nmapWebRootUrl = \"http://localhost:8100\"\n");
        run(WORLD);
    }

    @Test
    @Order(1)
    void serverStartSummarisesStartsMetricsAndRebuildsWhenBlueMapComesUp() throws Exception {
        // BlueMap is not up yet when the summary prints; the mods list is what makes wndiscord
        // connected.
        assertTrue(printed().contains("addon ready: wn-core=connected, BlueMap=not connected yet, wndiscord=connected,"
                + " claims=true, warOverlay=true, villages=true, diplomacyLines=true"));
        assertTrue(printed().contains("bStats metrics enabled"));
        assertTrue(Files.exists(HostFixture.CONFIG.resolve("bStats/config.yml")));
        // Each of the four layers gets its own marker set on the overworld map.
        assertEquals(Set.of("wnbluemap.territory", "wnbluemap.war", "wnbluemap.diplomacy", "wnbluemap.villages"),
                sets("world").keySet());

        // A BlueMap reload hands over new, empty maps: the rebuild it requests fills them.
        BlueMapAPI before = BlueMapAPI.getInstance().orElseThrow();
        BlueMapMap reloaded = new BlueMapMap("world");
        BlueMapAPI.disable();
        BlueMapAPI.enable(new BlueMapAPI(List.of(new BlueMapWorld("minecraft:overworld", List.of(reloaded)))));
        // Ticking 1100 ms leaves room for the 100 ms debounce before the requested rebuild fills
        // the fresh map.
        HOST.tickFor(1100);
        assertEquals(4, reloaded.getMarkerSets().size());
        // Putting the first API back lets the later tests read the maps built at start-up.
        BlueMapAPI.enable(before);
    }

    @Test
    @Order(2)
    void nationsLayerHasGroundFollowingWallsTintAndPopup() {
        assertEquals("Nations", sets("world").get("wnbluemap.territory").getLabel());
        List<ExtrudeMarker> walls = markers("world", "wnbluemap.territory").entrySet().stream()
                .filter(e -> e.getKey().startsWith(A + "_0_0_r")).map(e -> (ExtrudeMarker) e.getValue()).toList();
        // Walls start at the ground under them, 70 on the hill and 64 on flat land, and rise 4
        // blocks from there.
        assertTrue(walls.stream().anyMatch(w -> w.getShapeMinY() == 70 && w.getShapeMaxY() == 74), "wall on the hill");
        assertTrue(walls.stream().anyMatch(w -> w.getShapeMinY() == 64 && w.getShapeMaxY() == 68));
        assertTrue(walls.stream().anyMatch(w -> w.getLabel().equals("🏳 Avalon")));
        // At war: the war colour is mixed into Avalon's own.
        assertEquals(new Color(0xA3, 0x48, 0x8D, 0.85f), walls.get(0).getFillColor());

        // The tint lies at 65, one block above the flat ground the walls start from; its single
        // hole is chunk (1, 1), the gap inside the ring.
        ShapeMarker tint = (ShapeMarker) marker("world", "wnbluemap.territory", A + "_tint");
        assertEquals(65, tint.getShapeY());
        assertEquals(1, tint.getHoles().size(), "the unclaimed middle chunk");

        // The first non-null detail is taken, since the popup is read from whichever wall carries
        // one.
        String popup = walls.stream().map(Marker::getDetail).filter(d -> d != null).findFirst().orElseThrow();
        // Worked values: 8 chunks of 16×16 make 2048 blocks², shown as 2.0K; the ring spans blocks
        // 0 to 48, so its centre is X 24, Z 24; of nine members, one is folded into "+ 1 more".
        for (String part : List.of("Region #1 · Overworld", "Kingdom · ×3 war power", "8 chunks", "2.0K blocks²",
                "X 24, Z 24", "Camelot", "Northern Pact", "Members (9)", "+ 1 more", "Brittany", "Carthage",
                "This nation is at war")) {
            assertTrue(popup.contains(part), part);
        }
    }

    @Test
    @Order(3)
    void activeWarsLayerHasFrontlinesSiegeAndObjectives() {
        // Frontline: exactly the own chunks beside an enemy's; Carthage's chunk (3,3) only touches a corner.
        ExtrudeMarker avalon = (ExtrudeMarker) marker("world", "wnbluemap.war", "war_" + id("Avalon"));
        // Avalon's (2, 0) and (2, 1) border Carthage, so its front covers x 32 to 48 and z 0 to
        // 32; Carthage's matching pair gives x 48 to 64.
        assertEquals(rect(32, 0, 48, 32), points(avalon.getShape().points()));
        ExtrudeMarker carthage = (ExtrudeMarker) marker("world", "wnbluemap.war", "war_" + id("Carthage"));
        assertEquals(rect(48, 0, 64, 32), points(carthage.getShape().points()));
        // Carthage attacks with 12 and Avalon defends with 7, so Avalon is behind and Carthage
        // leading; 95 minutes prints as 1h.
        assertTrue(avalon.getDetail().contains("<b>7</b>") && avalon.getDetail().contains("behind"));
        assertTrue(carthage.getDetail().contains("leading"));
        assertTrue(avalon.getDetail().contains("Conquest · 1h in") && avalon.getDetail().contains("1 of 2 rings fallen"));

        String war = id("Siege of Avalon") + OW;
        // Siege and objective marker keys end with the war's id plus the overworld suffix.
        ShapeMarker keep = (ShapeMarker) marker("world", "wnbluemap.war", "siege_keep_" + war);
        assertTrue(keep.getDetail().contains("Siege keep · vs Carthage") && keep.getDetail().contains("Behind 2 rings"));
        ShapeMarker fallen = (ShapeMarker) marker("world", "wnbluemap.war", "siege_ring1_" + war);
        ShapeMarker standing = (ShapeMarker) marker("world", "wnbluemap.war", "siege_ring2_" + war);
        // Ring 1 has fallen and is drawn in faint grey, while ring 2 still stands in the stronger
        // orange.
        assertEquals(new Color(0x70, 0x70, 0x70, 0.18f), fallen.getFillColor());
        assertEquals(new Color(0xFF, 0xA0, 0x30, 0.35f), standing.getFillColor());
        ShapeMarker objective = (ShapeMarker) marker("world", "wnbluemap.war", "objective_0_" + war);
        // The objective at site [0, 0] is a 10-block square from 3 to 13, centred on 8, 8.
        assertEquals(rect(3, 3, 13, 13), points(objective.getShape().points()));
        assertTrue(objective.getDetail().contains("Held by Carthage"));
    }

    @Test
    @Order(4)
    void diplomacyLayerLinksAnchorsAndStartsHidden() {
        // The diplomacy set starts hidden, but it still holds its lines.
        assertTrue(sets("world").get("wnbluemap.diplomacy").isDefaultHidden());
        List<Marker> lines = List.copyOf(markers("world", "wnbluemap.diplomacy").values());
        // There are two lines: Avalon to Brittany as allies and Avalon to Carthage as enemies; no
        // relation links Brittany and Carthage.
        assertEquals(2, lines.size());
        LineMarker ally = (LineMarker) lines.stream().filter(l -> l.getLabel().contains("↔")).findFirst().orElseThrow();
        LineMarker rival = (LineMarker) lines.stream().filter(l -> l.getLabel().contains("⚔")).findFirst().orElseThrow();
        // Anchors sit at height 74. Avalon's ring gives 24, 24 and Brittany's lone chunk (-3, 0)
        // gives -40, 8. Carthage's z of 16 is the middle of its joined chunks (3, 0) and (3, 1),
        // not of all three claims, since (3, 3) stands apart. Sets are compared because the line's
        // direction is not fixed.
        assertEquals(Set.of(new Vector3d(24, 74, 24), new Vector3d(-40, 74, 8)), Set.copyOf(ally.getLine().points()));
        assertEquals(Set.of(new Vector3d(24, 74, 24), new Vector3d(56, 74, 16)), Set.copyOf(rival.getLine().points()));
        assertTrue(ally.getDetail().contains("Alliance"));
    }

    @Test
    @Order(5)
    void villagesLayerShowsEachVillageWithPopup() {
        ShapeMarker village = (ShapeMarker) marker("world", "wnbluemap.villages", "vill_" + id("Oakridge"));
        assertEquals("⌂ Oakridge", village.getLabel());
        // Oakridge's single claim (10, 10) covers blocks 160 to 176 on both axes.
        assertEquals(rect(160, 160, 176, 176), points(village.getShape().points()));
        for (String part : List.of("Village of Avalon", "Bob", "3 members", "Under siege by Carthage")) {
            assertTrue(village.getDetail().contains(part), part);
        }
    }

    @Test
    @Order(6)
    void liveUpdatesFollowEventsCachesAndColours() throws Exception {
        // A claim added with no claim event stays out (cached); Brittany's new colour is caught anyway.
        String changed = WORLD.replace("[2, 2]]\n[[nations]]", "[2, 2], [6, 6]]\n[[nations]]")
                .replace("0x22AA22", "0x2222AA");
        // The event is swapped for one that is not about claims, so the cached claims stay while
        // the new colour still reaches Brittany's wall.
        run(changed.replace("{type = \"ClaimChanged\"}", "{type = \"VillageRenamed\", villageId = \"Oakridge\"}"));
        assertFalse(markers("world", "wnbluemap.territory").keySet().stream().anyMatch(k -> k.startsWith(A + "_6_6")));
        ExtrudeMarker brittany = (ExtrudeMarker) markers("world", "wnbluemap.territory").get(
                "terr_" + id("Brittany") + OW + "_-3_0_r1_e1_w1");
        assertEquals(new Color(0x22, 0x22, 0xAA, 0.85f), brittany.getFillColor());

        // A ClaimChanged event naming Avalon drops its cached claims, so (6, 6) now appears.
        run(changed.replace("{type = \"ClaimChanged\"}", "{type = \"ClaimChanged\", owner = \"Avalon\"}"));
        assertTrue(markers("world", "wnbluemap.territory").keySet().stream().anyMatch(k -> k.startsWith(A + "_6_6")));

        // The nether loses its only nation: its map loses this mod's sets.
        assertFalse(sets("nether").isEmpty());
        // Cutting from Nethra's header up to the villages section removes Nethra alone, the
        // nether's only nation.
        run(changed.substring(0, changed.indexOf("[[nations]]\nname = \"Nethra\""))
                + changed.substring(changed.indexOf("[[villages]]")));
        assertTrue(sets("nether").isEmpty());
    }

    @Test
    @Order(7)
    void discordGetsEachNoticeWithTheMapLink() throws Exception {
        // Eight events are posted in one batch, and each yields one Discord line in the same
        // order.
        HostFixture.post("""
                events = [
                  {type = "WarStarted", attacker = "Carthage", defender = "Avalon"},
                  {type = "WarEnded", attacker = "Carthage", defender = "Avalon", winner = "Avalon"},
                  {type = "SiegeRingFallen", attacker = "Carthage", defender = "Avalon", ringIndex = 1},
                  {type = "SiegeRingRelieved", attacker = "Carthage", defender = "Avalon", ringIndex = 2},
                  {type = "SiegeKeepHoldPhaseEntered", attacker = "Carthage", defender = "Avalon"},
                  {type = "VillageSiegeStarted", villageId = "Oakridge", attacker = "Carthage"},
                  {type = "VillageSiegeLifted", villageId = "Oakridge", attacker = "Carthage"},
                  {type = "PresetApplied", nationId = "Avalon", presetDisplayName = "Rome", collection = "Classics", \
                era = "Antiquity", changedFields = ["flag"], treasuryCredited = 500, rolesCreated = ["Consul"]},
                ]
                """);
        List<String> lines = printed().lines().filter(l -> l.startsWith("discord #bluemap: ")).toList();
        assertEquals(8, lines.size());
        // Each notice ends with the mapWebRootUrl written in startServer.
        assertTrue(lines.stream().allMatch(l -> l.endsWith(" http://localhost:8100")));
        // Index 2 is the third event, SiegeRingFallen; index 5 is VillageSiegeStarted and index 7
        // is PresetApplied.
        assertTrue(lines.get(2).contains("Carthage broke wall ring 1 of Avalon"));
        assertTrue(lines.get(5).contains("besieges Oakridge"));
        assertTrue(lines.get(7).contains("Avalon applied Rome (Classics, Antiquity)"));
    }

    @Test
    @Order(8)
    void serverStopEndsRebuilds() throws Exception {
        // After stop, a rerun with Avalon renamed must change nothing: markers under the old
        // prefix A remain, which shows that no rebuild ran.
        HOST.stop();
        run(WORLD.replace("name = \"Avalon\"", "name = \"Avalonia\""));
        assertTrue(markers("world", "wnbluemap.territory").keySet().stream().anyMatch(k -> k.startsWith(A)));
    }

    private static Set<String> rect(int x1, int z1, int x2, int z2) {
        // Corners of the block rectangle from (x1, z1) to (x2, z2), as "x,z" strings.
        return Set.of(x1 + "," + z1, x2 + "," + z1, x2 + "," + z2, x1 + "," + z2);
    }

    private static Set<String> points(List<Vector2d> points) {
        // Each point is cut to int and collected into a set, so vertex order and the starting
        // vertex do not affect the comparison.
        return points.stream().map(p -> (int) p.getX() + "," + (int) p.getY()).collect(Collectors.toSet());
    }
}
