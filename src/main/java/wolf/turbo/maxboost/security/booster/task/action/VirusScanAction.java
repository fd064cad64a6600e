/*
 * Scans the apps that ScanCache supplies and collects the ones the scanner flags, filtered by the
 * bits of scanType. The constructor builds the scanner and starts a background task that reads the
 * package list and turns it into scanner records. run() waits on the packagesLoaded latch for that
 * task, scores the records from the cache, and sends those left at score -1 to cloudScan when a
 * network is connected. getResponseResult() reads isSafe and problems. run() always ends by
 * posting an ItemBatch with the records and the scanner on the default EventBus.
 */
package wolf.turbo.maxboost.security.booster.task.action;

import android.content.pm.PackageInfo;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.applock.ScanCache;
import wolf.turbo.maxboost.security.booster.applock.UploadScanResultManager;
import wolf.turbo.maxboost.security.booster.util.ScanTypeUtils;
import wolf.turbo.maxboost.security.booster.util.NetworkUtils;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.model.holder.ItemBatch;
import wolf.turbo.maxboost.security.booster.model.pojo.SecurityProblemInfo;
import wolf.turbo.maxboost.security.booster.model.pojo.ScanResult;

public class VirusScanAction extends ScanAction {
    private int scanType;
    private com.c.a.a.a_2 scanner;
    private boolean isSafe = true;
    private List<SecurityProblemInfo> problems = new ArrayList<SecurityProblemInfo>();
    private List<com.c.a.b.f> pkgInfos = new ArrayList<com.c.a.b.f>();
    private List<PackageInfo> packages = new ArrayList<PackageInfo>();
    /**
     * Counted down once by the loader task. Because countDown() happens-before await() returns,
     * the loader's writes to pkgInfos are visible to run().
     */
    private final CountDownLatch packagesLoaded = new CountDownLatch(1);

