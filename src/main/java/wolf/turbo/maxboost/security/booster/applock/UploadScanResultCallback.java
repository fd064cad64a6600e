/*
 * OkHttp callback for the scan-result upload sent by uploadScanResult. Every response body goes to
 * parseUploadResponse, but only a successful status marks today as uploaded (in lastUploadDay and
 * "day_of_virus_upload") and records each hash in loadedApps through RiskAppHashDao. Failures are
 * only logged, so the day stays open for another try.
 */
package wolf.turbo.maxboost.security.booster.applock;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.dao.RiskAppHashDao;
import wolf.turbo.maxboost.security.booster.util.DateUtils;

/**
 * 上传数据回调
 */
final class UploadScanResultCallback implements Callback {
    private static final String TAG = "UploadScanResultManager";

    @Override
    public void onFailure(Call call, IOException e) {
        Logger.e(TAG, "send fail." + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        // OkHttp lets the body be read only once; the string is kept for logging and parsing.
        String result = response.body().string();
        Log.d(TAG, "response is: " + result);

        UploadScanResultManager.parseUploadResponse(result);

        if (response.isSuccessful()) {
            UploadScanResultManager.lastUploadDay = DateUtils.getDateStringForToday();
            AppPrefs.setString("day_of_virus_upload", UploadScanResultManager.lastUploadDay);
            Log.d(TAG, "send request successfully.");

            Headers headers = response.headers();
            for (int i = 0; i < headers.size(); i++) {
                Log.d(TAG, headers.name(i) + ": " + headers.value(i));
            }
            // loadedApps holds the md5 values sent in this request; resetScanState does not clear
            // it, so it is still filled here.
            for (String loadedPkg : UploadScanResultManager.loadedApps) {
                RiskAppHashDao.addLoadedApp(loadedPkg);
            }
        } else {
            Log.d(TAG, "fail from onResponse.");
        }
    }
}
