/*
 * Every method forwards straight to one TaskExecutor created when the class loads, so tasks posted
 * from anywhere in the app share the same threads, main-looper handler and queue; isMainThread
 * alone works without it.
 */
package wolf.turbo.maxboost.security.booster.task;

import android.os.Looper;

/**
 * Static front over one TaskExecutor: worker pool, scheduled pool, main-looper handler and the
 * serial queue thread.
 */
public class TaskScheduler {
    private static final TaskExecutor executor = new TaskExecutor(4, 8, 2);

    public static void run(Runnable runnable) {
        executor.executeTask(runnable);
    }

    public static void schedule(long delayMs, Runnable runnable) {
        executor.scheduleTask(delayMs, runnable);
    }

    /**
     * UnlockTimer uses this to clear a wrong pattern after 1000 ms, on the main thread where its
     * view calls must run.
     */
    public static void scheduleTaskOnUiThread(long delayMs, Runnable runnable) {
        executor.scheduleTaskOnUiThread(delayMs, runnable);
    }

    public static void runOnUiThread(Runnable runnable) {
        executor.runTaskOnUiThread(runnable);
    }

    public static void scheduleTaskAtFixedRateIgnoringTaskRunningTime(long initialDelayMs, long periodMs, Runnable runnable) {
        executor.scheduleTaskAtFixedRateIgnoringTaskRunningTime(initialDelayMs, periodMs, runnable);
    }

    public static void scheduleTaskAtFixedRateIncludingTaskRunningTime(long initialDelayMs, long periodMs, Runnable runnable) {
        executor.scheduleTaskAtFixedRateIncludingTaskRunningTime(initialDelayMs, periodMs, runnable);
    }

    public static boolean removeScheduledTask(Runnable runnable) {
        return executor.removeScheduledTask(runnable);
    }

    public static void scheduleInQueue(Runnable task) {
        executor.scheduleOnQueue(task);
    }

    /**
     * A thread without a looper gets null from myLooper, so it counts as not main.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
