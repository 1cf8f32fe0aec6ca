/*
 * Stand-in server's implementation of the Bukkit API's PluginManager: keeps the loaded plug-ins,
 * finds @EventHandler methods by reflection and runs them by priority (registration order within
 * one), skipping ignoreCancelled handlers once the event is cancelled.
 * A handler's exception is logged to the console and the next handler still runs.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType, EventHandler info) {
    }

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    synchronized void add(Plugin plugin) {
        if (plugins.containsKey(plugin.getName())) {
            throw new IllegalStateException("A plugin named " + plugin.getName() + " is already loaded");
        }
        plugins.put(plugin.getName(), plugin);
    }

    synchronized List<Plugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    /** Enables the plug-in; an exception from onEnable is logged and the plug-in is disabled again. */
    void enablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            plugin.standinSetEnabled(true);
        } catch (Throwable t) {
            server.log("Error occurred while enabling " + plugin.getDescription().getFullName(), t);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).standinSetEnabled(false);
        } catch (Throwable t) {
            server.log("Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // In this stub a disabled plugin gets IllegalStateException, while Bukkit's
        // SimplePluginManager throws IllegalPluginAccessException.
        if (plugin != null && !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                server.log(plugin + " attempted to register an invalid EventHandler method signature \"" + method
                        + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0], info));
        }
    }

    /**
     * Runs the handlers of the event's class and its superclasses. As on the real server a
     * synchronous event must be called on the main thread and an asynchronous one off it.
     */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() == server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered "
                    + (event.isAsynchronous() ? "asynchronously." : "synchronously."));
        }
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) {
            // Handlers are matched with isInstance, so a handler for a superclass receives every
            // subclass event. Bukkit instead dispatches through the HandlerList of the event's
            // class and refuses to register a handler whose parameter type has no getHandlerList.
            if (h.eventType().isInstance(event)) matching.add(h);
        }
        matching.sort(Comparator.comparingInt(h -> h.info().priority().ordinal()));
        for (Handler h : matching) {
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            if (h.plugin() != null && !h.plugin().isEnabled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                server.log("Could not pass event " + event.getEventName() + " to "
                        + (h.plugin() == null ? h.listener().getClass().getName() : h.plugin().getDescription().getFullName()),
                        e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
