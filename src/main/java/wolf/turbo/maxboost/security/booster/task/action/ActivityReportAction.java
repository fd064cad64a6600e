package wolf.turbo.maxboost.security.booster.task.action;

import wolf.turbo.maxboost.security.booster.util.ReportParams;
import wolf.turbo.maxboost.security.booster.util.ServerConfigUtil;

public class ActivityReportAction extends Action {
    public interface ActivityReportCallback {
        void postFinish(boolean result);
    }

    /**
     * Package-private so ActivityReportAction$1 can report the outcome through it.
     */
    ActivityReportCallback callback;

    public ActivityReportAction setCallback(ActivityReportCallback pCallback){
        callback = pCallback;
        return this;
    }

    @Override
    public void run() {
        ServerConfigUtil.post(ReportParams.getBasicParam("activity"), new ActivityReportAction$1(this));
    }
}
