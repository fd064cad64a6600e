/*
 * Singleton holding two caches for security scans. One is the list of installed packages, reloaded
 * when older than 30 minutes and dropped on NameHolder or TextHolder events. The other is a map of
 * checked Wi-Fi networks keyed by BSSID, filled from WifiDao on a background task at creation and
 * on notifyWifiInfoChanged. The package cache is locked on the class object and the map on itself.
 * A TextHolder event also removes the stored security problem for the package it names, and app
 * close unregisters from EventBus.
 */
package wolf.turbo.maxboost.security.booster.applock;

import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.model.dao.SecurityProblemDao;
import wolf.turbo.maxboost.security.booster.model.dao.WifiDao;
import wolf.turbo.maxboost.security.booster.model.holder.NameHolder;
import wolf.turbo.maxboost.security.booster.model.holder.TextHolder;
import wolf.turbo.maxboost.security.booster.model.pojo.SecurityProblemInfo;
import wolf.turbo.maxboost.security.booster.model.pojo.WifiInfo;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.util.AppInfoUtils;

/**
 * cache for scan manager
 */
public class ScanCache implements ApplicationEx.AppCloseListener {

    private static ScanCache instance = null;

    private ArrayList<PackageInfo> cachedPackages;
    private long packageCacheTime;

    /**
     * Reloads run off the calling thread, so isCheckedWifi may answer from the old contents until
     * a reload finishes.
     */
    private Map<String, WifiInfo> checkedWifiMap = new HashMap<>();

    private ScanCache() {
        EventBus.getDefault().register(this);

        ApplicationEx.getInstance().addListener(this);
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                reloadCheckedWifi();
            }
        });
    }

    public static ScanCache getInstance() {
        if (instance == null) {
            synchronized (ScanCache.class) {
                if (instance == null) {
                    instance = new ScanCache();
                }
            }
        }
        return instance;
    }

    public void notifyWifiInfoChanged() {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                reloadCheckedWifi();
            }
        });
    }

    public boolean isCheckedWifi(String bssid) {
        synchronized (checkedWifiMap) {
            return checkedWifiMap.containsKey(bssid);
        }
    }

    public ArrayList<PackageInfo> getPackageListToScan(boolean useCache) {
        synchronized (ScanCache.class) {
            // Reloads when nothing is cached, when useCache is false, or once the cache is 30
            // minutes (1,800,000 ms) old. For example, a list cached at t=0 is reused at t=29 min
            // and reloaded at t=30 min.
            if (cachedPackages == null || !useCache || System.currentTimeMillis() - packageCacheTime >= 1800000L) {
                // The cast requires AppInfoUtils to return an ArrayList; any other List type fails
                // with ClassCastException.
                cachedPackages = (ArrayList<PackageInfo>) AppInfoUtils.getLocalAppsPkgInfo(ApplicationEx.getInstance());
                packageCacheTime = System.currentTimeMillis();
            }

            // ArrayList.clone is shallow: callers may add or remove entries without touching the
            // cache, but the PackageInfo objects are shared.
            return (ArrayList<PackageInfo>) cachedPackages.clone();
        }
    }

    private void clearPackageCache() {
        synchronized (ScanCache.class) {
            cachedPackages = null;
            packageCacheTime = 0;
        }
    }

    private void removeProblem(String pkgName) {
        SecurityProblemInfo info = new SecurityProblemInfo();
        info.packageName = pkgName;
        SecurityProblemDao.removeProblemInfo(info, false);
    }

    private void reloadCheckedWifi() {
        List<WifiInfo> list = WifiDao.getCheckedWifiList();
        synchronized (checkedWifiMap) {
            // The DAO query runs before the lock, and the clear and refill happen inside it, so a
            // reader never sees a half-built map.
            checkedWifiMap.clear();
            for (WifiInfo info : list) {
                checkedWifiMap.put(info.bssid, info);
            }
        }
    }

    /**
     * EventBus delivers onEventAsync on a background thread, here for every NameHolder posted.
     */
    @SuppressWarnings("unused")
    public void onEventAsync(NameHolder nh) {
        clearPackageCache();
    }

    @SuppressWarnings("unused")
    public void onEventAsync(TextHolder textHolder) {
        // The holder's text is treated as a package name whose stored security problem is deleted
        // after the package list is dropped.
        clearPackageCache();
        removeProblem(textHolder.text);
    }

    @Override
    public void onAppClose() {
        EventBus.getDefault().unregister(this);
    }
}
