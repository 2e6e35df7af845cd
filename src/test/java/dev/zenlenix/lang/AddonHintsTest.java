/*
 * Checks that a line which fails to parse gets a note naming the addon whose syntax it matches,
 * along with that addon's state. Plugin states come from a proxy standing in for the runtime.
 * forget clears the runtime and Mobs' registration after each test, so no state crosses between
 * tests.
 */
package dev.zenlenix.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.zenlenix.api.ZenleNixAPI;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Reads the test resource addon-syntax.txt, which lists Mobs, Shops and Markets. */
class AddonHintsTest {

    @AfterEach
    void forget() {
        ZenleNixAPI.setRuntime(null);
        ZenleNixAPI.unregister("Mobs");
    }

    /** A runtime that knows only the plugin states given. */
    private static void pluginStates(Map<String, String> states) {
        // Only pluginState is answered, from the map; a name missing from the map gives null,
        // which the hints report as not installed.
        ZenleNixAPI.setRuntime((ZenleNixAPI.Runtime) Proxy.newProxyInstance(
                ZenleNixAPI.Runtime.class.getClassLoader(), new Class<?>[] {ZenleNixAPI.Runtime.class},
                (proxy, method, args) -> method.getName().equals("pluginState") ? states.get(args[0]) : null));
    }

    @Test
    void aLineThatFailsToParseIsToldWhichPluginOwnsIt() {
        ScriptException mistake = new ScriptException("cannot understand this line", 2);
        ScriptException hinted = AddonHints.explain(mistake,
                List.of("on load:", "    Spawn boss at {spot} # the arena"));
        assertEquals(2, hinted.line());
        assertEquals("This line is Mobs' (`spawn boss at ...`); Mobs is not installed", hinted.getMessage());

        // A line nobody lists, and a line number outside the source, keep the error as it was.
        assertSame(mistake, AddonHints.explain(mistake, List.of("on load:", "    send \"hi\"")));
        assertSame(mistake, AddonHints.explain(mistake, List.of("spawn boss at {spot}")));
    }

    @Test
    void theHintSaysWhetherThePluginIsMissingDisabledOrTooOld() {
        pluginStates(Map.of("Mobs", "2.1.0 disabled", "Shops", "1.4"));
        assertEquals("This line is Mobs' (`on villager death`); Mobs 2.1.0 is installed but not running "
                + "(it is disabled, or it could not start)", AddonHints.hint("on Villager Death:"));
        // Shops and Markets both list `open shop %player%`; 'open shop' alone matches it too, as
        // shown below.
        assertEquals("This line is from Shops or Markets (`open shop %player%`); Shops 1.4 is running but does "
                + "not know this line; it may be older than this line needs; Markets is not installed",
                AddonHints.hint("open shop for player"));
        pluginStates(Map.of());
        assertEquals("This line is from Shops or Markets (`open shop %player%`); neither is installed",
                AddonHints.hint("open shop"));

        // Once the owner has registered its syntax, the line failed for another reason.
        ZenleNixAPI.registerEvent("Mobs", "villager death");
        assertNull(AddonHints.hint("spawn boss at {spot}"));
    }
}
