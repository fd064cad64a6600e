/*
 * Checks installed apps for ones not rated legitimate and reports through the ScanAction states.
 * In normal mode the constructor loads the package list on another thread, and run waits on
 * packagesLoaded, builds one scan item per package, scans them all in one call and records each
 * app not rated GOOD as a SecurityProblemInfo. Fast mode skips loading and scanning and reports
 * start, update and finish at once with a safe result, leaving minDurationMs to pace the finish.
 */
package wolf.turbo.maxboost.security.booster.task.action;

import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.ScanCache;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.pojo.ScanResult;
import wolf.turbo.maxboost.security.booster.model.pojo.SecurityProblemInfo;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;

public class SpyAppScanAction extends ScanAction{
    private ArrayList<SecurityProblemInfo> pendingProblems = new ArrayList<>();
    /**
     * Reported as the result's safe flag in states 3 and 4.
     */
    private boolean legit = true;
    private List<com.c.a.b.f> scanItems = new ArrayList<>();
    private List<PackageInfo> installedPackages = new ArrayList<>();
    private final CountDownLatch packagesLoaded = new CountDownLatch(1);
    private com.c.a.a.a_2 legitScanner;
    private boolean fastMode;
    public SpyAppScanAction(ScanActionListener pListener, boolean pFastMode){
        super(pListener);
        // The cast truncates before multiplying: 15 + 1.7 becomes 16, then 16000, so this is 15000
        // or 16000 ms, or 3000 or 4000 ms in fast mode.
        minDurationMs = (long)((pFastMode?3:15) + Math.random() * 2) * 1000;
        // The start report arms the timeout from this value, so a normal scan still running after
        // 60 s is reported as an error.
        timeoutMs = pFastMode?10 * 1000 : 60 * 1000;

        actionType = ActionType.ACTION_SPITE_APP;
        fastMode = pFastMode;
        legitScanner = new com.c.a.a.a_2.a_3().setContext(ApplicationEx.getInstance()).setRegion(com.c.a.b.g.INTL).
                setConnectionTimeout(3000).setSocketTimeout(5000).
                setToken("YOUR_TOKEN").setDeviceId("YOUR_DEVICE_ID").
                setVerbose(1).build();

        // The list is filled on another thread, which counts packagesLoaded down when it has
        // finished; run() waits for that before it reads the list.
        if(!fastMode) {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    // Locking the list pairs with run's read under the same lock.
                    synchronized (installedPackages) {
                        installedPackages.addAll(ScanCache.getInstance().getPackageListToScan(true));
                    }
                    packagesLoaded.countDown();
                }
            });
        }
    }

    @Override
    protected ScanResult getResponseResult() {
        ScanResult response = new ScanResult();
        // States -1, 1 and 2 carry no verdict; only 3 and 4 attach legit and the problem list.
        switch(responseState) {
            case -1: {
                break;
            }
            case 1:
            case 2: {
                response.description = ResourceUtils.getString(R.string.sham_app_check_start);
                break;
            }
            case 3:
            case 4: {
                response.description = ResourceUtils.getString(R.string.sham_app_check_finish);
                response.safe = legit;
                response.payload = pendingProblems;
                break;
            }
        }

        return response;
    }

    @Override
    public void run() {
        // Fast mode never reads installedPackages, so it never waits on the latch.
        if (fastMode){
            responseStart();
            responseUpdated();
            responseFinish();
        }else {
            try {
                responseStart();
                responseUpdated();
                // Blocks this worker until the loader thread has counted down; an interrupt lands
                // in the catch below.
                packagesLoaded.await();
                synchronized (installedPackages) {
                    scanItems.clear();
                    for (PackageInfo pInfo : installedPackages) {
                        // Packages without applicationInfo are skipped, since each item is built
                        // from publicSourceDir.
                        if (null != pInfo && null != pInfo.applicationInfo) {
                            com.c.a.b.f appItem = legitScanner.populatePkgInfo(pInfo.packageName, pInfo.applicationInfo.publicSourceDir);
                            scanItems.add(appItem);
                        }
                    }
                }

                // One call scans the whole list and can outlast the timeout, so the state is
                // checked right after.
                com.c.a.a.c_2 scanResult = legitScanner.LegitScan(scanItems);
                // State 4 means an error was already reported; the responseFinish in finally then
                // does nothing.
                if (responseState == 4)
                    return;

                // After cancel the findings are dropped and finish reports legit still true with
                // no problems; the second responseFinish in finally is ignored in state 3.
                if (cancelled.get()) {
                    responseFinish();
                    return;
                }

                for (com.c.a.b.c_2 info : scanResult.getAppLegitList()){
                    // Any result that is not GOOD sets legit to false and lists the app as malware.
                    // legit starts true and is never set back here.
                    if (info.getLegitState() != com.cloudscan.engine.model.LegitState.GOOD){
                        // Each flagged app adds one problem, and the finish report then marks the
                        // result unsafe.
                        legit = false;
                        SecurityProblemInfo problem = new SecurityProblemInfo();
                        problem.packageName = info.getPackageName();
                        problem.apkPath = info.getApkPath();
                        problem.md5 = info.getMd5();
                        problem.legitState = info.getLegitState();
                        problem.scanType = 200;
                        problem.subType = 5;
                        pendingProblems.add(problem);
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
                // responseError moves state 2 to 4, so the responseFinish in finally does nothing.
                responseError();
            } finally {
                // On normal completion this is the finish report; on the early-return, cancel and
                // error paths the state is already 3 or 4, so it is ignored.
                responseFinish();
            }
        }
    }
}
