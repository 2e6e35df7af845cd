/*
 * Holds what one parsed script declares: commands, event and custom-event handlers, Discord
 * commands, timers, clocks, function names, load and unload triggers, queues, tests, recipes,
 * advancements, mobs and enchantments. The first seven come through the package-private
 * constructor; the rest start empty and are filled in after construction, so a Script is only
 * built inside this package. Most nested types are plain holders. CommandSpec carries the command
 * logic: route picks a subcommand, check validates words against the declared argument strings,
 * filled adds defaults and converts values, and Completion and TabBlock turn runtime errors into
 * empty or null tab lists.
 */
package dev.zenlenix.lang;

import dev.zenlenix.runtime.ExecutionContext;
import dev.zenlenix.runtime.ScriptHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

public final class Script {
    public final String name;
    public final List<CommandSpec> commands;
    public final List<EventHook> events;
    /** Handlers for Discord commands. */
    public final List<DiscordCommand> discordCommands;
    public final List<Timer> timers;
    public final List<String> functions;
    public final List<Trigger> loads;
    /**
     * Starts empty and is filled after construction, as are the lists and maps below it.
     */
    public final List<Trigger> unloads = new ArrayList<>();
    public final List<CustomEvent> customEvents = new ArrayList<>();
    public final List<Advancement> advancements = new ArrayList<>();
    public final List<Mob> mobs = new ArrayList<>();
    public final List<Enchantment> enchantments = new ArrayList<>();
    /** Declared queues by name, in declared order. */
    public final Map<String, Integer> queues = new LinkedHashMap<>();
    /** Test blocks declared by this script. */
    public final List<Test> tests = new ArrayList<>();
    /** Recipes declared by this script. */
    public final List<Recipe> recipes = new ArrayList<>();
    /** Triggers run at a given day and time. */
    public final List<Clock> clocks = new ArrayList<>();

    Script(String name, List<CommandSpec> commands, List<EventHook> events,
                  List<DiscordCommand> discordCommands, List<Timer> timers, List<String> functions,
                  List<Trigger> loads) {
        // The lists are stored as passed, not copied, so the caller's lists and this script share
        // contents.
        this.loads = loads;
        this.timers = timers;
        this.functions = functions;
        this.name = name;
        this.commands = commands;
        this.events = events;
        this.discordCommands = discordCommands;
    }

    /**
     * Counts event hooks, custom-event handlers and load and unload triggers; commands, timers,
     * clocks, tests and Discord commands are not included.
     */
    public int eventHandlers() {
        return events.size() + customEvents.size() + loads.size() + unloads.size();
    }

    /**
     * A trigger tied to a day and a time of day; the values are stored as given, and no range is
     * checked here.
     */
    public static final class Clock {
        public final int day;
        public final int hour;
        public final int minute;
        public final boolean perPlayer;
        public final Trigger trigger;

        Clock(final int day, final int hour, final int minute, final boolean perPlayer,
                     final Trigger trigger) {
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.perPlayer = perPlayer;
            this.trigger = trigger;
        }
    }

    /** A command declared by a script. */
    public static final class CommandSpec {
        public final String name;
        public final String permission;
        public final String permissionMessage;
        public final String usage;
        public final String description;
        public final List<String> aliases;
        public final Trigger trigger;
        /** Declared arguments as written, such as {@code <name: type>} or {@code [name: type = value]}. */
        public final List<String> arguments;
        /** Subcommands keyed by lowercased word. */
        public final Map<String, CommandSpec> subcommands = new LinkedHashMap<>();
        /** Argument position to its completion. */
        public final Map<Integer, Completion> completions = new HashMap<>();
        /**
         * Left null unless assigned after construction, like the flags and warmup below.
         */
        public TabBlock tabBlock;
        public boolean disabled;
        public double warmupSeconds;
        /**
         * check() refuses a console sender when playersOnly is set and a player when consoleOnly
         * is set, before any argument is read.
         */
        public boolean playersOnly;
        public boolean consoleOnly;

