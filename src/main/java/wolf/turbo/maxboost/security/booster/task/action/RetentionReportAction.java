package wolf.turbo.maxboost.security.booster.task.action;

import wolf.turbo.maxboost.security.booster.util.ReportParams;
import wolf.turbo.maxboost.security.booster.util.ServerConfigUtil;

public class RetentionReportAction extends Action{
    public interface RetentionReportCallback{
        void postFinish(boolean result);
    }
    /**
     * Package-private so RetentionReportAction$1 can report the outcome through it.
     */
    RetentionReportCallback callback;
    public RetentionReportAction setCallback(RetentionReportCallback pCallback){
        callback = pCallback;
        return this;
    }
    @Override
    public void run() {
        ServerConfigUtil.post(ReportParams.getBasicParam("retention"), new RetentionReportAction$1(this));
    }
}
