package wolf.turbo.maxboost.security.booster.model.pojo;

import java.io.Serializable;

import wolf.turbo.maxboost.security.booster.task.action.ScanAction.ActionType;

public class ScanResult implements Serializable {

    public ActionType scanType;
    public int riskLevel;
    public Object payload;
    public long timestamp;
    public String description;

    /**
     * Results start as safe, so hasProblem() is false until safe is cleared.
     */
    public boolean safe = true;

    public boolean hasProblem() {
        return !safe;
    }
}
