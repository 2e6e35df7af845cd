// Stand-in for the Bukkit server API, which no registry here serves: only what zenlenix calls.
package org.bukkit.event;

/** An event a handler may cancel. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
