package dev.zenlenix.docs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The addons, read from the website folder. */
final class Addons {
    /** The folder holding every addon. */
    static final String FOLDER = "ZenleNix Extras Minecraft";
    /** The folder one addon's versions are kept in is its name followed by this. */
    private static final String SUFFIX = " Versions";

    private Addons() {}

    /** An addon, its releases and the README of its newest jar, when that jar is there. */
    static final class Addon {
        final String name;
        final List<Changelog.Release> releases;
        final List<String> readme;
        /** The logo file name under website/Logos, when present. */
        String logo;
        /** What the addon does, from its Modrinth page copy. */
        String summary = "";
        /** How large its newest jar is, or 0 when there is none. */
        long jarBytes;
        /** Requirement names that are not plugins. */
        private static final List<String> NOT_PLUGINS = Arrays.asList("zenlenix", "server", "models",
                "proxy", "on the proxy", "redis");

        Addon(String name, List<Changelog.Release> releases, List<String> readme) {
            this.name = name;
            this.releases = releases;
            this.readme = readme;
        }

        /** A prefix all of this addon's ids share. */
        String idPrefix() {
            // Each run of other characters becomes one hyphen, e.g. "Mob Arena 2" gives
            // "mob-arena-2-".
            return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-") + "-";
        }

        /** The newest release's version. */
        String latest() {
            // read keeps only addons with at least one release, so index 0 exists there and is
            // taken as the newest.
            return releases.get(0).version;
        }

        /** The requirements that are plugins. */
        List<Need> plugins() {
            List<Need> found = new ArrayList<>();
            for (Need need : requirements()) {
                // The name is compared lower-cased, so "Redis" and "REDIS" both count as not
                // plugins.
                if (!NOT_PLUGINS.contains(need.name.toLowerCase(Locale.ROOT))) {
                    found.add(need);
                }
            }
            return found;
        }

        /** The requirements that are services: a proxy or a Redis server. */
        List<Need> services() {
            List<Need> found = new ArrayList<>();
            for (Need need : requirements()) {
                if (need.name.equalsIgnoreCase("Proxy")) {
                    // The proxy row's version is dropped, while the Redis row keeps its version.
                    found.add(new Need("Velocity or BungeeCord proxy", need.text, ""));
                    continue;
                }
                if (need.name.equalsIgnoreCase("Redis")) {
                    found.add(new Need("Redis server", need.text, need.version));
                }
            }
            return found;
        }

        /** The Server requirement's text without a trailing parenthesis, or empty. */
        String server() {
            for (Need need : requirements()) {
                if (need.name.equalsIgnoreCase("Server")) {
                    // The cut runs from the first "(" to the end when the text ends in ")". For
                    // example, "Paper 1.20 (or newer)" gives "Paper 1.20".
                    return need.text.replaceAll("\\s*\\(.*\\)\\s*$", "");
                }
            }
            return "";
        }

        /** The rows of the README's Requirements table. */
        private List<Need> requirements() {
            List<Need> found = new ArrayList<>();
            boolean inside = false;
            for (String line : readme) {
                // Any "## " heading ends the table's section. "###" lines do not match "## ", so
                // subheadings keep it open.
                if (line.startsWith("## ")) {
                    inside = line.trim().equalsIgnoreCase("## Requirements");
                    continue;
                }
                // Rows with an empty first cell ("| |") and rows starting "|--" are skipped.
                if (inside && line.startsWith("| ") && !line.startsWith("| |") && !line.startsWith("|--")) {
                    // Dropping the leading pipe makes cells[0] the first cell.
                    String[] cells = line.substring(1).split("\\|");
                    String name = cells[0].trim();
                    String text = cells.length > 1 ? cells[1].trim() : "";
                    if (!name.isEmpty()) {
                        // The version must open the cell, optionally after "Version ". A trailing
                        // ".x" is cut, so "1.20.x" gives "1.20" and "Version 4.2 recommended"
                        // gives "4.2".
                        Matcher version = Pattern.compile("^(?:Version )?(\\d+(?:\\.\\d+)*)(?:\\.x)?\\b(?! or \\d)")
                                .matcher(text);
                        found.add(new Need(name, text, version.find() ? version.group(1) : ""));
                    }
                }
            }
            return found;
        }

        /** The names of the plugins and services it works with, comma-separated. */
        String worksWith() {
            List<String> names = new ArrayList<>();
            for (Need need : plugins()) {
                names.add(need.name);
            }
            for (Need need : services()) {
                names.add(need.name);
            }
            return String.join(", ", names);
        }

