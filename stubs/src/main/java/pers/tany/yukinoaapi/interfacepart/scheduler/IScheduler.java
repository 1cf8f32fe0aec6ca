/*
 * Stand-in for YukinoaAPI's IScheduler: Folia-neutral scheduling, here (not Folia) on top of
 * Bukkit.getScheduler(). Global, entity and location tasks run on the main thread, runAsync on a
 * worker thread. Delays and periods are in ticks.
 */
package pers.tany.yukinoaapi.interfacepart.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public interface IScheduler {
    /** A scheduled task's handle, handed to the timer's task too. */
    final class Task {
    }

    static boolean isFolia() {
        return false;
    }

    static void runAsync(Plugin plugin, Runnable runnable) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable);
    }

    static void runAtEntity(Plugin plugin, Entity entity, Runnable runnable) {
        Bukkit.getScheduler().runTask(plugin, runnable);
    }

    static void runAtLocation(Plugin plugin, Location location, Runnable runnable) {
        Bukkit.getScheduler().runTask(plugin, runnable);
    }

    /** Runs task every period ticks (at least 1) after delay ticks, handing it its own Task. */
    static Task runGlobalTimer(Plugin plugin, Consumer<Task> task, long delay, long period) {
        Task t = new Task();
        Bukkit.getScheduler().runTaskTimer(plugin, () -> task.accept(t), Math.max(0, delay), Math.max(1, period));
        return t;
    }

    static Task runGlobalLater(Plugin plugin, Runnable runnable, long delay) {
        Bukkit.getScheduler().runTaskLater(plugin, runnable, Math.max(0, delay));
        return new Task();
    }
}