        CommandSpec(final String name, final String permission, final String permissionMessage,
                           final String usage, final String description, final List<String> aliases,
                           final Trigger trigger, final List<String> arguments) {
            this.arguments = arguments;
            this.name = name;
            this.permission = permission;
            this.permissionMessage = permissionMessage;
            this.usage = usage;
            this.description = description;
            this.aliases = aliases;
            this.trigger = trigger;
        }

        /** The spec to run (a subcommand when the first word names one) and the words left for it, or null. */
        public Route route(final String[] args) {
            // Only the first word is matched, lowercased, and only one level is resolved per call:
            // /kit give bob, with a give subcommand, routes to that subcommand with bob left.
            if (args.length > 0) {
                final CommandSpec sub = subcommands.get(args[0].toLowerCase(Locale.ROOT));
                if (sub != null) {
                    return new Route(sub, Arrays.copyOfRange(args, 1, args.length));
                }
            }
            // Without a matching subcommand this spec keeps every word, and a spec with no trigger
            // of its own gives null.
            return trigger == null ? null : new Route(this, args);
        }

        public String subcommandUsage() {
            // Lists the subcommand words in declared order, for example /kit <give|take>.
            return "&cUsage: &f/" + name + " <" + String.join("|", subcommands.keySet()) + ">";
        }

        /** Why the arguments are wrong, as the sender should be told, or null when they are fine. */
        public String check(final String[] args, final boolean isPlayer,
                                   final Predicate<String> online) {
            // With no existence test, item, world and offline-player names are not looked up; the
            // online test for player arguments still runs.
            return check(args, isPlayer, online, null);
        }

        /** The type a declared argument asks for, without its name and default. */
        static String typeOf(final String written) {
            // Strips one leading < or [ and one trailing > or ], cuts at the first =, and reads
            // the type after the last colon: [amount: integer 1 to 64 = 1] gives integer. An
            // argument with no colon, such as a choice list, gives an empty type.
            String inner = written.replaceAll("^[<\\[]|[>\\]]$", "");
            final int equals = inner.indexOf('=');
            if (equals >= 0) {
                inner = inner.substring(0, equals);
            }
            final int colon = inner.lastIndexOf(':');
            if (colon < 0) {
                return "";
            }
            final String type = inner.substring(colon + 1).trim().toLowerCase(Locale.ROOT)
                    .replaceAll("\\s+", " ");
            // Only offline player keeps two words; any other type is cut to its first word, which
            // drops a range.
            return type.startsWith("offline player") ? "offline player" : type.split(" ")[0];
        }

        /** A duration in seconds, from a plain number or a time span; null when it is neither or negative. */
        static Double seconds(final String text) {
            // A plain number is taken as seconds; anything else goes through TimeSpan, where a
            // negative result means it could not be read, and 1500 ms gives 1.5.
            final Double plain = Values.numberOrNull(text);
            if (plain != null) {
                return plain < 0 ? null : plain;
            }
            final long millis = TimeSpan.parseMillis(text);
            return millis < 0 ? null : millis / 1000d;
        }

        /**
         * Matches ignoring case; any other word gives null rather than false, so callers can tell
         * an unreadable value from a false one.
         */
        static Boolean truth(final String text) {
            final String low = text.toLowerCase(Locale.ROOT);
            if (low.equals("true") || low.equals("yes") || low.equals("on")) {
                return Boolean.TRUE;
            }
            if (low.equals("false") || low.equals("no") || low.equals("off")) {
                return Boolean.FALSE;
            }
            return null;
        }

