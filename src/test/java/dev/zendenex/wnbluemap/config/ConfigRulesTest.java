/*
 * Checks config rules one at a time against files in the FML config directory, which is emptied
 * before each test. load writes a one-section TOML and registers WnBlueMapConfig.SPEC against it;
 * WnBlueMapConfig.get() then answers from that file. write creates the directory when needed. The
 * migration tests call WnConfigMigration directly and read the file back.
 */
package dev.zendenex.wnbluemap.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import dev.zendenex.wnbluemap.HostFixture;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigRulesTest {

    private final Path dir = FMLPaths.CONFIGDIR.get();

    @BeforeEach
    void emptyConfigFolder() throws Exception {
        HostFixture.config();
    }

    @Test
    void dimensionFilterUnderAllIncludeAndExclude() throws Exception {
        String nether = "minecraft:the_nether";
        String overworld = "minecraft:overworld";
        // ALL turns on every dimension, the nether included.
        load("dimensionMode = \"ALL\"");
        assertTrue(WnBlueMapConfig.get().dimensionEnabled(nether));
        // The mode matches regardless of case and list entries are trimmed, so the padded list
        // still includes the overworld.
        load("dimensionMode = \"include\"\ndimensionList = \" minecraft:overworld , minecraft:the_end\"");
        assertTrue(WnBlueMapConfig.get().dimensionEnabled(overworld));
        assertFalse(WnBlueMapConfig.get().dimensionEnabled(nether));
        // No dimensionList is given here, so the default list applies, and it holds the nether.
        load("dimensionMode = \"EXCLUDE\"");
        assertTrue(WnBlueMapConfig.get().dimensionEnabled(overworld));
        assertFalse(WnBlueMapConfig.get().dimensionEnabled(nether), "listed by default");
    }

    @Test
    void oldFileMovesOnlyWhenItExistsAndTheNewOneDoesNot() throws Exception {
        // A missing source is a no-op, and nothing is created at the target.
        WnConfigMigration.migrate("absent.toml", "moved/absent.toml");
        assertFalse(Files.exists(dir.resolve("moved/absent.toml")));

        write("old.toml", "a = 1\n");
        WnConfigMigration.migrate("old.toml", "moved/new.toml");
        assertFalse(Files.exists(dir.resolve("old.toml")));
        assertEquals("a = 1\n", Files.readString(dir.resolve("moved/new.toml")));

        // With the target already present, the new source stays where it is and the target keeps
        // its first content.
        write("old.toml", "a = 2\n");
        WnConfigMigration.migrate("old.toml", "moved/new.toml");
        assertTrue(Files.exists(dir.resolve("old.toml")));
        assertEquals("a = 1\n", Files.readString(dir.resolve("moved/new.toml")));
    }

    @Test
    void keyIsRenamedOnlyWhenTheOldExistsAndTheNewDoesNotAndTheRestIsKept() throws Exception {
        // labels has both territory and claims, and there is no war section.
        write("keys.toml", "[features]\nterritory = false\n[labels]\nterritory = \"Old\"\nclaims = \"Kept\"\n[other]\nx = 5\n");
        WnConfigMigration.renameKeys("keys.toml", Map.of(
                List.of("features", "territory"), List.of("features", "claims"),
                List.of("labels", "territory"), List.of("labels", "claims"),
                List.of("war", "territoryTintMix"), List.of("war", "claimsTintMix")));
        String text = Files.readString(dir.resolve("keys.toml"));
        // features.territory becomes claims. labels.territory stays because labels.claims already
        // exists. A rule whose old key is missing adds no [war] section, and other sections are
        // kept.
        assertTrue(text.contains("claims = false"), text);
        assertTrue(text.contains("claims = \"Kept\"") && text.contains("territory = \"Old\""), text);
        assertTrue(text.contains("x = 5") && !text.contains("[war]"), text);
    }

    private void load(String behaviour) throws Exception {
        write("dims.toml", "[behaviour]\n" + behaviour + "\n");
        // Each call writes a fresh file, so keys not given fall back to the spec's defaults.
        new ModContainer().registerConfig(ModConfig.Type.SERVER, WnBlueMapConfig.SPEC, "dims.toml");
    }

    private void write(String name, String text) throws Exception {
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(name), text);
    }
}
