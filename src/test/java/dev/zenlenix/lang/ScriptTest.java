/*
 * Checks Script's command specs: argument checks and their messages, defaults and type conversion,
 * subcommand routing and tab completions. It also checks which blocks count as event handlers. The
 * helpers leave optional spec fields null or empty.
 */
package dev.zenlenix.lang;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class ScriptTest {
    /**
     * This is the only online player; player arguments are checked against it.
     */
    private static final Predicate<String> ONLINE = Set.of("Steve")::contains;

    private static Script.CommandSpec command(String name, Trigger trigger, String... arguments) {
        // Arguments are spec strings: <name: type> is required, [name: type = default] is
        // optional, and [a|b] is a choice of words.
        return new Script.CommandSpec(name, null, null, null, null, List.of(), trigger, List.of(arguments));
    }

    private static Trigger block(Node.Statement... statements) {
        return new Trigger("test", 2, List.of(statements));
    }

    @Test
    void commandChecksTellTheSenderWhatIsWrong() {
        Script.CommandSpec give = command("give", block(), "<to: player>", "<amount: integer 1 to 64>",
                "[wait: duration = 30s]", "[loud: boolean]", "[add|take]", "[what: item]");
        // This usage tail follows errors about a value's form; offline players, out-of-range
        // numbers and unknown items get the bare error.
        String usage = " &7Usage: &f/give <to> <amount> [wait] [loud] [add|take] [what]";
        assertNull(give.check(new String[] {"Steve", "64"}, true, ONLINE));
        assertEquals("&cUsage: &f/give <to> <amount> [wait] [loud] [add|take] [what]",
                give.check(new String[] {"Steve"}, true, ONLINE));
        assertEquals("&cAlex is not online.", give.check(new String[] {"Alex", "5"}, true, ONLINE));
        assertEquals("&c'lots' is not a number." + usage, give.check(new String[] {"Steve", "lots"}, true, ONLINE));
        assertEquals("&camount must be a whole number." + usage, give.check(new String[] {"Steve", "2.5"}, true, ONLINE));
        assertEquals("&camount must be between 1 and 64.", give.check(new String[] {"Steve", "65"}, true, ONLINE));
        assertEquals("&c'soon' is not a length of time, such as 30s, 10m or 2h." + usage,
                give.check(new String[] {"Steve", "5", "soon"}, true, ONLINE));
        // '1h 30m' is one argument, 'yes' is a boolean, and 'TAKE' matches the choice regardless
        // of case.
        assertNull(give.check(new String[] {"Steve", "5", "1h 30m", "yes", "TAKE"}, true, ONLINE));
        assertEquals("&cloud must be true or false." + usage,
                give.check(new String[] {"Steve", "5", "10m", "maybe"}, true, ONLINE));
        assertEquals("&c'keep' is not one of add, take." + usage,
                give.check(new String[] {"Steve", "5", "10m", "no", "keep"}, true, ONLINE));
        // The extra predicate says whether a thing of a given kind exists; here it rejects 'dirt'.
        assertEquals("&cThere is no item called 'dirt'.", give.check(new String[] {"Steve", "5", "1s", "no", "add", "dirt"},
                true, ONLINE, (kind, name) -> !name.equals("dirt")));

        // This is checked before the arguments: a non-player sender with no arguments gets this
        // message, not the usage.
        give.playersOnly = true;
        assertEquals("&cOnly players can use /give.", give.check(new String[0], false, ONLINE));
    }

    @Test
    void filledAddsDefaultsAndConvertsEachArgumentToItsType() {
        Script.CommandSpec pay = command("pay", block(), "<amount: number>", "[wait: duration = 1h 30m]",
                "[loud: boolean = yes]", "[note: text = \"thanks a lot\"]");
        // '2.5k' gives 2500; the default '1h 30m' gives 5400 seconds, 'yes' gives true, and the
        // quotes around the text default are dropped.
        assertArrayEquals(new String[] {"2500", "5400", "true", "thanks a lot"}, pay.filled(new String[] {"2.5k"}));
        String[] given = {"5", "1500 ms", "off", "for", "the", "cake"};
        // '1500 ms' gives 1.5 seconds, 'off' gives false, and the last text argument takes all the
        // remaining words.
        assertArrayEquals(new String[] {"5", "1.5", "false", "for the cake"}, pay.filled(given));
        assertEquals("1500 ms", given[1]);
    }

    @Test
    void aSubcommandTakesTheWordsAfterItsName() {
        Script.CommandSpec shop = command("shop", null);
        Script.CommandSpec buy = command("buy", block(), "<count: integer>");
        shop.subcommands.put("buy", buy);
        shop.subcommands.put("sell", command("sell", block()));

        // 'BUY' matches 'buy' regardless of case; the route keeps only the words after the name.
        Script.CommandSpec.Route route = shop.route(new String[] {"BUY", "3"});
        assertSame(buy, route.spec);
        assertArrayEquals(new String[] {"3"}, route.args);
        assertNull(shop.route(new String[] {"trade"}));
        assertEquals("&cUsage: &f/shop <buy|sell>", shop.subcommandUsage());
    }

    @Test
    void tabCompletionsComeFromAnExpressionOrFromABlocksSlot() {
        Script.CommandSpec.Completion names = new Script.CommandSpec.Completion(
                ctx -> List.of(ctx.player, ctx.args[0], 64.0), 0, "test");
        // Values become strings, so 64.0 shows as '64'.
        assertEquals(List.of("Steve", "st", "64"), names.values(null, null, "Steve", new String[] {"st"}));
        Script.CommandSpec.Completion broken = new Script.CommandSpec.Completion(
                ctx -> ctx.locals[3], 1, "test");
        // This is expected to give an empty list where the expression fails.
        assertEquals(List.of(), broken.values(null, null, "Steve", new String[0]));

        Script.CommandSpec.TabBlock tabs = new Script.CommandSpec.TabBlock(
                block(ctx -> ctx.locals[1] = new ArrayList<Object>(List.of("red", 1.5)), ctx -> ctx.locals[0] = "x"),
                Map.of(0, 1, 1, 0));
        assertEquals(List.of("red", "1.5"), tabs.values(null, null, null, null, new String[0], 0));
        assertNull(tabs.values(null, null, null, null, new String[0], 1));
        assertNull(tabs.values(null, null, null, null, new String[0], 2));
    }

    @Test
    void onlyEventLoadAndUnloadHandlersAreCounted() {
        // Five are counted: the two events, the load block, the unload block and the custom event;
        // the command and the timer are not.
        Script script = new Script("test", List.of(command("c", block())),
                List.of(new Script.EventHook("join", block()), new Script.EventHook("quit", block())),
                List.of(), List.of(new Script.Timer(20, false, block())), List.of(), List.of(block()));
        script.unloads.add(block());
        script.customEvents.add(new Script.CustomEvent("boss spawn", "k", block()));
        assertEquals(5, script.eventHandlers());
    }
}