        public String check(final String[] args, final boolean isPlayer,
                                   final Predicate<String> online, final BiPredicate<String, String> known) {
            if (playersOnly && !isPlayer) {
                return "&cOnly players can use /" + name + ".";
            }
            if (consoleOnly && isPlayer) {
                return "&cOnly the console can use /" + name + ".";
            }
            // Arguments are checked in declared order and the first problem found is returned;
            // words beyond the declared arguments are never checked.
            for (int i = 0; i < arguments.size(); i++) {
                final String written = arguments.get(i);
                String inner = written.replaceAll("^[<\\[]|[>\\]]$", "");
                //a default is not part of the type
                final int equals = inner.indexOf('=');
                if (equals >= 0) {
                    inner = inner.substring(0, equals).trim();
                }
                // an argument with a default is optional
                final boolean optional = written.startsWith("[") || equals >= 0;
                final int colon = inner.lastIndexOf(':');
                if (colon < 0) {
                    // Without a colon the argument is a fixed word or a choice list such as
                    // <on|off>, and a given word is compared, trimmed and ignoring case, with each
                    // choice. A choice with no word given passes, and a list starting with | is
                    // not checked.
                    if (inner.indexOf('|') > 0 && i < args.length) {
                        boolean among = false;
                        for (final String word : inner.split("\\|")) {
                            among |= word.trim().equalsIgnoreCase(args[i]);
                        }
                        if (!among) {
                            return "&c'" + args[i] + "' is not one of "
                                    + inner.replace("|", ", ") + ". &7Usage: &f" + shownUsage();
                        }
                    }
                    continue;
                }
                // The label is the text before the colon as written and is used in messages; the
                // type is the first word after the colon.
                final String label = inner.substring(0, colon);
                final String[] typed = inner.substring(colon + 1).trim().toLowerCase(Locale.ROOT).split("\\s+");
                final String type = typed[0];
                //a range: "<type> N to M", "<type> at least N" or "<type> at most N"
                Double least = null, most = null;
                // A range only counts when the type has exactly four words, and a bound that is
                // not a number stays null and sets no limit; <count: integer 1 to 64> gives least
                // 1 and most 64.
                if (typed.length == 4 && typed[2].equals("to")) {
                    least = Values.numberOrNull(typed[1]);
                    most = Values.numberOrNull(typed[3]);
                } else if (typed.length == 4 && typed[1].equals("at") && typed[2].equals("least")) {
                    least = Values.numberOrNull(typed[3]);
                } else if (typed.length == 4 && typed[1].equals("at") && typed[2].equals("most")) {
                    most = Values.numberOrNull(typed[3]);
                }
                // A missing required word yields the usage line; a missing optional one skips its
                // checks, and the loop goes on to later declared arguments.
                if (i >= args.length) {
                    if (!optional) {
                        return "&cUsage: &f" + shownUsage();
                    }
                    continue;
                }
                final String given = args[i];
                // number and integer read the word with Values.amount; any other type still tries
                // a plain number, so a range declared on another type still limits a numeric word.
                final Double number = type.equals("number") || type.equals("integer")
                        ? Values.amount(given) : Values.numberOrNull(given);
                if ((type.equals("number") || type.equals("integer")) && number == null) {
                    return "&c'" + given + "' is not a number. &7Usage: &f" + shownUsage();
                }
                // number cannot be null here for an integer, since the check above has already
                // returned; 2.5 fails and 3.0 passes.
                if (type.equals("integer") && number != Math.rint(number)) {
                    return "&c" + label + " must be a whole number. &7Usage: &f" + shownUsage();
                }
                // With least 1 and most 64, a given 70 is above most and the message names both
                // bounds; a single bound gives "at least" or "at most".
                if (number != null && ((least != null && number < least)
                        || (most != null && number > most))) {
                    return "&c" + label + " must be "
                            + (least != null && most != null ? "between " + Values.str(least) + " and " + Values.str(most)
                            : least != null ? "at least " + Values.str(least) : "at most " + Values.str(most)) + ".";
                }
                // kind differs from type only for offline player, where type is just offline, and
                // kind decides the remaining checks.
                final String kind = typeOf(written);
                if (kind.equals("duration") && seconds(given) == null) {
                    return "&c'" + given + "' is not a length of time, such as 30s, "
                            + "10m or 2h. &7Usage: &f" + shownUsage();
                }
                if (kind.equals("boolean") && truth(given) == null) {
                    return "&c" + label + " must be true or false. &7Usage: &f" + shownUsage();
                }
                // Existence tests run only when a known predicate was passed, asked with the kind
                // and the given word.
                if (known != null && kind.equals("item") && !known.test("item", given)) {
                    return "&cThere is no item called '" + given + "'.";
                }
                if (known != null && kind.equals("world") && !known.test("world", given)) {
                    return "&cThere is no world called '" + given + "'.";
                }
                if (known != null && kind.equals("offline player")
                        && !known.test("offline player", given)) {
                    return "&c" + given + " has never played here.";
                }
                // A player argument must be online; this runs even when known is null.
                if (!kind.equals("offline player") && type.equals("player") && !online.test(given)) {
                    return "&c" + given + " is not online.";
                }
            }
            return null;
        }

