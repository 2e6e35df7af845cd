// Stand-in for the Bukkit server API, which no registry here serves: only what zenlenix calls.
package org.bukkit.plugin.java;

import org.bukkit.plugin.Plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A plugin loaded from its own jar. Each plugin's classes come from a class loader of their own,
 * so the loader of a class tells which plugin it came from.
 */
public abstract class JavaPlugin implements Plugin {
    private static final Map<ClassLoader, JavaPlugin> BY_LOADER = new ConcurrentHashMap<>();
    private volatile boolean enabled;

    protected JavaPlugin() {
        ClassLoader loader = getClass().getClassLoader();
        if (loader != null) {
            BY_LOADER.put(loader, this);
        }
    }

    /** The plugin whose own class loader loaded this class. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        ClassLoader loader = clazz.getClassLoader();
        JavaPlugin plugin = loader == null ? null : BY_LOADER.get(loader);
        if (plugin == null) {
            throw new IllegalArgumentException(clazz + " was not loaded by a plugin");
        }
        return plugin;
    }

    @Override
    public String getName() {
        // This stub gives the class's simple name; Bukkit gives the plugin.yml name.
        return getClass().getSimpleName();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** The server's part: switch the plugin on or off. */
    public final void setEnabled(boolean enabled) {
        // Bukkit's version also runs onEnable or onDisable; here only the flag changes.
        this.enabled = enabled;
    }
}
