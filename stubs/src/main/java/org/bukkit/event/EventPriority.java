/* Stand-in for the Bukkit API's EventPriority: the order handlers run in; only the default, NORMAL, is used. */
package org.bukkit.event;

public enum EventPriority {
    NORMAL
}
