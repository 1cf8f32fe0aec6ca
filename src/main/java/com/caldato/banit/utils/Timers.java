/*
 * Schedules a global task that always receives its own Task handle, so it can cancel itself in
 * both the repeating and the one-shot case.
 */
package com.caldato.banit.utils;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * Small scheduler helper built on {@link IScheduler}.
 */
public final class Timers {
    private Timers() {}

    /**
     * Global (non-entity) timer. {@code period >= 0} runs repeating; {@code period < 0}
     * runs once after {@code delay} ticks. The task receives a handle to itself so it
     * can self-cancel. Returns the scheduled task.
     */
    public static IScheduler.Task global(Plugin plugin, Consumer<IScheduler.Task> task,
                                         long delay, long period) {
        // A period of 0 or more repeats, and the consumer is handed straight to runGlobalTimer.
        if (period >= 0) return IScheduler.runGlobalTimer(plugin, task, delay, period);

        // One-shot: capture our own task so the callback receives its own handle.
        IScheduler.Task[] holder = new IScheduler.Task[1];
        // The lambda reads holder[0] when it runs, not when it is created, which is how it gets
        // the handle that runGlobalLater returns.
        holder[0] = IScheduler.runGlobalLater(plugin, () -> task.accept(holder[0]), delay);
        return holder[0];
    }
}
