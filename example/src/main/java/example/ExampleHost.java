/*
 * Drives the mod through scenario TOML files named on the command line. For each file, load builds
 * the levels, BlueMap worlds, claims, teams, player names and Warring Nations data. The first
 * start then constructs the mod, the server and BlueMap. post replays the file's events, tickFor
 * waits out the debounced rebuild, and dump prints every map's marker sets and markers. The maps
 * field outlives each file while everything else is rebuilt, and load clears and refills the same
 * collections that start hands to the server and BlueMap.
 */
package example;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.flowpowered.math.vector.Vector2d;
import com.flowpowered.math.vector.Vector3d;
import com.mojang.authlib.GameProfile;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.ExtrudeMarker;
import de.bluecolored.bluemap.api.markers.LineMarker;
import de.bluecolored.bluemap.api.markers.Marker;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.ClaimedChunkManager;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.icon.Color4I;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.TeamManager;
import dev.ftb.mods.ftbteams.api.property.TeamProperties;
import dev.zendenex.warringnations.api.ActiveWarView;
import dev.zendenex.warringnations.api.ClaimView;
import dev.zendenex.warringnations.api.NationView;
import dev.zendenex.warringnations.api.ObjectiveProgressView;
import dev.zendenex.warringnations.api.SiegeRingView;
import dev.zendenex.warringnations.api.SiegeStatusView;
import dev.zendenex.warringnations.api.VillageView;
import dev.zendenex.warringnations.api.WarringNationsAPI;
import dev.zendenex.warringnations.api.WnApi;
import dev.zendenex.warringnations.api.WnEvents;
import dev.zendenex.wnbluemap.WnBlueMap;
import dev.zendenex.wnbluemap.config.WnBlueMapConfig;

import java.lang.reflect.RecordComponent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Does the host's part on the stand-ins: loads each scenario file's world into them, starts the
 * mod as NeoForge would (the first time), posts the file's Warring Nations events, ticks the
 * server for the debounce delay plus two seconds, and prints what BlueMap holds.
 *
 * <p>Usage: {@code example/run SERVER_DIR SCENARIO.toml...}, with SERVER_DIR the working directory.
 */
public final class ExampleHost {

    /**
     * Default dimension id when a nation, village or war has no "dimension" key.
     */
    private static final String OVERWORLD = "minecraft:overworld";

    /**
     * Cleared and refilled by each load rather than replaced, because start passes this same
     * instance to the server.
     */
    private final Map<ResourceKey<Level>, ServerLevel> levels = new ConcurrentHashMap<>();
    /**
     * Filled by player() as leaders and members are named, and cleared at the start of each nation
     * pass.
     */
    private final GameProfileCache profiles = new GameProfileCache();
    /**
     * One world per scenario dimension, listing that dimension's maps. It is handed to BlueMapAPI
     * in start and refilled in place by later loads.
     */
    private final List<BlueMapWorld> worlds = new CopyOnWriteArrayList<>();
    /** BlueMap's maps by id, kept across scenarios as BlueMap keeps them while it runs. */
    private final Map<String, BlueMapMap> maps = new ConcurrentHashMap<>();
    /**
     * Null until the first start, which both tickFor and stop need to have run.
     */
    private MinecraftServer server;

    /**
     * Files are handled in argument order against one host, so maps and their markers carry over
     * from file to file, and the stopping event is posted once after the last file.
     */
    public static void main(String[] args) throws Exception {
        ExampleHost host = new ExampleHost();
        for (String arg : args) {
            Path file = Path.of(arg);
            Config scenario = parse(Files.readString(file));
            host.load(scenario);
            host.start();
            host.post(scenario);
            // Waits the debounce delay plus two seconds. For instance, a 1000 ms delay gives about
            // 3000 ms, or roughly 60 ticks.
            host.tickFor(WnBlueMapConfig.get().debounceMillis() + 2000L);
            // Only the file name, not the full path, titles the dump.
            System.out.print(host.dump(file.getFileName().toString()));
        }
        host.stop();
    }

    public static Config parse(String toml) {
        return new TomlParser().parse(toml);
    }

