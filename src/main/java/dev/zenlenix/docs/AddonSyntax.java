package dev.zenlenix.docs;

import dev.zenlenix.lang.AddonHints;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the addons' own docs for the syntax they add beyond the core language
 * and writes it out as tab-separated lines of kind, addon, words and shown form:
 *
 * <pre>E  addon  event name  on event name</pre>
 *
 * for an event the core does not know, and
 *
 * <pre>L  addon  words  shown</pre>
 *
 * for a run of words the core's README does not write out.
 */
public final class AddonSyntax {
    /** Joining words: a run starting with one, or a two-word run ending in one, is not kept. */
    private static final Set<String> JOINING = new HashSet<>(Arrays.asList(
            "a", "an", "and", "as", "at", "by", "for", "from", "if", "in", "into", "is", "its", "not",
            "of", "on", "only", "or", "than", "the", "their", "then", "to", "while", "with", "within", "without"));

    private AddonSyntax() {}

    public static void main(String[] args) throws IOException {
        // Fewer than three arguments exits with status 2. Jars after the third are optional.
        if (args.length < 3) {
            System.err.println("Usage: AddonSyntax <website folder> <ZenleNix README.md> <out file> [addon jar ...]");
            System.exit(2);
        }
        /* the runs of words the core README already writes out, outside its
         * "Writing an addon" section */
        Set<String> core = coreRuns(Files.readAllLines(new File(args[1]).toPath(), StandardCharsets.UTF_8));
        /* the event names and aliases the core already knows */
        Set<String> coreEvents = new HashSet<>();
        for (EventCatalog.Event event : EventCatalog.events()) {
            coreEvents.add(event.name);
            coreEvents.addAll(event.aliases);
        }
        Map<String, List<String>> readmes = new LinkedHashMap<>();
        File website = new File(args[0]);
        // A missing website folder is not fatal; only the jars on the command line are read then.
        if (website.isDirectory()) {
            for (Addons.Addon addon : Addons.read(website)) {
                readmes.put(addon.name, addon.readme);
            }
        } else {
            System.out.println("AddonSyntax: no website folder at " + website + "; only the jars given are read");
        }
        /* jars given on the command line are read last, so their README
         * replaces the website's for an addon of the same name */
        for (int i = 3; i < args.length; i++) {
            File jar = new File(args[i]);
            List<String> readme = readmeIn(jar);
            String name = title(readme);
            // Also null for a jar without docs/README.md, since readmeIn gives an empty list.
            if (name == null) {
                System.out.println("AddonSyntax: " + jar + " has no docs/README.md starting with '# <Name>'; left out");
            } else {
                readmes.put(name, readme);
            }
        }

        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> addon : readmes.entrySet()) {
            // readmes keeps insertion order, so the output lists addons in website order, then jar
            // order.
            for (String form : forms(EditorSyntax.guide(addon.getValue()))) {
                add(out, addon.getKey(), form, core, coreEvents);
            }
        }

        StringBuilder text = new StringBuilder();
        text.append("# Written by dev.zenlenix.docs.AddonSyntax from the addons' docs: kind, addon, words, shown.\n");
        for (String line : out.values()) {
            text.append(line).append('\n');
        }
        File file = new File(args[2]);
        // getParentFile is null for a bare file name, which is written to the working directory.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Every run of up to eight words, between pipes, the core README writes out outside its addon section. */
    static Set<String> coreRuns(List<String> readme) {
        Set<String> runs = new HashSet<>();
        boolean addonPart = false;
        for (String line : readme) {
            // Only a "##" or "###" heading changes section. Only the exact "### Writing an addon"
            // heading starts skipping, and the next heading of either level ends it.
            if (line.startsWith("## ") || line.startsWith("### ")) {
                addonPart = line.trim().equalsIgnoreCase("### Writing an addon");
            }
            if (addonPart) continue;
            // Backticks become spaces, so a run in a code span is stored without them.
            String code = line.replace("`", " ");
            List<String> words = AddonHints.pieces(code);
            for (int start = 0; start < words.size(); start++) {
                StringBuilder run = new StringBuilder();
                // Every prefix from each start is kept, single words included, and a pipe ends the
                // run. For example, "a b | c" gives "a", "a b", "b" and "c".
                for (int end = start; end < words.size() && end - start < AddonHints.LONGEST
                        && !words.get(end).equals("|"); end++) {
                    run.append(run.length() == 0 ? "" : " ").append(words.get(end));
                    runs.add(run.toString());
                }
            }
        }
        return runs;
    }

