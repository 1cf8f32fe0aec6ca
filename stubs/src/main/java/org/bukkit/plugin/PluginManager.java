/* Stand-in for the Bukkit API's PluginManager: plug-in look-ups, event registration and dispatch. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener for the plug-in. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the event's handlers by priority, honouring ignoreCancelled. */
    void callEvent(Event event);

    /** Calls onDisable, cancels the plug-in's tasks and drops its listeners. */
    void disablePlugin(Plugin plugin);
}
