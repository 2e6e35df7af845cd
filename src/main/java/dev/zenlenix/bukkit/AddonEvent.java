package dev.zenlenix.bukkit;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.lang.ScriptException;

import org.bukkit.event.Cancellable;

/**
 * The event a script's {@code on <name>} handler sees for an event an addon
 * fires. {@link #toString} reads back the handler line, e.g. "on villager death".
 */
public final class AddonEvent {
    /** The event's name, as written in {@code on <the name>}. */
    public final String name;
    /** The event to cancel, or {@code null} when this event cannot be cancelled by scripts. */
    public final Cancellable cancellable;
    /** Set once the handler is over: cancelling then changes nothing. */
    volatile boolean over;

    /**
     * name is used in messages and toString; cancellable may be null, and target() then throws.
     */
    AddonEvent(String name, Cancellable cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    /**
     * The event for {@code what} to cancel or uncancel, or {@code null} once the handler is over;
     * throws where the event cannot be cancelled at all.
     */
    Cancellable target(String what) {
        // Without a Cancellable, scripts may not cancel this event, so cancel and uncancel fail
        // loudly. The message names the addon that fires it when ZenleNixAPI.eventAddon knows
        // one.
        if (cancellable == null) {
            String addon = ZenleNixAPI.eventAddon(name);
            throw new ScriptException("'" + what + "' does nothing in 'on " + name + "': " + (addon == null
                    ? "this event" : addon + ", which fires it,") + " does not let scripts cancel it");
        }
        // A null return means the handler has finished, so cancelling no longer reaches the event.
        return over ? null : cancellable;
    }

    @Override
    public String toString() {
        return "on " + name;
    }
}
