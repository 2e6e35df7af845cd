package dev.zenlenix.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.lang.ScriptException;

import org.junit.jupiter.api.Test;

class AddonEventTest {

    @Test
    void theEventCanBeCancelledOnlyWhileTheHandlerRuns() {
        ZenleNixAPI.Cancelled handle = new ZenleNixAPI.Cancelled();
        AddonEvent event = new AddonEvent("villager death", handle);
        assertEquals("on villager death", event.toString());
        assertSame(handle, event.target("cancel event"));
        event.over = true;
        assertNull(event.target("cancel event"));
    }

    @Test
    void anEventThatCannotBeCancelledNamesTheAddonThatFiresIt() {
        ScriptException unknown = assertThrows(ScriptException.class,
                () -> new AddonEvent("boss spawn", null).target("cancel event"));
        assertEquals("'cancel event' does nothing in 'on boss spawn': this event does not let scripts cancel it",
                unknown.getMessage());
        ZenleNixAPI.registerEvent("Bosses", "boss spawn");
        try {
            ScriptException named = assertThrows(ScriptException.class,
                    () -> new AddonEvent("boss spawn", null).target("uncancel event"));
            assertEquals("'uncancel event' does nothing in 'on boss spawn': Bosses, which fires it, "
                    + "does not let scripts cancel it", named.getMessage());
        } finally {
            ZenleNixAPI.unregister("Bosses");
        }
    }
}