        /** The default an argument declares after {@code =}, without surrounding quotes, or null when it has none. */
        static String defaultOf(final String written) {
            // Quotes are removed only when the value both starts and ends with one: [greeting:
            // text = "hi there"] gives hi there, and a lone quote is kept as it is.
            final String inner = written.replaceAll("^[<\\[]|[>\\]]$", "");
            final int equals = inner.indexOf('=');
            if (equals < 0) {
                return null;
            }
            final String value = inner.substring(equals + 1).trim();
            return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
                    ? value.substring(1, value.length() - 1) : value;
        }

        /** The arguments with defaults appended for the trailing ones left out, converted to their types. */
        public String[] filled(final String[] args) {
            // upTo moves over consecutive declared arguments with a default, starting just after
            // the given words, and stops at the first without one. Declared <name: player>,
            // [count: integer = 1], [note: text = none] with bob given yields bob, 1, none.
            int upTo = args.length;
            while (upTo < arguments.size() && defaultOf(arguments.get(upTo)) != null) {
                upTo++;
            }
            // Also reached when at least as many words as declared arguments are given, in which
            // case nothing is added and the words are only converted.
            if (upTo == args.length) {
                return typed(args);
            }
            // A new array is made here, so the caller's array is never written.
            final String[] out = Arrays.copyOf(args, upTo);
            for (int i = args.length; i < upTo; i++) {
                out[i] = defaultOf(arguments.get(i));
            }
            return typed(out);
        }

        /** Converts each argument to its declared type's form; a text argument takes all remaining words. */
        private String[] typed(final String[] args) {
            // out stays the caller's array until a value changes and is cloned before the first
            // write, so the caller's words are left as they were.
            String[] out = args;
            for (int i = 0; i < out.length && i < arguments.size(); i++) {
                final String kind = typeOf(arguments.get(i));
                String now = out[i];
                // A text argument takes this and every later word as one value and the loop ends,
                // so declared arguments after it are not converted: a, b, c with text declared
                // second gives a and "b c".
                if (kind.equals("text")) {
                    if (out.length > i + 1) {
                        final String rest = String.join(" ", Arrays.copyOfRange(out, i, out.length));
                        out = Arrays.copyOf(out, i + 1);
                        out[i] = rest;
                    }
                    break;
                } else if (kind.equals("number") || kind.equals("integer")) {
                    //a plain number stays as typed; other amounts are converted
                    final Double parsed = Values.numberOrNull(now) == null
                            ? Values.amount(now) : null;
                    // A word that neither reading can parse is kept unchanged; check() is the
                    // place that rejects it.
                    now = parsed == null ? now : Values.str(parsed);
                } else if (kind.equals("duration")) {
                    final Double time = seconds(now);
                    // A readable duration becomes its seconds as text; an unreadable one stays as
                    // typed.
                    now = time == null ? now : Values.str(time);
                } else if (kind.equals("boolean")) {
                    final Boolean said = truth(now);
                    // yes, on and true become true; no, off and false become false; anything else
                    // is left alone.
                    now = said == null ? now : said.toString();
                }
                if (!now.equals(out[i])) {
                    if (out == args) {
                        out = args.clone();
                    }
                    out[i] = now;
                }
            }
            return out;
        }

