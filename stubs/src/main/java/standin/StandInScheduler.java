/*
 * Stand-in server's implementation of the Bukkit API's BukkitScheduler: sync tasks wait for their
 * tick and run on the main thread (StandInServer calls tick once per 50 ms tick); async tasks run
 * at once on the server's worker pool. A failing task is logged to the console and, if it
 * repeats, keeps running.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps every pending task in one map keyed by id and guarded by that map's lock; StandInServer's
 * tick runs the due sync tasks in order of due tick, then id, and async tasks are taken out of the
 * map by their worker once run.
 */
public class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final ExecutorService async;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();

    StandInScheduler(StandInServer server, ExecutorService async) {
        this.server = server;
        this.async = async;
    }

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        long nextTick;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, boolean sync, long nextTick, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.nextTick = nextTick;
            this.period = period;
        }

        void run() {
            if (cancelled) return;
            try {
                runnable.run();
            } catch (Throwable t) {
                server.log("Task #" + id + " for " + (owner == null ? "?" : owner.getName())
                        + " generated an exception", t);
            }
        }
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        check(plugin, runnable);
        Task task = new Task(plugin, runnable, true, server.currentTick() + Math.max(1, delay), period);
        synchronized (tasks) {
            tasks.put(task.id, task);
        }
        return task;
    }

    private static void check(Plugin plugin, Runnable runnable) {
        if (plugin == null || runnable == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        check(plugin, runnable);
        Task task = new Task(plugin, runnable, false, 0, 0);
        synchronized (tasks) {
            tasks.put(task.id, task);
        }
        async.execute(() -> {
            task.run();
            synchronized (tasks) {
                tasks.remove(task.id);
            }
        });
        return task;
    }

    @Override
    public void cancelTask(int taskId) {
        synchronized (tasks) {
            Task task = tasks.remove(taskId);
            if (task != null) task.cancelled = true;
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            for (Task task : new ArrayList<>(tasks.values())) {
                if (task.owner == plugin) cancelTask(task.id);
            }
        }
    }

    /** Runs the sync tasks due at this tick, oldest first; called on the main thread. */
    void tick(long tick) {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            for (Task task : tasks.values()) {
                if (task.sync && task.nextTick <= tick) due.add(task);
            }
        }
        due.sort(Comparator.comparingLong((Task t) -> t.nextTick).thenComparingInt(t -> t.id));
        for (Task task : due) {
            if (task.cancelled) continue;
            task.run();
            synchronized (tasks) {
                if (task.period > 0) task.nextTick = tick + task.period;
                else tasks.remove(task.id);
            }
        }
    }
}