        /** The ZenleNix version the Requirements table asks for, or empty. */
        String needs() {
            boolean inside = false;
            for (String line : readme) {
                if (line.startsWith("## ")) {
                    inside = line.trim().equalsIgnoreCase("## Requirements");
                    continue;
                }
                // Only the first ZenleNix row counts. The version needs a dot, so "|
                // ZenleNix | 2.3+ |" gives "2.3" while a bare "2" gives empty.
                if (inside && line.startsWith("| ZenleNix |")) {
                    Matcher version = Pattern.compile("\\d+(?:\\.\\d+)+").matcher(line);
                    return version.find() ? version.group() : "";
                }
            }
            return "";
        }
    }

    /** A row of an addon's requirements table. */
    static final class Need {
        /** What the table calls it. */
        final String name;
        /** The table's second cell, as written. */
        final String text;
        /** The lowest version asked of it, or empty where the table names none. */
        final String version;

        Need(String name, String text, String version) {
            this.name = name;
            this.text = text;
            this.version = version;
        }

        /** The name with the version alongside it, where one is asked. */
        String label() {
            // For example, name "Proxy" with version "3.1" gives "Proxy 3.1+".
            return version.isEmpty() ? name : name + " " + version + "+";
        }
    }

    /** Every addon folder with at least one release, in name order, with its newest jar's README read out. */
    static List<Addon> read(File outputFolder) throws IOException {
        List<Addon> addons = new ArrayList<>();
        File[] folders = new File(outputFolder, FOLDER)
                .listFiles(file -> file.isDirectory() && file.getName().endsWith(SUFFIX));
        if (folders == null) return addons;
        for (File folder : folders) {
            String name = folder.getName().substring(0, folder.getName().length() - SUFFIX.length()).trim();
            List<Changelog.Release> releases = Changelog.read(folder, name,
                    FOLDER + "/" + folder.getName());
            if (name.isEmpty() || releases.isEmpty()) continue;
            // The newest jar is expected at "<name> Versions/<version>/<name>-<version>.jar".
            File jar = new File(new File(folder, releases.get(0).version), name + "-" + releases.get(0).version + ".jar");
            // Without that jar the README is empty, so requirements, server and needs all come out
            // empty.
            Addon addon = new Addon(name, releases, jar.isFile() ? readmeIn(jar) : new ArrayList<>());
            /* the logo is set only where Logos holds one for this addon */
            if (new File(new File(outputFolder, "Logos"), name + "-256.png").isFile()) {
                addon.logo = name + "-256.png";
            }
            addon.jarBytes = jar.isFile() ? jar.length() : 0L;
            /* the summary is the "summary:" line of the Modrinth page copy,
             * read up to the first "---" line, without its
             * "ZenleNix addon for ...:" lead and capitalised */
            File about = new File(new File(outputFolder, "Modrinth"), name + ".md");
            if (about.isFile()) {
                try {
                    for (String line : Files.readAllLines(about.toPath(),
                            StandardCharsets.UTF_8)) {
                        if (line.startsWith("---")) break;
                        // The prefix is matched case-insensitively. A later summary line before
                        // "---" overwrites an earlier one.
                        if (line.toLowerCase(Locale.ROOT).startsWith("summary:")) {
                            addon.summary = line.substring("summary:".length()).trim()
                                    .replaceFirst("^ZenleNix addon for [^:]+: ", "");
                            if (!addon.summary.isEmpty()) {
                                addon.summary = addon.summary.substring(0, 1).toUpperCase(Locale.ROOT)
                                        + addon.summary.substring(1);
                            }
                        }
                    }
                } catch (IOException ignored) {
                    /* an unreadable page leaves the summary as read so far */
                }
            }
            addons.add(addon);
        }
        // listFiles gives no set order, so the list is sorted by name, ignoring case.
        addons.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return addons;
    }

    private static List<String> readmeIn(File jar) {
        return linesIn(jar, README);
    }

    /** One file's lines inside a jar, empty where it is missing or unreadable. */
    private static List<String> linesIn(File jar, String path) {
        List<String> lines = new ArrayList<>();
        try (ZipFile zip = new ZipFile(jar)) {
            ZipEntry entry = zip.getEntry(path);
            if (entry == null) return lines;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(entry),
                    StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) lines.add(line);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Could not read " + path + " inside " + jar.getName() + ": " + e);
        }
        return lines;
    }

    /** The README's path inside an addon jar. */
    private static final String README = "docs/README.md";
}
