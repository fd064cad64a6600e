package wolf.turbo.maxboost.security.booster.model.pojo;

import java.io.Serializable;

import wolf.turbo.maxboost.security.booster.task.action.ScanAction.ActionType;

public class ScanResult implements Serializable {

    public ActionType scanType;
    /**
     * The action's state when this result was made: 1 start, 2 update, 3 finish, 4 error.
     */
    public int state;
    public Object payload;
    /**
     * The action's minimum running time in ms, over which the progress is spread.
     */
    public long minDurationMs;
    public String description;

    /**
     * Results start as safe, so hasProblem() is false until safe is cleared.
     */
    public boolean safe = true;

    public boolean hasProblem() {
        return !safe;
    }
}