        private String shownUsage() {
            // Each argument keeps its brackets but loses its type and default: <count: integer 1
            // to 64> shows as <count> and [note: text = none] as [note]. The second pattern covers
            // a default written without a type, so [mode = fast] shows as [mode], while choices
            // such as <a|b> are unchanged.
            final StringBuilder out = new StringBuilder("/" + name);
            for (final String argument : arguments) {
                out.append(' ').append(argument.replaceAll(":[^<>\\[\\]]+(?=[>\\]])", "")
                        .replaceAll("\\s*=[^<>\\[\\]]*(?=[>\\]])", ""));
            }
            return out.toString();
        }

        /**
         * The spec picked by route and the words left for it; args is the caller's own array when
         * no subcommand was taken.
         */
        public static final class Route {
            public final CommandSpec spec;
            public final String[] args;

            Route(final CommandSpec spec, final String[] args) {
                this.spec = spec;
                this.args = args;
            }
        }

        /** Tab completions for one argument, taken from an expression. */
        public static final class Completion {
            private final Node.Expression values;
            private final int localCount;
            private final String script;

            Completion(final Node.Expression values, final int localCount, final String script) {
                this.values = values;
                this.localCount = localCount;
                this.script = script;
            }

            public List<String> values(final ScriptHost host, final UUID playerId, final Object player,
                                              final String[] args) {
                final List<String> out = new ArrayList<>();
                try {
                    // A new context with localCount local slots is built on each call, with the
                    // completing player passed in and the typed words as its arguments.
                    final ExecutionContext ctx = new ExecutionContext(host, script, localCount,
                            playerId, player, player, null, args);
                    // The value is flattened with Values.toList and each entry is turned into
                    // text. A runtime error stops the loop but keeps the entries gathered before
                    // it, so a partial list can be returned.
                    for (final Object value : Values.toList(values.eval(ctx))) {
                        out.add(Values.str(value));
                    }
                } catch (RuntimeException ignored) {
                    // a tab list has no error to show
                }
                return out;
            }
        }

        /** Tab completions taken from local slots of a block. */
        public static final class TabBlock {
            private final Trigger block;
            /** Argument position to the local slot holding its completions. */
            private final Map<Integer, Integer> slots;

            TabBlock(final Trigger block, final Map<Integer, Integer> slots) {
                this.block = block;
                // The slot map is copied, so later changes to the caller's map do not reach this
                // block.
                this.slots = new HashMap<>(slots);
            }

            /** Runs the block and returns the list in the slot for this position, or null when there is none. */
            public List<String> values(final ScriptHost host, final UUID playerId, final Object player,
                                              final Object sender, final String[] args, final int position) {
                // Only positions with a slot are completed; for them the whole block runs on each
                // call, and only this position's slot is read.
                final Integer slot = slots.get(position);
                if (slot == null) {
                    // no completions for this position
                    return null;
                }
                try {
                    final ExecutionContext ctx = block.run(host, playerId, player, sender, null, args);
                    // A null context, a slot past the end of the locals, or a value that is not a
                    // List all give null, as does any runtime error from the block.
                    final Object offered = ctx != null && slot < ctx.locals.length ? ctx.locals[slot] : null;
                    if (!(offered instanceof List)) {
                        return null;
                    }
                    final List<String> out = new ArrayList<>();
                    for (final Object value : (List<?>) offered) {
                        out.add(Values.str(value));
                    }
                    return out;
                } catch (RuntimeException ignored) {
                    return null;
                }
            }
        }
    }

