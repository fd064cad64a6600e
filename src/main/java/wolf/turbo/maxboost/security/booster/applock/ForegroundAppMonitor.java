/*
 * Polls once a second for the foreground app's package and posts KeyValue(new, previous) on
 * EventBus whenever it changes. Polling runs only while canMonitor holds, and lock-config and
 * locker change events recheck that. A pause event stops the timer, and the next resume event
 * restarts it only if the pause stopped a running timer. If the usage-stats permission is
 * withdrawn while polling, it posts UsagePermissionRevokedEvent and stops itself. The constructor
 * registers with EventBus and the application's close listeners, and onAppClose unregisters from
 * EventBus.
 */
package wolf.turbo.maxboost.security.booster.applock;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.password.UnlockTimer;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.holder.KeyValue;
import wolf.turbo.maxboost.security.booster.model.holder.LockConfigChangedEvent;
import wolf.turbo.maxboost.security.booster.model.holder.LockerChangedEvent;
import wolf.turbo.maxboost.security.booster.model.holder.MonitorPauseEvent;
import wolf.turbo.maxboost.security.booster.model.holder.MonitorResumeEvent;
import wolf.turbo.maxboost.security.booster.model.holder.UsagePermissionRevokedEvent;
import wolf.turbo.maxboost.security.booster.util.StringUtils;
import wolf.turbo.maxboost.security.booster.model.dao.LockerAppDao;

public class ForegroundAppMonitor implements ApplicationEx.AppCloseListener {
    private static ForegroundAppMonitor instance = null;
    private Context context;
    private Timer timer = null;

    /**
     * The last package reported. It is not reset when polling stops, so after a restart the same
     * foreground app is not reported again.
     */
    private String currentPackage = "";
    /**
     * Set by a pause event to whether a running timer was stopped, and read by the next resume
     * event.
     */
    private boolean needsRestart;
    private static String TAG = "ForegroundAppMonitor";

    /**
     * 单例生成型
     */
    private ForegroundAppMonitor() {
        context = ApplicationEx.getInstance();
        EventBus.getDefault().register(this);
        ApplicationEx.getInstance().addListener(this);
        refreshMonitoring();
    }

    public static ForegroundAppMonitor getInstance() {
        if (null == instance) {
            synchronized (ForegroundAppMonitor.class) {
                if (null == instance) {
                    instance = new ForegroundAppMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the foreground package name, "" when none is found, or, on Lollipop and later, null
     * when the most recently used app has moved to the background.
     */
    public static String getTopActivityWithoutCheckPermission(Context context) {
        String packageName = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            try {
                UsageStatsManager usageStatsManager =
                        (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

                long endTime = System.currentTimeMillis();
                // Looks back 200,000 ms (about 3.3 minutes); if no app was used in that window,
                // the result is "".
                long beginTime = endTime - 200000;
                List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, beginTime, endTime);

                if (stats != null) {
                    // Keyed by last-used time so that lastKey() gives the most recent app; a later
                    // entry with an equal time replaces an earlier one.
                    SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
                    for (UsageStats usageStats : stats) {
                        runningTask.put(usageStats.getLastTimeUsed(), usageStats);
                    }
                    if (runningTask.isEmpty()) {
                        return packageName;
                    }
                    UsageStats usageStats= runningTask.get(runningTask.lastKey());
                    try {
                        packageName = usageStats.getPackageName();
                        // Reads the last event type from UsageStats' mLastEvent field by
                        // reflection. If that fails, the error is logged and the package name
                        // stays as found.
                        Field lastEvent = usageStats.getClass().getDeclaredField("mLastEvent");
                        int mLastEvent = (int) lastEvent.get(usageStats);
                        // the most recently used app has already gone to the background
                        if (UsageEvents.Event.MOVE_TO_BACKGROUND == mLastEvent) {
                            packageName = null;
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }

            } catch (Exception e) {
                //Ignore
            } finally {
                // Returning from finally yields whatever packageName holds, even after an
                // exception.
                return packageName;
            }

        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
            if (runningTasks == null || runningTasks.size() == 0) {
                return packageName;
            }
            packageName = runningTasks.get(0).topActivity.getPackageName();
            return packageName;
        }
    }

    /**
     * greenrobot EventBus calls onEventMainThread handlers on the main thread and onEventAsync
     * handlers on a background thread.
     */
    public void onEventMainThread(LockConfigChangedEvent event) {
        refreshMonitoring();
    }

    /**
     * Posted after a locked app's row is saved, so the first locked app starts polling.
     */
    public void onEventMainThread(LockerChangedEvent event) {
        refreshMonitoring();
    }

    /**
     * refreshMonitoring rechecks canMonitor, so a resume does not restart polling if the
     * conditions have lapsed during the pause.
     */
    public void onEventAsync(MonitorResumeEvent event) {
        if (needsRestart) {
            refreshMonitoring();
            needsRestart = false;
        }
    }

    public void onEventAsync(MonitorPauseEvent event) {
        needsRestart = stopMonitoring();
    }

    private void refreshMonitoring() {
        if (canMonitor()) {
            startMonitoring();
        } else {
            stopMonitoring();
        }
    }

    /**
     * Synchronized with stopMonitoring so the timer field is not started and cleared at the same
     * time; an existing timer means no second one is made.
     */
    private synchronized void startMonitoring() {
        if (timer != null) {
            Logger.debug(TAG, "startGetForegroundPackage: has started");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && !UsageStatsPermissionHelper.isStatAccessPermissionAllow(ApplicationEx.getInstance(), false)) {
                Logger.debug(TAG, "startGetForegroundPackage: no permission");
            } else {
                Logger.debug(TAG, "startGetForegroundPackage: start");
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        String packageName = getTopActivityWithoutCheckPermission(context);
                        // Empty or null results leave currentPackage alone. For example, going
                        // from a launcher to another app posts KeyValue(app, launcher), and the
                        // very first post carries "" as the previous value.
                        if (!StringUtils.isEmpty(packageName) && !packageName.equals(currentPackage)) {

                            EventBus.getDefault().post(new KeyValue(packageName, currentPackage));

                            currentPackage = packageName;
                        }

                        // An empty result on Lollipop and later triggers a permission recheck, and
                        // on revocation the timer thread cancels its own timer.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StringUtils.isEmpty(packageName)) {
                            if (!UsageStatsPermissionHelper.isStatAccessPermissionAllow(ApplicationEx.getInstance(), false)) {
                                Logger.debug(TAG, "startGetForegroundPackage: user cancel permission out of APP");
                                EventBus.getDefault().post(new UsagePermissionRevokedEvent());
                                stopMonitoring();
                            }
                        }
                    }
                }, 0, 1000);
            }
        }
    }

    private synchronized boolean stopMonitoring() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            Logger.debug(TAG, "stop foreground monitor");
            return true;
        }
        return false;
    }

    /**
     * All three must hold. For example, a stored password with no locked apps gives false, and
     * refreshMonitoring then stops polling.
     */
    private boolean canMonitor() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hasPermission = UsageStatsPermissionHelper.isStatAccessPermissionAllow(ApplicationEx.getInstance(), false);
        }

        boolean hasPassword = UnlockTimer.isPasswordStored(ApplicationEx.getInstance());
        boolean hasLockerApps = LockerAppDao.getLockerAppList().size() > 0;

        return hasPermission && hasPassword && hasLockerApps;
    }

    @Override
    public void onAppClose() {
        // Only the EventBus registration is undone here.
        EventBus.getDefault().unregister(this);
    }
}
