/*
 * Runs submitted Runnables one at a time, in submission order, on one dedicated thread; callers on
 * any thread add work with scheduleTask, and the unbounded queue hands it over.
 */
package wolf.turbo.maxboost.security.booster.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import wolf.turbo.maxboost.security.booster.log.Logger;

/**
 * Runs queued tasks one after another on its own thread; stops when a non-Runnable is taken.
 */

public class QueueThread extends Thread {
    private BlockingQueue<Object> taskQueue = new LinkedBlockingQueue<>();

    public QueueThread(){
    }

    public QueueThread(String name){
        this();
        this.setName(name);
    }

    public void scheduleTask (Runnable task){
        taskQueue.add (task);
    }

    @Override
    public void run() {
        while (true){
            try {
                // take() blocks while the queue is empty; a long task delays every later one, and
                // an interrupt during the wait is logged and the loop waits again.
                Object task = taskQueue.take();
                if (task instanceof Runnable){
                    ((Runnable) task).run();
                }else
                    break;
            } catch (InterruptedException e) {
                Logger.d("error", e.getStackTrace().toString());
            }
        }
    }
}
