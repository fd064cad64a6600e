/*
 * Uploads once a day the package names and hashes of scanned apps not yet recorded as uploaded. It
 * has two entry points: onEventMainThread takes results from an ItemBatch posted on EventBus,
 * which needs getInstance to have registered the instance, and initAndUpLoad loads them through
 * LoadAppInfoTask. Both skip when uploading or uploaded today, set uploading, and end in
 * uploadScanResult on a TaskScheduler thread. That method builds the pending JSON, posts it with
 * UploadScanResultCallback and resets the lists and flag, while the day mark is written only by
 * the callback on success.
 */
package wolf.turbo.maxboost.security.booster.applock;

import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.dao.RiskAppHashDao;
import wolf.turbo.maxboost.security.booster.model.holder.ItemBatch;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.util.DateUtils;
import wolf.turbo.maxboost.security.booster.util.ReportParams;
import wolf.turbo.maxboost.security.booster.util.ServerConfigUtil;

public class UploadScanResultManager {
    private static final String TAG = "UploadScanResultManager";

    private static UploadScanResultManager instance;
    static com.c.a.a.a_2 virusScanner;
    static List<PackageInfo> packageInfos = new ArrayList<>();

    static List<com.c.a.b.f> scanResults = new ArrayList<>();
    private static boolean uploading = false;
    static String lastUploadDay = "null";
    private static int sendCount;

    /**
     * JSON entries for the request being built; rebuilt by prepareScanData on each upload.
     */
    private static ArrayList<JSONObject> pendingJson = new ArrayList<>();
    private static List<String> scannedPackages = new ArrayList<>();

    static List<String> loadedApps = new ArrayList<>();

    public static UploadScanResultManager getInstance() {
        Logger.i(TAG, "getInstance.");
        if (instance == null) {
            synchronized (UploadScanResultManager.class) {
                if (instance == null) {
                    instance = new UploadScanResultManager();
                }
            }
        }
        return instance;
    }

    private UploadScanResultManager() {
        Logger.i(TAG, "UploadScanResultManager constructed.");

        EventBus.getDefault().register(this);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ItemBatch batch) {
        // A virus scan has hashed the apps: its items are uploaded, once a day.
        if (uploading || isUploadedToday()) {
            return;
        }
        // Set before the task is queued, so a second batch arriving meanwhile is ignored.
        uploading = true;
        virusScanner = batch.scanner;
        // A new list holds the batch items, so the batch's own list is not cleared by
        // resetScanState.
        scanResults = new ArrayList<>(batch.pkgInfos);
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                uploadScanResult();
            }
        });
    }

    private static boolean isUploadedToday() {
        return DateUtils.getDateStringForToday().equals(AppPrefs.getString("day_of_virus_upload", "null"));
    }

    private static void resetScanState() {
        synchronized (packageInfos) {
            packageInfos.clear();
            scanResults.clear();
            pendingJson.clear();
        }
        // Cleared after the lists are emptied, so the next round starts from empty lists.
        uploading = false;
    }

    public static void initAndUpLoad() {
        getInstance();
        if (uploading || isUploadedToday()) {
            return;
        }
        uploading = true;
        // Built only when no scanner exists yet, e.g. from an earlier ItemBatch, and then reused.
        if (virusScanner == null) {
            virusScanner = new com.c.a.a.a_2.a_3().setContext(ApplicationEx.getInstance()).build();
        }
        TaskScheduler.run(new LoadAppInfoTask());
    }

    /**
     * One entry per hashed app whose hash has not been uploaded yet; loadedApps keeps those
     * hashes for UploadScanResultCallback.
     */
    private static void prepareScanData() {
        List<String> uploaded = RiskAppHashDao.getRiskAppHashcodeUploadedList();
        pendingJson.clear();
        loadedApps.clear();
        for (com.c.a.b.f item : scanResults) {
            // Skips hashes already uploaded or already added this round; e.g. two packages with
            // the same hash send only the first.
            if (uploaded.contains(item.getMd5()) || loadedApps.contains(item.getMd5())) {
                continue;
            }
            try {
                JSONObject app = new JSONObject();
                app.put("pkg_name", item.getPackageName());
                app.put("md5", item.getMd5());
                pendingJson.add(app);
                loadedApps.add(item.getMd5());
            } catch (JSONException e) {
                Logger.error(e);
            }
        }
    }

    static void uploadScanResult() {
        prepareScanData();
        // With nothing pending no request is made and the day is not marked, so a later trigger
        // the same day runs again.
        if (!pendingJson.isEmpty()) {
            JSONObject body = ReportParams.getBasicParam("scan_result");
            try {
                body.put("apps", new JSONArray(pendingJson));
                ServerConfigUtil.post(body, new UploadScanResultCallback());
                Logger.d(TAG, "upload " + pendingJson.size() + " apps");
            } catch (JSONException e) {
                Logger.error(e);
            }
        }
        // Runs whether or not anything was sent; loadedApps is left for the callback.
        resetScanState();
    }

    static boolean parseUploadResponse(String resultStr) {

        return true;
    }
}