    /** The id a nation, village or war gets from its name. */
    public static UUID id(String name) {
        // Name-based UUID of the UTF-8 bytes, so one name gives the same id every time. This lets
        // relations, events, holders and besiegers refer to an entity by its name.
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    /** A player's id as in offline mode. */
    public static UUID playerId(String name) {
        // Uses the "OfflinePlayer:" prefix of Minecraft's offline-mode ids, so a name maps to the
        // same id a player of that name would have offline.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Null when no scenario so far has listed this map id.
     */
    public BlueMapMap map(String id) {
        return maps.get(id);
    }

    /** Step 1: the scenario's world replaces the one before in every stand-in. */
    public void load(Config s) {
        // The mod list is set only before the first start, so a "mods" key in a later scenario has
        // no effect.
        if (server == null) {
            // A LinkedHashSet keeps the four base mods first and drops any repeat of them from the
            // scenario's list.
            Set<String> mods = new LinkedHashSet<>(List.of(WnBlueMap.MOD_ID, "bluemap", "ftbchunks", "warringnations"));
            mods.addAll(s.getOrElse("mods", List.<String>of()));
            ModList.get().setLoaded(mods);
        }
        levels.clear();
        worlds.clear();
        for (Config d : s.getOrElse("dimensions", List.<Config>of())) {
            String dimId = d.get("id");
            // Ground height for any chunk without a hill entry; 64 when unset.
            int ground = num(d, "ground", 64);
            // Keyed by [chunkX, chunkZ] with the height as the value. A later entry for the same
            // chunk replaces an earlier one.
            Map<List<Integer>, Integer> hills = new HashMap<>();
            for (List<Number> h : d.getOrElse("hills", List.<List<Number>>of())) {
                hills.put(List.of(h.get(0).intValue(), h.get(1).intValue()), h.get(2).intValue());
            }
            ResourceKey<Level> key = dimension(dimId);
            // The shift turns block coordinates into chunk coordinates, flooring negatives. x = 17
            // gives chunk 1 and x = -1 gives chunk -1. The height is that chunk's hill or ground.
            levels.put(key, new ServerLevel(key, (x, z) -> hills.getOrDefault(List.of(x >> 4, z >> 4), ground)));
            List<BlueMapMap> dimMaps = new ArrayList<>();
            for (String mapId : d.getOrElse("maps", List.<String>of())) {
                // computeIfAbsent reuses a map made by an earlier scenario, markers included. Two
                // dimensions listing the same id share one map object.
                dimMaps.add(maps.computeIfAbsent(mapId, BlueMapMap::new));
            }
            worlds.add(new BlueMapWorld(dimId, dimMaps));
        }

        // Fresh API objects are built here and installed only at the end of load, once they are
        // fully populated.
        WarringNationsAPI wn = new WarringNationsAPI();
        ClaimedChunkManager claims = new ClaimedChunkManager();
        TeamManager teams = new TeamManager();
        profiles.clear();
        for (Config n : s.getOrElse("nations", List.<Config>of())) {
            String name = n.get("name");
            UUID id = id(name);
            // A missing "claims" list gives no cells, so the nation owns no chunks and its claim
            // count is 0.
            List<ClaimView> cells = claimViews(n.getOrElse("dimension", OVERWORLD), n.get("claims"));
            for (ClaimView c : cells) {
                claims.claim(new ClaimedChunk(id, new ChunkDimPos(dimension(c.dimension()), c.chunkX(), c.chunkZ())));
            }
            // Colour defaults to 0, which ColorUtil.isUnsetColor treats as no colour.
            int color = num(n, "color", 0);
            Team team = new Team(id);
            team.setProperty(TeamProperties.COLOR, Color4I.rgb(color));
            teams.add(team);
            // A member listed twice is kept once.
            Set<UUID> members = new LinkedHashSet<>();
            for (String member : n.getOrElse("members", List.<String>of())) {
                members.add(player(member));
            }
            // The claim count passed is the number of cells. A missing leader becomes a null id
            // through player().
            wn.addNation(new NationView(id, name, color, num(n, "level", 1), player(n.get("leader")), members,
                    cells.size(), n.get("capital"), n.get("tier"), num(n, "tierWeight", 0)), n.get("bloc"));
            // The target id comes from the listed name whether or not that nation is defined in
            // the scenario.
            n.getOrElse("allies", List.<String>of()).forEach(a -> wn.setRelation(id, id(a), "ALLY"));
            n.getOrElse("enemies", List.<String>of()).forEach(e -> wn.setRelation(id, id(e), "ENEMY"));
        }
        for (Config v : s.getOrElse("villages", List.<Config>of())) {
            String name = v.get("name");
            String nation = v.get("nation");
            String besieger = v.get("besiegedBy");
            List<ClaimView> cells = claimViews(v.getOrElse("dimension", OVERWORLD), v.get("claims"));
            // A missing nation or besiegedBy stays null rather than being turned into an id. The
            // member count defaults to 1.
            wn.addVillage(new VillageView(id(name), name, nation == null ? null : id(nation), player(v.get("leader")),
                    num(v, "members", 1), cells.size()), cells, besieger == null ? null : id(besieger));
        }
        for (Config w : s.getOrElse("wars", List.<Config>of())) {
            String dim = w.getOrElse("dimension", OVERWORLD);
            String attacker = w.get("attacker");
            String defender = w.get("defender");
            // Minutes become milliseconds, so 5 gives 300000. A war is fighting unless "fighting"
            // is false.
            ActiveWarView war = new ActiveWarView(id(w.get("name")), id(attacker), attacker, id(defender), defender,
                    w.get("model"), w.getOrElse("fighting", true), num(w, "attackerScore", 0),
                    num(w, "defenderScore", 0), num(w, "minutes", 0) * 60_000L);
            SiegeStatusView siege = null;
            List<Number> keep = w.get("keep");
            // A siege exists only when "keep" is set, given as [chunkX, chunkZ]. Without it, any
            // "rings" are ignored and the siege stays null.
            if (keep != null) {
                List<SiegeRingView> rings = new ArrayList<>();
                for (Config r : w.getOrElse("rings", List.<Config>of())) {
                    rings.add(new SiegeRingView(num(r, "index", 1), r.getOrElse("fallen", false), claimViews(dim, r.get("chunks"))));
                }
                siege = new SiegeStatusView(new ClaimView(dim, keep.get(0).intValue(), keep.get(1).intValue()), rings,
                        num(w, "keepHeldTicks", 0));
            }
            List<ObjectiveProgressView> objectives = new ArrayList<>();
            for (Config o : w.getOrElse("objectives", List.<Config>of())) {
                List<Number> site = o.get("site");
                String holder = o.get("holder");
                // Site and holder are optional and stay null when absent; other numbers default to
                // 0.
                objectives.add(new ObjectiveProgressView(num(o, "index", 0), o.get("type"), num(o, "tier", 0),
                        site == null ? null : new ClaimView(dim, site.get(0).intValue(), site.get(1).intValue()),
                        holder == null ? null : id(holder), num(o, "health", 0), num(o, "waypoint", 0),
                        o.getOrElse("resolved", false)));
            }
            wn.addWar(war, siege, objectives);
        }
        // Installs the new data in the API holders, so nothing from the previous scenario stays
        // reachable through them.
        WnApi.set(wn);
        FTBChunksAPI.api().setManager(claims);
        FTBTeamsAPI.api().setManager(teams);
    }

    /**
     * Step 2, the first time only: FML constructs the mod, the server starts, and BlueMap comes up
     * after it.
     */
    public void start() {
        // Later scenarios reuse the running server and BlueMap, so the mod is constructed and
        // ServerStartedEvent is posted once per host.
        if (server != null) {
            return;
        }
        new WnBlueMap(BusBuilder.builder().build(), new ModContainer());
        server = new MinecraftServer(levels, profiles);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        // BlueMap is enabled last, after the server-started event, matching a server where BlueMap
        // comes up once the server runs.
        BlueMapAPI.enable(new BlueMapAPI(worlds));
    }

    /** Step 3: posts the scenario's events on WnEvents, in order. */
    public void post(Config s) throws ReflectiveOperationException {
        for (Config e : s.getOrElse("events", List.<Config>of())) {
            // The "type" key names a nested class of WnEvents. An unknown name throws
            // ClassNotFoundException and stops the run.
            Class<?> type = Class.forName(WnEvents.class.getName() + "$" + e.get("type"));
            RecordComponent[] components = type.getRecordComponents();
            Class<?>[] types = new Class<?>[components.length];
            Object[] args = new Object[components.length];
            // Each record component takes the event key of the same name. UUIDs come from names
            // through id(), ints and longs are narrowed from TOML numbers, and other values pass
            // as parsed. A missing key gives null, which newInstance rejects for a primitive
            // component.
            for (int i = 0; i < components.length; i++) {
                types[i] = components[i].getType();
                Object raw = e.get(components[i].getName());
                args[i] = raw == null ? null
                        : types[i] == UUID.class ? id((String) raw)
                        : types[i] == int.class ? ((Number) raw).intValue()
                        : types[i] == long.class ? ((Number) raw).longValue()
                        : raw;
            }
            // The record's canonical constructor is found by component types in declaration order.
            WnEvents.post(type.getDeclaredConstructor(types).newInstance(args));
        }
    }

    /** Step 4: ticks the server 20 times a second for {@code millis}. */
    public void tickFor(long millis) throws InterruptedException {
        // Timed by wall clock, so slow ticks mean fewer than 20 per second, since each loop also
        // sleeps 50 ms.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            server.tick();
            Thread.sleep(50);
        }
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    /** What BlueMap holds: maps, marker sets and markers, each sorted by id. */
    public String dump(String title) {
        StringBuilder out = new StringBuilder("== ").append(title).append('\n');
        // TreeMap copies sort by id and include maps from earlier scenarios that the current file
        // does not list.
        for (BlueMapMap map : new TreeMap<>(maps).values()) {
            out.append("map ").append(map.getId()).append('\n');
            for (Map.Entry<String, MarkerSet> se : new TreeMap<>(map.getMarkerSets()).entrySet()) {
                MarkerSet set = se.getValue();
                out.append("set ").append(se.getKey()).append(" \"").append(set.getLabel()).append("\" hidden=")
                        .append(set.isDefaultHidden()).append(" markers=").append(set.getMarkers().size()).append('\n');
                for (Map.Entry<String, Marker> me : new TreeMap<>(set.getMarkers()).entrySet()) {
                    dumpMarker(out, me.getKey(), me.getValue());
                }
            }
        }
        return out.toString();
    }

    private static void dumpMarker(StringBuilder out, String id, Marker m) {
        // Line markers keep fill "-" and holes 0, since only the shape and extrude branches set
        // them.
        String kind, y, fill = "-", points;
        int holes = 0;
        if (m instanceof ShapeMarker s) {
            kind = "shape";
            y = num(s.getShapeY());
            fill = color(s.getFillColor());
            holes = s.getHoles().size();
            points = points(s.getShape());
        } else if (m instanceof ExtrudeMarker e) {
            kind = "extrude";
            y = num(e.getShapeMinY()) + ".." + num(e.getShapeMaxY());
            fill = color(e.getFillColor());
            holes = e.getHoles().size();
            points = points(e.getShape());
        } else {
            // Any marker that is neither a shape nor an extrude is cast to LineMarker, and any
            // other type throws ClassCastException.
            LineMarker l = (LineMarker) m;
            kind = "line";
            // The Y range over all points: heights 64 and 70 give "64..70", equal heights give
            // "64", and a line with no points gives 0.
            double min = l.getLine().points().stream().mapToDouble(Vector3d::getY).min().orElse(0);
            double max = l.getLine().points().stream().mapToDouble(Vector3d::getY).max().orElse(0);
            y = min == max ? num(min) : num(min) + ".." + num(max);
            points = l.getLine().points().stream().map(p -> num(p.getX()) + "," + num(p.getY()) + "," + num(p.getZ()))
                    .collect(Collectors.joining(" "));
        }
        out.append("marker ").append(id).append(' ').append(kind).append(" \"").append(m.getLabel()).append("\" y=")
                .append(y).append(" fill=").append(fill).append(" line=").append(color(m.getLineColor()))
                .append(" width=").append(m.getLineWidth()).append(" depth=").append(m.isDepthTestEnabled())
                .append(" holes=").append(holes).append(" points=").append(points).append('\n');
        if (m.getDetail() != null) {
            out.append("detail ").append(m.getDetail()).append('\n');
        }
    }

    private static String points(Shape shape) {
        // Shape points are 2D, so each prints as x,z.
        return shape.points().stream().map((Vector2d p) -> num(p.getX()) + "," + num(p.getY()))
                .collect(Collectors.joining(" "));
    }

    private static String color(Color c) {
        return c == null ? "-" : String.format("#%02X%02X%02X@%s", c.red(), c.green(), c.blue(), num(c.alpha()));
    }

    /** At most two decimals, no trailing zeros. */
    private static String num(double v) {
        // 12.345 gives "12.35", 64.0 gives "64" and 100.0 gives "100". toPlainString stops the
        // stripped scale from printing 100 as "1E+2".
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static int num(Config c, String key, int fallback) {
        // The fallback is used only when the key is absent. A present non-numeric value fails the
        // Number cast.
        return c.<Number>getOrElse(key, fallback).intValue();
    }

    private UUID player(String name) {
        // A missing name gives a null id and adds no profile.
        if (name == null) {
            return null;
        }
        UUID id = playerId(name);
        profiles.add(new GameProfile(id, name));
        return id;
    }

    private static ResourceKey<Level> dimension(String id) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(id));
    }

    private static List<ClaimView> claimViews(String dim, List<List<Number>> cells) {
        List<ClaimView> out = new ArrayList<>();
        // A null list of cells gives no claims. Each cell is read as [chunkX, chunkZ] in the given
        // dimension.
        for (List<Number> c : cells == null ? List.<List<Number>>of() : cells) {
            out.add(new ClaimView(dim, c.get(0).intValue(), c.get(1).intValue()));
        }
        return out;
    }
}