    /** A handler for an event known by name, for the given key. */
    public static final class CustomEvent {
        public final String event;
        public final String key;
        public final Trigger trigger;

        CustomEvent(final String event, final String key, final Trigger trigger) {
            this.event = event;
            this.key = key;
            this.trigger = trigger;
        }
    }

    /** An advancement declared by a script. */
    public static final class Advancement {
        public final String key;
        /** Line it was declared on. */
        public final int line;
        /**
         * Starting values: empty title and description, a book icon, a task frame, announced and
         * not hidden; parent stays null unless assigned.
         */
        public String title = "";
        public String description = "";
        public String icon = "book";
        public String frame = "task";
        public String parent;
        public boolean announce = true;
        public boolean hidden;

        Advancement(final String key, final int line) {
            this.key = key;
            this.line = line;
        }
    }

    /** A custom mob declared by a script, with its triggers. */
    public static final class Mob {
        public final String key;
        public final String name;
        public final int line;
        /** Spawned entity type, defaulting to {@code zombie}. */
        public String type = "zombie";
        public String shown;
        public final Map<String, Object> details = new LinkedHashMap<>();
        /**
         * details and triggers keep insertion order; experience stays null unless set, which tells
         * it apart from zero.
         */
        public Integer experience;
        public final Map<String, Trigger> triggers = new LinkedHashMap<>();

        Mob(final String key, final String name, final int line) {
            this.key = key;
            this.name = name;
            this.line = line;
        }
    }

    /** A custom enchantment with its maximum level and triggers. */
    public static final class Enchantment {
        public final String name;
        public final int maxLevel;
        public final Map<String, Trigger> triggers;

        /**
         * The triggers map is stored as given, not copied.
         */
        Enchantment(final String name, final int maxLevel, final Map<String, Trigger> triggers) {
            this.name = name;
            this.maxLevel = maxLevel;
            this.triggers = triggers;
        }
    }

    public static final class EventHook {
        public final String event;
        public final Trigger trigger;

        EventHook(final String event, final Trigger trigger) {
            this.event = event;
            this.trigger = trigger;
        }
    }

    /** A Discord command's handler. */
    public static final class DiscordCommand {
        public final String name;
        public final Trigger trigger;

        DiscordCommand(final String name, final Trigger trigger) {
            this.name = name;
            this.trigger = trigger;
        }
    }

    public static final class Timer {
        /**
         * Interval in ticks, stored as given; no lower bound is checked here.
         */
        public final long ticks;
        public final boolean perPlayer;
        public final Trigger trigger;

        Timer(final long ticks, final boolean perPlayer, final Trigger trigger) {
            this.ticks = ticks;
            this.perPlayer = perPlayer;
            this.trigger = trigger;
        }
    }

    public static final class Recipe {
        public final String script;
        public final int line;
        public final Node.Expression result;
        public final String[] shape;
        public final Map<Character, String> letters;
        public final List<String> ingredients;
        public String brewFrom;
        public String brewWith;
        public String smelt;
        /**
         * cookTicks starts at 200 and experience at zero; brewFrom, brewWith and smelt stay null
         * unless assigned.
         */
        public int cookTicks = 200;
        public double experience;

        Recipe(final String script, final int line, final Node.Expression result, final String[] shape,
                      final Map<Character, String> letters, final List<String> ingredients) {
            this.script = script;
            this.line = line;
            this.result = result;
            this.shape = shape;
            this.letters = letters;
            this.ingredients = ingredients;
        }
    }

    /**
     * A named test block with the line it was declared on and the trigger that runs it.
     */
    public static final class Test {
        public final String name;
        public final int line;
        public final Trigger trigger;

        Test(final String name, final int line, final Trigger trigger) {
            this.name = name;
            this.line = line;
            this.trigger = trigger;
        }
    }
}
