/*
 * Turns a script parse error into a message naming the plugin whose syntax the failing line uses,
 * when that plugin has not registered its syntax. explain picks the failing source line and passes
 * it to hint. hint strips a trailing comment, then matches an "on ...:" heading against the event
 * table, or the longest run of words against the line table. Both tables are read once, lazily,
 * from a bundled tab-separated resource and then shared read-only across threads; lines is
 * published last, so a non-null lines means both are ready.
 */
package dev.zenlenix.lang;

import dev.zenlenix.api.ZenleNixAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names the plugin a line of script belongs to when that line fails to parse, using the syntax
 * listed in {@link #RESOURCE}.
 */
public final class AddonHints {

    /** The file, one entry per line: kind (L or E), owner, words, shown form, separated by tabs. */
    public static final String RESOURCE = "/addon-syntax.txt";

    /**
     * Splits lowercased code into tokens, tried in this order: a {...} block, a double-quoted
     * string with backslash escapes, <...>, [...], a %...% span without spaces, a word, or any
     * other single non-space character; a quoted string or a block is one token even when it holds
     * spaces.
     */
    private static final Pattern PIECES =
            Pattern.compile("\\{[^}]*\\}|\"(?:\\\\.|[^\"\\\\])*\"|<[^>]*>|\\[[^\\]]*\\]|%[^%\\s]*%|[a-z][a-z0-9_]*|\\S");
    private static final Pattern WORD = Pattern.compile("[a-z][a-z0-9_]*");

    /**
     * Marks a non-word token, and no run of words is ever matched across it; a literal | in the
     * code also ends up as this marker, since it is not a word.
     */
    public static final String GAP = "|";
    /**
     * Upper bound on how many words longestRun joins into one lookup key.
     */
    public static final int LONGEST = 8;

    /** The lowercased words of the code, with every other piece replaced by {@link #GAP}. */
    public static List<String> pieces(final String code) {
        final List<String> found = new ArrayList<>();
        final Matcher piece = PIECES.matcher(code.toLowerCase(Locale.ROOT));
        while (piece.find()) {
            final String text = piece.group();
            // For `give 5 diamonds to player` the result is give, |, diamonds, to, player: the
            // digit is a single-character token and becomes a gap, and a number such as 10 yields
            // one gap per digit.
            found.add(WORD.matcher(text).matches() ? text : GAP);
        }
        return found;
    }

    /**
     * One row of the resource: owner is the plugin named in hints, shown is the form quoted back
     * in the message.
     */
    static final class Known {
        final String owner;
        final String shown;

        Known(final String owner, final String shown) {
            this.owner = owner;
            this.shown = shown;
        }
    }

    /**
     * Word key to its rows in file order, null until load() runs and an unmodifiable map after;
     * several rows may share one key.
     */
    private static volatile Map<String, List<Known>> lines;
    private static volatile Map<String, List<Known>> events;

    private AddonHints() {
    }

    //rewrite the error to name the plugin that declared this line, when there is one
    static ScriptException explain(final ScriptException mistake, final List<String> source) {
        // Any runtime failure or linkage error raised while building the hint, including from the
        // plugin API, yields the error it was given.
        try {
            final int number = mistake.line();
            // Line numbers are 1-based; a number outside the source leaves the error as it is.
            if (number < 1 || number > source.size()) {
                return mistake;
            }
            final String said = hint(source.get(number - 1));
            // The rewritten error keeps the original line number; when no hint applies, the same
            // object is returned.
            return said == null ? mistake : new ScriptException(said, number);
        } catch (RuntimeException | LinkageError e) {
            // a failed hint must not hide the original error
            return mistake;
        }
    }

    /** A message naming the plugin that owns the line, or null when no unregistered plugin claims it. */
    static String hint(final String raw) {
        // Reads the tables on the first call only; later calls find them already set.
        load();
        // drop a trailing comment
        String code = raw.trim();
        final int hash = commentStart(code);
        if (hash >= 0) {
            code = code.substring(0, hash).trim();
        }
        if (code.isEmpty()) {
            return null;
        }
        // an event heading is looked up by its leading words
        List<Known> found = null;
        final String lower = code.toLowerCase(Locale.ROOT);
        if (lower.startsWith("on ") && lower.endsWith(":")) {
            // The words between "on " and the final colon are joined up to the first gap, so `on
            // player join "lobby":` is looked up as player join.
            final List<String> words = pieces(code.substring(3, code.length() - 1));
            final StringBuilder name = new StringBuilder();
            for (String word : words) {
                if (word.equals(GAP)) {
                    break;
                }
                name.append(name.isEmpty() ? "" : " ").append(word);
            }
            found = events.get(name.toString());
        }
        // An unknown event heading falls back to the run search over the whole line, with its
        // leading on included.
        if (found == null) {
            found = longestRun(pieces(code));
        }
        if (found == null || found.isEmpty()) {
            return null;
        }
        // no hint when any owner has registered its syntax
        final Set<String> owners = new LinkedHashSet<>();
        for (final Known known : found) {
            if (ZenleNixAPI.isRegistered(known.owner)) {
                return null;
            }
            owners.add(known.owner);
        }
        // The quoted form always comes from the first row, even when several owners claim the
        // line.
        final String shown = found.get(0).shown;
        if (owners.size() == 1) {
            final String owner = owners.iterator().next();
            return "This line is " + possessive(owner) + " (`" + shown + "`); " + why(owner);
        }
        final StringBuilder why = new StringBuilder();
        // Stays true only while every owner is absent; then one short not-installed clause
        // replaces the per-owner clauses.
        boolean noneThere = true;
        for (final String owner : owners) {
            why.append(why.isEmpty() ? "" : "; ").append(why(owner));
            noneThere &= ZenleNixAPI.pluginState(owner) == null;
        }
        // Two absent owners give "neither is installed", three or more give "none of them is
        // installed".
        return "This line is from " + String.join(" or ", owners) + " (`" + shown + "`); " + (noneThere
                ? (owners.size() == 2 ? "neither is installed" : "none of them is installed")
                : why.toString());
    }

    private static String why(final String owner) {
        // A null state means not installed; otherwise the text before the last space is shown as
        // the version, so a state of 2.0 disabled shows 2.0, and a state with no space is shown
        // whole. Any state not ending in " disabled" is reported as running.
        final String state = ZenleNixAPI.pluginState(owner);
        if (state == null) {
            return owner + " is not installed";
        }
        final int space = state.lastIndexOf(' ');
        final String version = space < 0 ? state : state.substring(0, space);
        if (state.endsWith(" disabled")) {
            return owner + " " + version + " is installed but not running (it is disabled, or it could not start)";
        }
        return owner + " " + version + " is running but does not know this line; it may be older than this line needs";
    }

    private static String possessive(final String owner) {
        // Foo gives Foo's; Towns gives Towns'.
        return owner.endsWith("s") ? owner + "'" : owner + "'s";
    }

    /** The entries for the longest run of at least two words, up to {@link #LONGEST}, that is listed. */
    private static List<Known> longestRun(final List<String> words) {
        // Lengths go from longest down and, at each length, from the left, so the longest listed
        // run wins and ties go to the earliest; a single word is never looked up. For give, |,
        // diamond, sword at length 2, give | is skipped and diamond sword is tried.
        for (int length = Math.min(LONGEST, words.size()); length >= 2; length--) {
            for (int start = 0; start + length <= words.size(); start++) {
                final StringBuilder run = new StringBuilder();
                boolean whole = true;
                for (int i = start; i < start + length; i++) {
                    final String word = words.get(i);
                    if (word.equals(GAP)) {
                        whole = false;
                        break;
                    }
                    run.append(run.isEmpty() ? "" : " ").append(word);
                }
                if (whole) {
                    final List<Known> known = lines.get(run.toString());
                    if (known != null) {
                        return known;
                    }
                }
            }
        }
        return null;
    }

    //index of the # that starts a comment, skipping quoted text and braces; -1 when there is none
    private static int commentStart(final String code) {
        // text is true inside double quotes and braces counts open { outside them, so in `say
        // "a#b" # note` the index of the second # is returned. A backslash inside quotes skips the
        // next character, so an escaped quote does not end the text, and a } with no open brace is
        // ignored.
        boolean text = false;
        int braces = 0;
        for (int i = 0; i < code.length(); i++) {
            final char c = code.charAt(i);
            if (c == '\\' && text) {
                i++;
            } else if (c == '"') {
                text = !text;
            } else if (!text && c == '{') {
                braces++;
            } else if (!text && c == '}' && braces > 0) {
                braces--;
            } else if (!text && braces == 0 && c == '#') {
                return i;
            }
        }
        return -1;
    }

    private static void load() {
        // Double-checked locking: the unlocked read of the volatile lines skips the lock once
        // loaded, and the second check inside stops a thread that waited from reading the file
        // again.
        if (lines != null) {
            return;
        }
        synchronized (AddonHints.class) {
            if (lines != null) {
                return;
            }
            final Map<String, List<Known>> readLines = new HashMap<>();
            final Map<String, List<Known>> readEvents = new HashMap<>();
            final InputStream in = AddonHints.class.getResourceAsStream(RESOURCE);
            if (in != null) {
                try (BufferedReader reader =
                        new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line = reader.readLine();
                    while (line != null) {
                        // split drops trailing empty cells, so a row whose last cell is empty has
                        // fewer than four cells and is skipped, like any row of another width or
                        // kind.
                        final String[] cells = line.split("\t");
                        if (cells.length == 4 && (cells[0].equals("L") || cells[0].equals("E"))) {
                            (cells[0].equals("L") ? readLines : readEvents)
                                    .computeIfAbsent(cells[2], k -> new ArrayList<>())
                                    .add(new Known(cells[1], cells[3]));
                        }
                        line = reader.readLine();
                    }
                } catch (IOException e) {
                    // just means read no hints
                    readLines.clear();
                    readEvents.clear();
                }
            }
            // A missing resource also reaches here, with two empty tables, so load() does not try
            // again.
            events = Collections.unmodifiableMap(readEvents);
            // set last: load() checks this one
            lines = Collections.unmodifiableMap(readLines);
        }
    }
}
