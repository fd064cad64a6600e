/*
 * Creates the threads of one pool, each named, non-daemon and at the priority given to the
 * constructor. A static counter shared by every factory gives each instance its pool number, and a
 * per-factory counter numbers its threads from 1, so the second factory's first thread is named
 * optimize-master-pool-2-thread-1.
 */
package wolf.turbo.maxboost.security.booster.task;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

//线程工厂
public class PoolThreadFactory implements ThreadFactory {
    /**
     * 线程前缀
     */
    private final String namePrefix;
    /**
     * 线程组     */
    private final ThreadGroup group;

    private final AtomicInteger threadNumber = new AtomicInteger(1);
    /**
     * 线程池序号     */
    private static final AtomicInteger poolNumber = new AtomicInteger(1);

    private int priority = Thread.NORM_PRIORITY;

    public PoolThreadFactory(int priority) {
        this.priority = priority;
        SecurityManager securityManager = System.getSecurityManager();
        // Threads join the security manager's group when one is installed, otherwise the group of
        // the thread that built the factory.
        group = (securityManager != null) ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
        namePrefix = "optimize-master-pool-" + poolNumber.getAndIncrement()+ "-thread-"; //线程名前缀：第几个线程池
    }

    @Override
    public Thread newThread(Runnable r) {
        //创建新线程(线程组, 任务, 线程名，栈的大小)
        Thread t = new Thread(group, r,namePrefix + threadNumber.getAndIncrement(), 0);
        // A new thread inherits daemon status from the thread creating it, so this makes every
        // pool thread a user thread.
        if (t.isDaemon())
            t.setDaemon(false);  //设置为非守护线程
        //设置优先级
        t.setPriority(priority);
        return t;
    }
}
