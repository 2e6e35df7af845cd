// Stand-in for the Bukkit server API, which no registry here serves: only what zenlenix calls.
package org.bukkit.plugin;

/** A plugin the server has loaded. */
public interface Plugin {
    String getName();

    boolean isEnabled();
}
