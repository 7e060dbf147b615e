package dev.zendenex.wnbluemap;

import com.electronwill.nightconfig.core.Config;

import de.bluecolored.bluemap.api.markers.Marker;
import de.bluecolored.bluemap.api.markers.MarkerSet;

import dev.zendenex.wnbluemap.config.WnBlueMapConfig;

import example.ExampleHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

/**
 * One server run per test class (each runs in its own JVM, in the server folder target/server):
 * the example host on the stand-ins, with everything printed (logs, Discord lines) also captured.
 */
public final class HostFixture {

    static final Path CONFIG = Path.of("config").toAbsolutePath();
    static final ExampleHost HOST = new ExampleHost();
    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();

    static {
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
    }

    private HostFixture() {
    }

    /** Empties the config folder, then writes each {@code path, content} pair under it. */
    public static void config(String... pathsAndContents) throws IOException {
        if (Files.exists(CONFIG)) {
            try (Stream<Path> files = Files.walk(CONFIG)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            Path file = CONFIG.resolve(pathsAndContents[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, pathsAndContents[i + 1]);
        }
    }

    /** Loads the scenario (starting the mod the first time), posts its events and ticks past the rebuild. */
    static void run(String scenario) throws Exception {
        Config s = ExampleHost.parse(scenario);
        HOST.load(s);
        HOST.start();
        HOST.post(s);
        HOST.tickFor(WnBlueMapConfig.get().debounceMillis() + 1000L);
    }

    static void post(String events) throws ReflectiveOperationException {
        HOST.post(ExampleHost.parse(events));
    }

    static Map<String, MarkerSet> sets(String mapId) {
        return HOST.map(mapId).getMarkerSets();
    }

    static Map<String, Marker> markers(String mapId, String setId) {
        return sets(mapId).get(setId).getMarkers();
    }

    /** The one marker whose id starts with {@code prefix}. */
    static Marker marker(String mapId, String setId, String prefix) {
        return markers(mapId, setId).entrySet().stream().filter(e -> e.getKey().startsWith(prefix))
                .map(Map.Entry::getValue).reduce((a, b) -> {
                    throw new AssertionError("more than one marker " + prefix);
                }).orElseThrow(() -> new AssertionError("no marker " + prefix));
    }

    /** Everything printed since the JVM started. */
    static String printed() {
        return PRINTED.toString(StandardCharsets.UTF_8);
    }

    private static PrintStream tee(PrintStream original) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                synchronized (PRINTED) {
                    PRINTED.write(b);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                synchronized (PRINTED) {
                    PRINTED.write(b, off, len);
                }
            }
        }, true, StandardCharsets.UTF_8);
    }
}
