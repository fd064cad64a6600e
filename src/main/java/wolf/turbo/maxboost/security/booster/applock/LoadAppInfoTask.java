/*
 * Runs on TaskScheduler for UploadScanResultManager.initAndUpLoad: adds the packages ScanCache
 * gives for scanning to the shared packageInfos, rebuilds scanResults from them, then calls
 * uploadScanResult.
 */
package wolf.turbo.maxboost.security.booster.applock;

import android.content.pm.PackageInfo;

import wolf.turbo.maxboost.security.booster.log.Logger;

final class LoadAppInfoTask implements Runnable {
    private static final String TAG = "UploadScanResultManager";

    @Override
    public void run() {
        // Holds the same lock as resetScanState, so the lists are not cleared while being built.
        synchronized (UploadScanResultManager.packageInfos) {
            Logger.d(TAG, "start load app info");
            UploadScanResultManager.packageInfos.addAll(ScanCache.getInstance().getPackageListToScan(true));
            UploadScanResultManager.scanResults.clear();
            for (PackageInfo pi : UploadScanResultManager.packageInfos) {
                // Packages without applicationInfo are skipped, and a failure on one package is
                // swallowed so the rest still load.
                if (pi != null && pi.applicationInfo!=null) {
                    try {
                        com.c.a.b.f scanItem = UploadScanResultManager.virusScanner.populatePkgInfo(pi.packageName, pi.applicationInfo.publicSourceDir);
                        UploadScanResultManager.scanResults.add(scanItem);
                    } catch (Exception ignored) {
                    }
                }
            }
            Logger.d(TAG, "end load app info");
        }
        // Called outside the lock; uploadScanResult ends by clearing these lists.
        UploadScanResultManager.uploadScanResult();
    }
}
