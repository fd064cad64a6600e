/*
 * Offers four ways to run work away from the caller: a worker pool for immediate tasks, an
 * optional scheduled pool for delayed and periodic tasks, a handler on the Android main looper for
 * UI work, and one QueueThread that runs tasks in submission order. Periodic tasks are recorded in
 * futuresByTask under the runnable's hashCode, guarded by futuresLock, so removeScheduledTask can
 * cancel them later. Every public method ignores a null runnable.
 */
package wolf.turbo.maxboost.security.booster.task;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public  class TaskExecutor {
    private ExecutorService workerPool;
    private ScheduledThreadPoolExecutor scheduledPool;
    private Handler uiHandler;
    /**
     * Keyed by runnable.hashCode(); only the two periodic methods add entries, so
     * removeScheduledTask finds nothing for one-shot delayed tasks.
     */
    private Map<Integer, ScheduledFuture<?>> futuresByTask = new HashMap<>();
    /**
     * Every read and write of futuresByTask holds this lock.
     */
    private Object futuresLock = new Object();
    private QueueThread queueThread;

    //超过核心线程数时，空闲线程的存活时间
    private final static Long keepAliveSeconds = 60L;

    /**
     * With an unbounded LinkedBlockingQueue, ThreadPoolExecutor adds workers beyond corePoolSize
     * only when the queue is full, which at this capacity does not happen in practice, so about
     * corePoolSize threads serve all tasks.
     */
    public TaskExecutor(int corePoolSize, int maximumPoolSize, int pScheduledPoolSize) {
        workerPool = new ThreadPoolExecutor(
                corePoolSize,
                maximumPoolSize,
                keepAliveSeconds,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new PoolThreadFactory(Thread.MIN_PRIORITY));

        // scheduledPool stays null for a size of 0 or less, so scheduleTask and both periodic
        // methods need a positive pScheduledPoolSize here.
        if (pScheduledPoolSize > 0)
            scheduledPool = new ScheduledThreadPoolExecutor (pScheduledPoolSize);
        // Bound to the main looper, so posted runnables run on the main thread whichever thread
        // posts them.
        uiHandler = new Handler(Looper.getMainLooper());
        // Started at once, so scheduleOnQueue works with no further setup.
        queueThread = new QueueThread (TaskScheduler.class.getName());
        queueThread.start();
    }

    /**
     * 线程池
     * @param runnable
     */
    public void executeTask (Runnable runnable){
        if (null != runnable)
            workerPool.execute(runnable);
    }
    /**
     * 延迟执行任务
     * @param delayMs
     * @param runnable
     */
    public void scheduleTask (long delayMs, Runnable runnable){
        if (null != runnable)
            scheduledPool.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * 定时任务 以具体周期频率运行任务，忽略任务的执行时间
     * @param initialDelayMs 设置任务的初始延期
     * @param periodMs 设置任务频率
     * @param runnable 需要执行的任务
     */
    public void scheduleTaskAtFixedRateIgnoringTaskRunningTime (long initialDelayMs, long periodMs, Runnable runnable){
        if (null != runnable){
            synchronized (futuresLock) {
                // A runnable whose hashCode is already stored is not scheduled again, so a second
                // call with the same task keeps the first schedule. With periodMs 1000 runs start
                // 1000 ms apart however long each takes, though runs of one task never overlap.
                if (false == futuresByTask.containsKey(runnable.hashCode())) {
                    //用于初始化任务并且具体指定之间运行一个周期性任务的时间，不会考虑实际需要执行的任务的量
                    ScheduledFuture<?> future = scheduledPool.scheduleAtFixedRate(runnable, initialDelayMs, periodMs, TimeUnit.MILLISECONDS);
                    futuresByTask.put(runnable.hashCode(), future);
                }
            }
        }
    }

    /**
     * 定时任务 以具体周期频率运行任务，计算任务的执行时间
     * @param initialDelayMs 设置任务的初始延期
     * @param periodMs 设置任务频率
     * @param runnable 需要执行的任务
     */
    public void scheduleTaskAtFixedRateIncludingTaskRunningTime (long initialDelayMs, long periodMs, Runnable runnable){
        if (null != runnable){
            synchronized (futuresLock) {
                // Here the period counts from the end of each run: a 200 ms task with periodMs
                // 1000 starts every 1200 ms.
                if (false == futuresByTask.containsKey(runnable.hashCode())) {
                    //上一次执行结束到下一次执行开始之间间隔固定时间
                    ScheduledFuture<?> future = scheduledPool.scheduleWithFixedDelay(runnable, initialDelayMs, periodMs, TimeUnit.MILLISECONDS);
                    futuresByTask.put(runnable.hashCode(), future);
                }
            }
        }
    }

    /**
     * 删除线程任务
     * @param pRunnable
     * @return
     */
    public boolean removeScheduledTask (Runnable pRunnable){
        boolean result = false;
        if (null != pRunnable){
            synchronized (futuresLock) {
                if (futuresByTask.containsKey(pRunnable.hashCode())) {
                    ScheduledFuture<?> future = futuresByTask.get(pRunnable.hashCode());
                    // cancel(true) also interrupts a run in progress; removing the entry lets the
                    // same runnable be scheduled again. Returns false when nothing is stored under
                    // the hash.
                    future.cancel(true);
                    futuresByTask.remove(pRunnable.hashCode());
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * delayMs counts from the moment of posting; the runnable then runs on the main thread.
     */
    public void scheduleTaskOnUiThread(long delayMs, Runnable runnable) {
        if (null != runnable)
            uiHandler.postDelayed(runnable, delayMs);
    }

    public void runTaskOnUiThread(Runnable runnable) {
        if (null != runnable)
            uiHandler.post(runnable);
    }

    public void scheduleOnQueue(Runnable task) {
        if (null != task)
            queueThread.scheduleTask(task);
    }

}
