/*
 * Base for units of work that can be started now or after a delay: subclasses supply run() and may
 * override checkValid, and a failed check logs an exception instead of handing the action to
 * TaskScheduler.
 */
package wolf.turbo.maxboost.security.booster.task.action;

import java.util.concurrent.atomic.AtomicBoolean;

import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.log.Logger;

public abstract class Action implements Runnable {

    protected AtomicBoolean cancelled = new AtomicBoolean(false);

    public final void start(){
        if (!checkValid()) {
            Logger.error(new Exception("Failed check for start environment"));
        } else
            TaskScheduler.run(this);
    }

    public final void startDelay(long delay){
        if (!checkValid()) {
            Logger.error(new Exception("Failed check for start environment"));
        } else
            TaskScheduler.schedule(delay, this);
    }

    protected boolean checkValid(){
        return true;
    }
}