    public VirusScanAction(ScanActionListener scanActionListener, int scanType) {
        super(scanActionListener);
        // The device's ANDROID_ID is passed to the scanner as its device id.
        String androidId = Settings.Secure.getString(ApplicationEx.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        UploadScanResultManager.getInstance();
        this.scanType = scanType;
        this.scanner = new com.c.a.a.a_2.a_3().setContext(ApplicationEx.getInstance()).setRegion(com.c.a.b.g.INTL).setConnectionTimeout(3000).setSocketTimeout(5000).setToken("YOUR_CLOUD_SCAN_TOKEN").setDeviceId(androidId).setVerbose(1).build();
        // Truncation gives whole seconds from 10 to 14: Math.random() = 0.42 gives 12.1, cast to
        // 12, then 12000 ms.
        this.minDurationMs = ((long) ((Math.random() * 5.0d) + 10.0d)) * 1000;
        this.actionType = ActionType.ACTION_VIRUS;
        this.timeoutMs = 60000;
        Logger.d("VirusSecurityScanAction", "min_running_time:" + this.minDurationMs);
        // Packages load on a background thread, which counts packagesLoaded down when it has
        // finished. run() waits for that before it reads pkgInfos.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                synchronized (VirusScanAction.this.packages) {
                    Logger.d("VirusSecurityScanAction", "start load app info");
                    VirusScanAction.this.packages.addAll(ScanCache.getInstance().getPackageListToScan(true));
                    VirusScanAction.this.pkgInfos.clear();
                    for (PackageInfo packageInfo : VirusScanAction.this.packages) {
                        if (!(packageInfo == null || packageInfo.applicationInfo == null)) {
                            try {
                                // A record that fails to build is dropped without logging, so
                                // pkgInfos can be shorter than packages. run() indexes only
                                // pkgInfos, which keeps cache results lined up with it.
                                VirusScanAction.this.pkgInfos.add(VirusScanAction.this.scanner.populatePkgInfo(packageInfo.packageName, packageInfo.applicationInfo.publicSourceDir));
                            } catch (Exception e) {
                            }
                        }
                    }
                    Logger.d("VirusSecurityScanAction", "end load app info");
                }
                packagesLoaded.countDown();
            }
        });
    }

    @Override
    protected ScanResult getResponseResult() {
        // Every state shows virus_scan_start when scanType matches 4 and malware_scan_start
        // otherwise. States 3 and 4 also attach the verdict and the problems list itself. Any
        // other state yields a ScanResult with only its default fields.
        int startRes = R.string.virus_scan_start;
        ScanResult result = new ScanResult();
        switch (this.responseState) {
            case 1:
                result.description = ResourceUtils.getString(!ScanTypeUtils.typeMatch(this.scanType, 4) ? R.string.malware_scan_start : startRes);
                break;
            case 2:
                result.description = ResourceUtils.getString(!ScanTypeUtils.typeMatch(this.scanType, 4) ? R.string.malware_scan_start : startRes);
                break;
            case 3:
            case 4:
                result.description = ResourceUtils.getString(!ScanTypeUtils.typeMatch(this.scanType, 4) ? R.string.malware_scan_start : startRes);
                result.safe = this.isSafe;
                result.payload = this.problems;
                break;
        }
        return result;
    }

    @Override
    public void run() {
        try {
            responseStart();
            responseUpdated();
            if (!this.cancelled.get()) {
                // waits until the background loading of the package list has finished
                this.packagesLoaded.await();
                // In state 4 the scan is skipped and only the finally block runs.
                if (this.responseState != 4) {
                    Logger.d("VirusSecurityScanAction", "start parse local");
                    com.c.a.a.f cacheCheck = this.scanner.cacheCheck(this.pkgInfos);
                    List<com.c.a.b.f> uncachedPkgInfos = new ArrayList<com.c.a.b.f>();
                    // Here and in the cloud pass, a flagged score counts only when scanType allows
                    // it: 8 or more needs type 4, and exactly 7 needs type 4 or 32. For scanType
                    // 32 alone, a score-9 app is ignored while a score-7 app makes the result
                    // unsafe. A -1 queues the record at the same index, which relies on one cache
                    // result per record, in order.
                    for (int i = 0; i < cacheCheck.getList().size(); i++) {
                        com.cloudscan.engine.model.AppInfo appInfo = cacheCheck.getList().get(i);
                        if (appInfo.getScore() >= 8) {
                            if (ScanTypeUtils.typeMatch(this.scanType, 4)) {
                                this.isSafe = false;
                                this.problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 100, 0));
                            }
                        } else if (appInfo.getScore() == 7) {
                            if (ScanTypeUtils.typeMatch(this.scanType, 4) || ScanTypeUtils.typeMatch(this.scanType, 32)) {
                                this.isSafe = false;
                                this.problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 200, 5));
                            }
                        } else if (appInfo.getScore() == -1) {
                            uncachedPkgInfos.add(this.pkgInfos.get(i));
                        }
                    }
                    Logger.d("VirusSecurityScanAction", "parse cache finish: " + cacheCheck.getList().size() + "-" + uncachedPkgInfos.size());
                    Logger.d("VirusSecurityScanAction", "scan from cloud begin: " + uncachedPkgInfos.size());
                    if (!uncachedPkgInfos.isEmpty()) {
                        // With no connection the unscored apps are left out without an error, so
                        // the result covers only what the cache could score.
                        if (NetworkUtils.isConnected(this.context)) {
                            cacheCheck = this.scanner.cloudScan(uncachedPkgInfos);
                            // If the cloud scan is not successful, nothing is reported and the
                            // cache-pass result stands.
                            if (cacheCheck.isSuccess()) {
                                for (int i = 0; i < cacheCheck.getList().size(); i++) {
                                    com.cloudscan.engine.model.AppInfo appInfo = cacheCheck.getList().get(i);
                                    if (appInfo.getScore() >= 8) {
                                        if (ScanTypeUtils.typeMatch(this.scanType, 4)) {
                                            this.isSafe = false;
                                            this.problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 100, 0));
                                        }
                                    } else if (appInfo.getScore() == 7) {
                                        if (ScanTypeUtils.typeMatch(this.scanType, 4) || ScanTypeUtils.typeMatch(this.scanType, 32)) {
                                            this.isSafe = false;
                                            this.problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 200, 5));
                                        }
                                    } else if (appInfo.getScore() == -1) {
                                        // An app the cloud also cannot score is only logged.
                                        Logger.d("VirusSecurityScanAction", "scan from cloud result -1: " + appInfo.getPackageName());
                                    }
                                }
                            }
                        }
                    }
                    Logger.d("VirusSecurityScanAction", "scan from cloud end");
                    Logger.d("VirusSecurityScanAction", "scan end: " + this.problems.size());
                }
            }
        } catch (Exception e) {
            Logger.error(e);
            // An InterruptedException from await() also ends up here and is reported as an error.
            responseError();
        } finally {
            responseFinish();
            // Posted on every path, even after an exception or a skipped scan, and it carries the
            // pkgInfos list itself rather than a copy.
            EventBus.getDefault().post(new ItemBatch(this.scanType, this.pkgInfos, this.scanner));
        }
    }
}
