package dev.zenlenix.docs;

import java.util.Arrays;
import java.util.List;

/** The core language's own events, so that an addon's {@code on ...} form is only reported when
 *  the core does not know it. */
final class EventCatalog {

    /** A core event, as written after "on", and its shorter names. */
    static final class Event {
        final String name;
        final List<String> aliases;

        Event(String name, String... aliases) {
            this.name = name;
            this.aliases = Arrays.asList(aliases);
        }
    }

    private static final List<Event> EVENTS = Arrays.asList(
            new Event("player join", "join"),
            new Event("player quit", "quit", "leave"),
            new Event("player chat", "chat"),
            new Event("player death", "death"),
            new Event("player respawn", "respawn"),
            new Event("player move", "move"),
            new Event("player interact", "interact", "click"),
            new Event("block break", "break", "mine"),
            new Event("block place", "place"),
            new Event("entity death", "kill"),
            new Event("entity damage", "damage"),
            new Event("inventory click", "inventory"),
            new Event("server start", "load"),
            new Event("server stop", "unload"));

    private EventCatalog() {}

    static List<Event> events() {
        return EVENTS;
    }
}
