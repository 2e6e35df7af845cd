// Stand-in for the Bukkit server API, which no registry here serves: only the type zenlenix uses.
package org.bukkit.inventory;

/** A stack of items. */
public class ItemStack {
}
