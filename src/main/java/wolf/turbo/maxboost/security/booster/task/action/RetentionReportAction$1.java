package wolf.turbo.maxboost.security.booster.task.action;

import okhttp3.Response;

import java.io.IOException;

import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.util.DateUtils;

class RetentionReportAction$1 implements okhttp3.Callback {
    final RetentionReportAction action;

    RetentionReportAction$1(RetentionReportAction action) {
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
