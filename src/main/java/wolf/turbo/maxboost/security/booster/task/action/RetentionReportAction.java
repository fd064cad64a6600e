package wolf.turbo.maxboost.security.booster.task.action;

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

    }
}
