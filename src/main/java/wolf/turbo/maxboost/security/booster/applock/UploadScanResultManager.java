package wolf.turbo.maxboost.security.booster.applock;

import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.holder.ItemBatch;

/**
 * All state is static and package-visible so that UploadScanResultCallback and LoadAppInfoTask can
 * read and write it directly.
 */
public class UploadScanResultManager {
    private static final String TAG = "UploadScanResultManager";

    private static UploadScanResultManager instance;
    static com.c.a.a.a_2 virusScanner;
    /**
     * LoadAppInfoTask also uses this list as its lock.
     */
    static List<PackageInfo> packageInfos = new ArrayList<>();

    static List<com.c.a.b.f> scanResults = new ArrayList<>();
    private static boolean uploading = false;
    /**
     * Holds the literal string "null" until a successful upload stores today's date string.
     */
    static String lastUploadDay = "null";
    private static int sendCount;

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

        // Registered on EventBus when the singleton is built. onEventMainThread receives ItemBatch
        // on the main thread.
        EventBus.getDefault().register(this);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ItemBatch batch) {
    }

    private static void resetScanState() {
    }

    public static void initAndUpLoad() {

    }

    private static void prepareScanData() {
    }

    static void uploadScanResult() {

    }

    static boolean parseUploadResponse(String resultStr) {

        return true;
    }
}
