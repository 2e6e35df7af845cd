/*
 * Checks the tool that lists addon syntax from addon jars, and the reader of release folders. The
 * first test lays out two Mobs releases and two loose jars, runs AddonSyntax.main with standard
 * output captured, and compares the output file and the warning. The second runs main in a child
 * JVM to get its exit code. The third checks the release order, summary and requirement labels
 * that Addons.read gives.
 */
package dev.zenlenix.docs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AddonSyntaxTest {
    /**
     * Each test gets a fresh folder, so one test's jars never reach another.
     */
    @TempDir
    Path dir;

    /** A jar holding one file. */
    private File jar(String path, String entry, String text) throws IOException {
        File jar = dir.resolve(path).toFile();
        jar.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar.toPath()))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }

    private static final String MOBS = "ZenleNix Extras Minecraft/Mobs Versions/";

    @Test
    void writesTheAddonSyntaxOfTheNewestReleasesAndTheJarsGiven() throws IOException {
        // This line is absent from the expected output, so only the newest release's README
        // counts.
        jar(MOBS + "1.9/Mobs-1.9.jar", "docs/README.md", "# Mobs\n| `summon old thing` | gone |\n");
        // Expected: `on villager death` becomes kind E with words 'villager death', and `spawn
        // boss at %location%` becomes kind L shown as 'spawn boss at ...'. The Requirements row
        // and `on player join` are left out.
        jar(MOBS + "1.10/Mobs-1.10.jar", "docs/README.md", "# Mobs\n\n## Requirements\n| | |\n|--|--|\n"
                + "| `needs vault plugin` | x |\n\n## Syntax\n| Form | Does |\n|--|--|\n"
                + "| `on villager death` | a new event |\n| `on player join` | a core event |\n"
                + "| `spawn boss at %location%` | spawns one |\n");
        File extra = jar("Extra.jar", "docs/README.md", "# Extra\n| `open shop menu` | opens it |\n");
        // This jar lacks docs/README.md, so it is expected to be skipped with a message.
        File bare = jar("Bare.jar", "plugin.yml", "name: Bare\n");
        Path core = Files.writeString(dir.resolve("README.md"), "# ZenleNix\nOpen the `shop menu` here.\n");
        Path out = dir.resolve("out/addon-syntax.txt");

        PrintStream was = System.out;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        System.setOut(new PrintStream(said, true, StandardCharsets.UTF_8));
        try {
            AddonSyntax.main(new String[] {dir.toString(), core.toString(), out.toString(),
                    extra.toString(), bare.toString()});
        } finally {
            // Restored in finally, so a main that throws leaves later output alone.
            System.setOut(was);
        }

        assertEquals(List.of(
                "# Written by dev.zenlenix.docs.AddonSyntax from the addons' docs: kind, addon, words, shown.",
                "E\tMobs\tvillager death\ton villager death",
                "L\tMobs\tspawn boss at\tspawn boss at ...",
                "L\tExtra\topen shop menu\topen shop menu"), Files.readAllLines(out));
        assertTrue(said.toString(StandardCharsets.UTF_8).contains(
                "AddonSyntax: " + bare + " has no docs/README.md starting with '# <Name>'; left out"));
    }

    @Test
    void fewerThanThreeArgumentsPrintUsageAndExitWithTwo() throws Exception {
        // Runs in a child JVM because main is expected to call System.exit, which would end the
        // test run itself.
        Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), AddonSyntax.class.getName(), "only", "two")
                .redirectErrorStream(true).start();
        String said = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(2, run.waitFor());
        assertTrue(said.startsWith("Usage: AddonSyntax <website folder>"));
    }

    @Test
    void readsTheWebsiteFolderWithTheRequirementRules() throws IOException {
        jar(MOBS + "1.9/Mobs-1.9.jar", "docs/README.md", "# Mobs\n");
        // Each row maps to a label: Vault's 1.7.x becomes 'Vault 1.7+', Proxy loses its version,
        // and Redis 7 becomes 'Redis server 7+'. Citizens sits under Syntax, so it is not a
        // requirement.
        File newest = jar(MOBS + "1.10/Mobs-1.10.jar", "docs/README.md", "# Mobs\n## Requirements\n| | |\n|--|--|\n"
                + "| ZenleNix | 2.3+ |\n| Server | Paper 1.20 (or newer) |\n| Vault | Version 1.7.x recommended |\n"
                + "| Proxy | 3.1 |\n| Redis | 7 |\n## Syntax\n| Citizens | 2.0 |\n");
        Files.createDirectories(dir.resolve("Modrinth"));
        // Only the first summary line counts: 'ZenleNix addon for mobs: custom bosses' loses its
        // prefix and is capitalised to 'Custom bosses'.
        Files.writeString(dir.resolve("Modrinth/Mobs.md"),
                "summary: ZenleNix addon for mobs: custom bosses\n---\nsummary: not this\n");

        Addons.Addon mobs = Addons.read(dir.toFile()).get(0);

        // '1.10' comes before '1.9', the reverse of string order, so versions are compared as
        // numbers.
        assertEquals(List.of("1.10", "1.9"), mobs.releases.stream().map(r -> r.version).toList());
        assertEquals("1.10", mobs.latest());
        assertEquals(newest.length(), mobs.jarBytes);
        assertEquals("Custom bosses", mobs.summary);
        assertEquals("mobs-", mobs.idPrefix());
        assertEquals(List.of("Vault 1.7+"), mobs.plugins().stream().map(Addons.Need::label).toList());
        assertEquals(List.of("Velocity or BungeeCord proxy", "Redis server 7+"),
                mobs.services().stream().map(Addons.Need::label).toList());
        assertEquals("Paper 1.20", mobs.server());
        assertEquals("2.3", mobs.needs());
        assertEquals("Vault, Velocity or BungeeCord proxy, Redis server", mobs.worksWith());
    }
}
