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
import org.bukkit.scheduler.BukkitTask;

public interface IScheduler {
    /** A scheduled task; cancel() stops it, also before it was handed to the Bukkit scheduler. */
    final class Task {
        private volatile boolean cancelled;
        private BukkitTask task;

        public synchronized void cancel() {
            cancelled = true;
            if (task != null) task.cancel();
        }

        private synchronized Task bind(BukkitTask bukkitTask) {
            task = bukkitTask;
            if (cancelled) bukkitTask.cancel();
            return this;
        }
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
        return t.bind(Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!t.cancelled) task.accept(t);
        }, Math.max(0, delay), Math.max(1, period)));
    }

    static Task runGlobalLater(Plugin plugin, Runnable runnable, long delay) {
        Task t = new Task();
        return t.bind(Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!t.cancelled) runnable.run();
        }, Math.max(0, delay)));
    }
}
