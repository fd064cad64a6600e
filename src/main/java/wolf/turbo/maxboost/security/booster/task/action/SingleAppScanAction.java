/*
 * Scans one installed app, named by its package, and reports whether the scanner flags it. The
 * constructor looks up the package's PackageInfo and builds the scanner. run() turns that
 * PackageInfo into a scanner record and checks it with cacheCheck first; only a record that comes
 * back with score -1 goes to cloudScan. A score of 8 or more, or exactly 7, marks the app unsafe
 * and adds a SecurityProblemInfo. getResponseResult() reads isSafe and problems, and run() reports
 * progress through responseStart(), responseUpdated() and, on every path, responseFinish().
 */
package wolf.turbo.maxboost.security.booster.task.action;

import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.model.pojo.SecurityProblemInfo;
import wolf.turbo.maxboost.security.booster.model.pojo.ScanResult;

public class SingleAppScanAction extends ScanAction {
    private String packageName;
    private com.c.a.a.a_2 scanner;
    private boolean isSafe = true;
    private List<SecurityProblemInfo> problems = new ArrayList<SecurityProblemInfo>();
    /**
     * Scanner records built from packages in run(); cache results are matched back to this list by
     * index.
     */
    private List<com.c.a.b.f> pkgInfos = new ArrayList<com.c.a.b.f>();
    /**
     * Holds at most one entry: the target's PackageInfo, or nothing if the lookup in the
     * constructor failed.
     */
    private List<PackageInfo> packages = new ArrayList<PackageInfo>();

    public SingleAppScanAction(ScanActionListener scanActionListener, String packageName) {
        super(scanActionListener);
        // The cast truncates before the multiply, so the minimum duration is a whole number of
        // seconds from 5 to 9: Math.random() = 0.73 gives 8.65, cast to 8, then 8000 ms.
        this.minDurationMs = ((long) ((Math.random() * 5.0d) + 5.0d)) * 1000;
        this.actionType = ActionType.ACTION_VIRUS;
        this.timeoutMs = 60000;
        this.packageName = packageName;
        this.scanner = new com.c.a.a.a_2.a_3().setContext(ApplicationEx.getInstance()).setRegion(com.c.a.b.g.INTL).setConnectionTimeout(3000).setSocketTimeout(5000).setToken("1111").setDeviceId("f6f6c36c707gc25g").setVerbose(1).build();
        try {
            // If the package is not installed or the lookup throws, the exception is only logged
            // and packages stays empty, so run() builds no scanner records.
            this.packages.add(this.context.getPackageManager().getPackageInfo(packageName, 0));
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    protected ScanResult getResponseResult() {
        // States 1 and 2 both show the start text with the app's display name. States 3 and 4 show
        // the finish text and attach the verdict and the problems list itself, not a copy. Any
        // other state returns a ScanResult with only its default fields.
        ScanResult result = new ScanResult();
        switch (this.responseState) {
            case 1:
                result.description = String.format(ResourceUtils.getString(R.string.single_app_scan_start), PackageUtils.getNameByPackage(this.packageName));
                break;
            case 2:
                result.description = String.format(ResourceUtils.getString(R.string.single_app_scan_start), PackageUtils.getNameByPackage(this.packageName));
                break;
            case 3:
            case 4:
                result.description = String.format(ResourceUtils.getString(R.string.single_app_scan_finish), PackageUtils.getNameByPackage(this.packageName));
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
                synchronized (this.packages) {
                    this.pkgInfos.clear();
                    for (PackageInfo packageInfo : this.packages) {
                        // Entries without applicationInfo are skipped, since the scanner record
                        // needs the package name and the public source path.
                        if (!(packageInfo == null || packageInfo.applicationInfo == null)) {
                            this.pkgInfos.add(this.scanner.populatePkgInfo(packageInfo.packageName, packageInfo.applicationInfo.publicSourceDir));
                        }
                    }
                }
                // In state 4 the scan is skipped entirely and only the finally block runs.
                if (this.responseState != 4) {
                    com.c.a.a.f cacheCheck = this.scanner.cacheCheck(this.pkgInfos);
                    List<com.c.a.b.f> uncachedPkgInfos = new ArrayList<com.c.a.b.f>();
                    for (int i = 0; i < cacheCheck.getList().size(); i++) {
                        // Index i is used into pkgInfos below, so this relies on cacheCheck
                        // returning one result per pkgInfos entry, in the same order.
                        com.cloudscan.engine.model.AppInfo appInfo = cacheCheck.getList().get(i);
                        // A score of 8 or above and a score of 7 both make the app unsafe, each
                        // with its own arguments to createFromAppInfo. A -1 queues the record for
                        // the cloud, and any other score leaves the result unchanged.
                        if (appInfo.getScore() >= 8) {
                            this.isSafe = false;
                            this.problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 100, 0));
                        } else if (appInfo.getScore() == 7) {
                            this.isSafe = false;
                            this.problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 200, 5));
                        } else if (appInfo.getScore() == -1) {
                            uncachedPkgInfos.add(this.pkgInfos.get(i));
                        }
                    }
                    if (!uncachedPkgInfos.isEmpty()) {
                        // Only the records the cache could not score go to cloudScan, and its
                        // results are read in their own order. A -1 from the cloud is dropped
                        // rather than queued again.
                        cacheCheck = this.scanner.cloudScan(uncachedPkgInfos);
                        if (cacheCheck.isSuccess()) {
                            for (int i = 0; i < cacheCheck.getList().size(); i++) {
                                com.cloudscan.engine.model.AppInfo appInfo = cacheCheck.getList().get(i);
                                if (appInfo.getScore() >= 8) {
                                    this.isSafe = false;
                                    this.problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 100, 0));
                                } else if (appInfo.getScore() == 7) {
                                    this.isSafe = false;
                                    this.problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 200, 5));
                                }
                            }
                        } else {
                            // A failed cloud scan reports an error, but problems already found in
                            // the cache pass stay in the result.
                            responseError();
                        }
                    }
                    if (this.cancelled.get()) {
                        responseFinish();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
            responseError();
        } finally {
            // Runs on every path, including after an exception or a skipped scan.
            responseFinish();
        }
    }
}
