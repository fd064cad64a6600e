package wolf.turbo.maxboost.security.booster.task.action;

import okhttp3.Response;

import java.io.IOException;

import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.util.DateUtils;
import wolf.turbo.maxboost.security.booster.util.ReportParams;
import wolf.turbo.maxboost.security.booster.util.ServerConfigUtil;

public class RetentionReportAction extends Action{
    public interface RetentionReportCallback{
        void postFinish(boolean result);
    }
    /**
     * Told the outcome of the report by ReportResponseCallback below.
     */
    RetentionReportCallback callback;
    public RetentionReportAction setCallback(RetentionReportCallback pCallback){
        callback = pCallback;
        return this;
    }
    @Override
    public void run() {
        ServerConfigUtil.post(ReportParams.getBasicParam("retention"), new ReportResponseCallback(this));
    }

    /**
     * Takes the server's reply to the report and passes the outcome to the action's callback.
     */
    private static final class ReportResponseCallback implements okhttp3.Callback {
        final RetentionReportAction action;

        ReportResponseCallback(RetentionReportAction action) {
            this.action = action;
        }

        @Override
        public void onFailure(okhttp3.Call call, IOException e) {
            if(action.callback != null) {
                action.callback.postFinish(false);
            }
        }

        @Override
        public void onResponse(okhttp3.Call call, Response response) throws IOException {
            // Only a 200 reply calls the callback with success; any other status leaves it uncalled.
            if(200 == response.code()) {
                String body;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    // the connection dropped while the body was read: a network failure
                    onFailure(call, e);
                    return;
                }
                // A body of exactly "0" stores today's day of the year in retention_day.
                if(body.equals("0")) {
                    AppPrefs.setInt("retention_day", DateUtils.getTodayDayInYear());
                }

                if(action.callback != null) {
                    action.callback.postFinish(true);
                }
            }
        }
    }
}
