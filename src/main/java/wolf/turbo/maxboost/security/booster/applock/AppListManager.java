/*
 * Keeps two lazily refreshed app lists in a singleton: the running processes worth boosting, taken
 * from MemoryCleaner, and the launchable apps to suggest for locking. Each getter either hands its
 * listener a clone of the cached list or rebuilds the list on a TaskScheduler background task and
 * then delivers a clone on the UI thread. The boost list is rebuilt on request, when it is empty,
 * or when it is older than 30 minutes. Results arrive through ResultListener as a plain Object
 * holding an ArrayList. The boost list is guarded by locking on itself, while the locker list is
 * swapped by assigning a new list.
 */
package wolf.turbo.maxboost.security.booster.applock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.model.dao.LockerAppDao;
import wolf.turbo.maxboost.security.booster.model.pojo.ProcessItem;
import wolf.turbo.maxboost.security.booster.util.DefaultLockedApps;

public class AppListManager {
    private Context context = ApplicationEx.getInstance();
    /**
     * Each refresh replaces this list instead of clearing it, so a list that a caller got earlier
     * from getLockerApps() keeps its old contents.
     */
    private ArrayList<String> lockerApps = new ArrayList<String>();
    private static AppListManager instance = null;

    private ArrayList<ProcessItem> shouldBoostApps = new ArrayList<>();

    /**
     * Time in milliseconds of the last boost-list rebuild, checked against the 30-minute window in
     * getShouldBoostAppList.
     */
    private long lastUpdateTime;
    private int pendingCount = 0;

    /**
     * The first call creates the singleton, and the class lock stops two threads that both see
     * null from each creating an instance.
     */
    public static AppListManager getInstance() {
        if (null == instance) {
            synchronized (AppListManager.class) {
                if (null == instance) {
                    instance = new AppListManager();
                }
            }
        }
        return instance;
    }

    public void getShouldBoostAppList(boolean refresh, final ResultListener listener) {
        // The cache is reused only when no refresh is asked for, the list is non-empty and at most
        // 1,800,000 ms (30 minutes) have passed. For example, a call 29 minutes after a rebuild
        // reuses the cache, while an empty list always forces a rescan. On this path the listener
        // runs synchronously on the caller's thread.
        if (!refresh && shouldBoostApps.size() != 0 && (System.currentTimeMillis() - lastUpdateTime) <= 1800000L) {
            if (null != listener) {
                synchronized (shouldBoostApps) {
                    // The clone gives the listener its own shallow copy, and taking it under the
                    // lock keeps it from seeing the list half-rebuilt between clear and addAll.
                    listener.onResult(shouldBoostApps.clone());
                }
            }
        } else {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    // The scan runs outside the lock, so callers reading the cache are not blocked
                    // while it works.
                    ArrayList<ProcessItem> list = MemoryCleaner.getInstance().getCanCleanList(true, true);

                    // Clearing, refilling and stamping the time happen together under the lock, so
                    // readers see either the old list or the complete new one.
                    synchronized (shouldBoostApps) {
                        shouldBoostApps.clear();
                        shouldBoostApps.addAll(list);
                        lastUpdateTime = System.currentTimeMillis();

                        if (null != listener) {
                            // After a recompute, the listener is called on the UI thread with the
                            // copy taken here, under the lock.
                            final Object result = shouldBoostApps.clone();
                            TaskScheduler.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onResult(result);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Without refresh, the listener gets a clone of the current list on the caller's thread. That
     * list is empty before the first refresh and while a refresh is scanning.
     */
    public void getShouldAppLockerList(boolean refresh, final ResultListener listener) {
        if (refresh) {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    // The new list is assigned before the scan, so getLockerApps() returns an
                    // empty list until the scan finishes.
                    final ArrayList<String> apps = new ArrayList<String>();
                    lockerApps = apps;

                    List<String> unLockerApps = new ArrayList<>();
                    Set<String> hasProcessed = new HashSet<>();

                    List<PackageInfo> installedList = AppInfoManager.getInstance().getPackageInfoList(false);
                    List<String> appsStoreToDatabase = LockerAppDao.getLockerAppList();

                    // A package qualifies only if it has a launch intent, is not this app, is not
                    // already stored by LockerAppDao, is not one of the four excluded system
                    // packages and has not been seen already. Of these, only packages in
                    // DefaultLockedApps.packageNames are kept, in installed-list order.
                    for (int i = 0; i < installedList.size(); i++) {
                        PackageInfo packageInfo = installedList.get(i);
                        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                        String packageName = packageInfo.packageName;
                        boolean equalItsOwn = packageInfo.packageName.equals(context.getPackageName());
                        boolean inDatabaseAlready = appsStoreToDatabase.contains(packageName);
                        boolean shouldExclude = packageName.equals("com.android.systemui") || packageName.equals("com.android.dialer")
                                || packageName.equals("com.android.settings") || packageName.equals("com.android.packageinstaller");
                        boolean processedAlready = hasProcessed.contains(packageName);

                        if (null != intent && !equalItsOwn && !inDatabaseAlready && !shouldExclude && !processedAlready) {
                            if (DefaultLockedApps.packageNames.contains(packageName)) {
                                unLockerApps.add(packageName);
                            }

                            // Marking the package stops a duplicate entry in the installed list
                            // from being added twice.
                            hasProcessed.add(packageName);
                        }
                    }

                    // The results are added in one step after the loop, so readers of lockerApps
                    // see either an empty list or the full result.
                    apps.addAll(unLockerApps);

                    if (null != listener) {
                        TaskScheduler.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(apps.clone());
                            }
                        });
                    }
                }
            });
        } else {
            if (null != listener) {
                listener.onResult(lockerApps.clone());
            }
        }
    }

    /**
     * Callback for both getters; the argument is an ArrayList clone, of ProcessItem or of String
     * package names.
     */
    public interface ResultListener {
        void onResult(Object object);
    }

    public List<String> getLockerApps() {
        return lockerApps;
    }
}