    /** The code forms in the guide's table rows outside code fences. */
    static List<String> forms(List<String> guide) {
        List<String> found = new ArrayList<>();
        boolean fenced = false;
        for (String line : guide) {
            String trimmed = line.trim();
            if (trimmed.startsWith("```")) { fenced = !fenced; continue; }
            // Table separator rows such as "|---|:--:|" are skipped, and so is every line inside a
            // fence.
            if (fenced || !trimmed.startsWith("|") || trimmed.matches("\\|[\\s|:-]+\\|?")) continue;
            List<String> cells = MiniMarkdown.cells(trimmed);
            /* leading empty cells are skipped while more than two cells remain */
            while (cells.size() > 2 && cells.get(0).isEmpty()) cells = cells.subList(1, cells.size());
            if (cells.size() >= 2 && cells.get(0).startsWith("`")) {
                /* the first cell is code; the second is taken too when it is
                 * code as well */
                String written = cells.get(0);
                // The second cell's forms are added before the first cell's. Where both give the
                // same run, putIfAbsent keeps the shown form from the second cell.
                if (cells.size() > 2 && cells.get(1).startsWith("`")) {
                    found.addAll(EditorSyntax.forms(cells.get(1)));
                }
                found.addAll(EditorSyntax.forms(written));
            }
        }
        return found;
    }

    private static void add(Map<String, String> out, String owner, String form, Set<String> core,
            Set<String> coreEvents) {
        String plain = form.trim();
        // A form containing a tab would break the tab-separated output line, so it is dropped.
        // Forms starting with "/" are also not kept.
        if (plain.isEmpty() || plain.startsWith("/") || plain.contains("\t")) return;
        List<String> words = AddonHints.pieces(plain);
        if (plain.toLowerCase(Locale.ROOT).startsWith("on ")) {
            /* the words after "on", up to the first pipe, are the event's name */
            StringBuilder name = new StringBuilder();
            for (String word : words.subList(1, words.size())) {
                if (word.equals("|")) break;
                name.append(name.length() == 0 ? "" : " ").append(word);
            }
            String event = name.toString();
            // "on" with nothing before the first pipe gives an empty name, and nothing is written.
            // Core events are matched by name and by alias.
            if (!event.isEmpty() && !coreEvents.contains(event)) {
                // The key is kind, addon and words. The first form seen for it wins, and repeats
                // from other forms are dropped.
                out.putIfAbsent("E\t" + owner + "\t" + event, "E\t" + owner + "\t" + event + "\ton " + event);
            }
            // An "on" form only ever yields an E line, never L lines.
            return;
        }
        for (String[] run : ownRuns(words, core)) {
            out.putIfAbsent("L\t" + owner + "\t" + run[0], "L\t" + owner + "\t" + run[0] + "\t" + run[1]);
        }
    }

    /**
     * The runs of two to eight words between pipes that the core does not write
     * out, each with its shown form.
     */
    static List<String[]> ownRuns(List<String> words, Set<String> core) {
        List<String[]> found = new ArrayList<>();
        int start = 0;
        while (start < words.size()) {
            if (words.get(start).equals("|")) { start++; continue; }
            int end = start;
            while (end < words.size() && !words.get(end).equals("|")) end++;
            // from <= end - 2 leaves at least two words before the pipe. Each start takes only its
            // longest run, up to eight words. Words "x y z" give "x y z" and "y z", but not "x y".
            for (int from = start; from <= end - 2; from++) {
                List<String> run = words.subList(from, Math.min(end, from + AddonHints.LONGEST));
                String joined = String.join(" ", run);
                // One-word runs never get here, so the size check only catches two-word runs
                // ending in a joining word.
                boolean weak = JOINING.contains(run.get(0))
                        || run.size() == 2 && JOINING.contains(run.get(1));
                if (core.contains(joined) || weak) continue;
                /* a run cut out of a longer form is shown with "..." where words were left off */
                String shown = (from > 0 ? "... " : "") + joined
                        + (from + run.size() < words.size() ? " ..." : "");
                found.add(new String[] {joined, shown});
            }
            // end sits on a pipe or past the last word, and the next pass skips the pipe.
            start = end;
        }
        return found;
    }

    /** The addon a README is for, from a '# Name' line before any other text. */
    private static String title(List<String> readme) {
        for (String line : readme) {
            // The title must be the first non-blank line. A name with characters outside letters,
            // digits, "_" and "-" makes the README count as untitled.
            if (line.startsWith("# ")) {
                String name = line.substring(2).trim();
                return name.matches("[A-Za-z0-9_-]+") ? name : null;
            }
            if (!line.trim().isEmpty()) return null;
        }
        return null;
    }

    private static List<String> readmeIn(File jar) throws IOException {
        List<String> lines = new ArrayList<>();
        // A file that cannot be opened as a zip throws out of main. A missing README only gives an
        // empty list.
        try (ZipFile zip = new ZipFile(jar)) {
            ZipEntry entry = zip.getEntry("docs/README.md");
            if (entry == null) return lines;
            // The split handles both "\n" and "\r\n". Trailing empty lines are dropped.
            for (String line : new String(readAll(zip, entry), StandardCharsets.UTF_8).split("\r?\n")) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static byte[] readAll(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) bytes.write(buffer, 0, read);
            return bytes.toByteArray();
        }
    }
}
