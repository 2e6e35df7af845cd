package dev.zenlenix.api;

import java.util.Map;
import java.util.UUID;

/**
 * Fires an event with a cancellation handle and reports whether a handler cancelled it.
 */
final class ServerOnly {

    private ServerOnly() {
    }

    static boolean fireCancellable(String event, String key, Map<String, Object> env,
                                   UUID player) {
        // A fresh handle per call keeps an earlier cancellation from carrying over. With no
        // runtime it stays false.
        ZenleNixAPI.Cancelled state = new ZenleNixAPI.Cancelled();
        ZenleNixAPI.fire(event, key, env, player, state);
        return state.isCancelled();
    }

}
