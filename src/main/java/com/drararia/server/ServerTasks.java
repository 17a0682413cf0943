package com.drararia.server;

import com.drararia.DraraRia;

import java.util.ArrayList;
import java.util.List;

/** Tiny deferred-task scheduler (server thread, 20 ticks = 1 second). */
public final class ServerTasks {

    private static final class Task {
        final Runnable runnable;
        int ticks;
        Task(Runnable runnable, int ticks) {
            this.runnable = runnable;
            this.ticks = ticks;
        }
    }

    private static final List<Task> TASKS = new ArrayList<Task>();

    private ServerTasks() {}

    /** Run on the server thread after the given delay. */
    public static void later(int ticks, Runnable runnable) {
        // A negative delay is clamped to 0, which runs on the next tick().
        TASKS.add(new Task(runnable, Math.max(0, ticks)));
    }

    public static void tick() {
        if (TASKS.isEmpty()) return;
        // Collect due tasks first, keeping their scheduling order, then run them.
        List<Task> due = new ArrayList<Task>();
        // Walking backwards keeps remove(i) from shifting entries not yet visited, and inserting
        // at 0 restores scheduling order.
        for (int i = TASKS.size() - 1; i >= 0; i--) {
            Task t = TASKS.get(i);
            // Post-decrement: a delay of 0 runs on the next tick(), and a delay of 2 runs on the
            // third.
            if (t.ticks-- <= 0) {
                TASKS.remove(i);
                due.add(0, t);
            }
        }
        // Tasks scheduled by a runnable here go into TASKS and wait for the next tick. A failing
        // task is logged and the rest still run.
        for (Task t : due) {
            try {
                t.runnable.run();
            } catch (Throwable e) {
                DraraRia.LOG.error("Ошибка отложенной задачи", e);
            }
        }
    }

    public static void clear() {
        TASKS.clear();
    }
}
