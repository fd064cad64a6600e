/*
 * Stand-in for the outside battery SDK's PowerSaveManager (not that SDK). Current and charge
 * counter come from BatteryManager, level and status from the sticky ACTION_BATTERY_CHANGED, and
 * each app's share from its foreground time in UsageStatsManager events (PACKAGE_USAGE_STATS).
 */
package com.battery.manager;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.battery.model.AppPowerItem;
import com.battery.model.ClientSession;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import wolf.turbo.maxboost.security.booster.task.TaskScheduler;

public class PowerSaveManager {
    private static final long STATS_WINDOW_MS = 24 * 60 * 60 * 1000L;
    private static final long RECENT_WINDOW_MS = 30 * 60 * 1000L;
    private static final long STATS_PERIOD_MS = 10 * 60 * 1000L;
    private static final long REAL_TIME_PERIOD_MS = 3000L;
    /** One app using this much (% of a full charge per hour) drains fast; told at most every 30 min. */
    private static final double FAST_DRAIN = 15;
    private static final long NOTIFY_GAP_MS = 30 * 60 * 1000L;

    private static PowerSaveManager instance;
    private final Context context;
    private final List<RealTimeStatsListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> ignored = new HashSet<>();
    private volatile BatteryUsageListener usageListener;
    private volatile ClientSession stats;
    private volatile long lastNotifyTime;
    private boolean statsOn, realTimeOn, saving;

    private final Runnable statsTask = new Runnable() {
        @Override
        public void run() {
            stats = sample(STATS_WINDOW_MS);
            checkDrain(sample(RECENT_WINDOW_MS));
        }
    };

    private final Runnable realTimeTask = new Runnable() {
        @Override
        public void run() {
            ClientSession session = sample(RECENT_WINDOW_MS);
            for (RealTimeStatsListener listener : listeners) {
                listener.onRealTimeStatsDataUpdated(session);
            }
        }
    };

    private PowerSaveManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PowerSaveManager getInstance(Context context) {
        if (instance == null) {
            instance = new PowerSaveManager(context);
        }
        return instance;
    }

    /** Packages in either list are never reported as draining fast. */
    public void init(List<String> knownPackages, List<String> allPackages, PowerSaveCallback callback) {
        ignored.addAll(knownPackages);
        ignored.addAll(allPackages);
    }

    public synchronized void startStats() {
        statsOn = true;
        updateTasks();
    }

    public synchronized void startRealTimeStats() {
        realTimeOn = true;
        updateTasks();
    }

    public synchronized void stopRealTimeStats() {
        realTimeOn = false;
        updateTasks();
    }

    /** Screen off: sampling pauses. */
    public synchronized void enterPowerSaveStatus() {
        saving = true;
        updateTasks();
    }

    public synchronized void exitPowerSaveStatus() {
        saving = false;
        updateTasks();
    }

    public void addRealTimeStatsListener(RealTimeStatsListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeRealTimeStatsListener(RealTimeStatsListener listener) {
        listeners.remove(listener);
    }

    public void setBatteryUsageListener(BatteryUsageListener listener) {
        usageListener = listener;
    }

    /** The user opened the drain notification: no new one for the next 30 minutes. */
    public void markClickNotifyTime() {
        lastNotifyTime = System.currentTimeMillis();
    }

    /** Last 24 hours, refreshed every 10 minutes; shared, so callers copy before changing it. */
    public ClientSession getStatsData() {
        ClientSession session = stats;
        if (session == null || System.currentTimeMillis() - session.updateTime >= STATS_PERIOD_MS) {
            session = stats = sample(STATS_WINDOW_MS);
        }
        return session;
    }

    /** Last 30 minutes, a new snapshot on each call. */
    public ClientSession getRealTimeStatsData() {
        return sample(RECENT_WINDOW_MS);
    }

    private void updateTasks() {
        // TaskScheduler keeps a task scheduled once, so this only starts or stops what changed.
        if (statsOn && !saving) {
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, STATS_PERIOD_MS, statsTask);
        } else {
            TaskScheduler.removeScheduledTask(statsTask);
        }
        if (realTimeOn && !saving) {
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, REAL_TIME_PERIOD_MS, realTimeTask);
        } else {
            TaskScheduler.removeScheduledTask(realTimeTask);
        }
    }

    private void checkDrain(ClientSession session) {
        BatteryUsageListener listener = usageListener;
        if (listener == null || session.updateTime - lastNotifyTime < NOTIFY_GAP_MS) {
            return;
        }
        for (AppPowerItem item : session.appList) {
            if (ignored.contains(item.packageName)) {
                continue;
            }
            // The list is sorted, so the first app that may be reported is the hungriest one.
            if (item.drain >= FAST_DRAIN) {
                lastNotifyTime = session.updateTime;
                listener.onBatteryDrainFast(item);
            }
            return;
        }
    }

    private ClientSession sample(long window) {
        ClientSession session = new ClientSession();
        session.updateTime = System.currentTimeMillis();
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery == null ? 100 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        session.totalPower = property(context, BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        // Full-charge capacity in mA·h = charge counter / (level / scale).
        double capacity = level > 0 ? property(context, BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER) * scale / level : 0;
        session.totalDrain = charging || capacity <= 0 ? 0 : session.totalPower / capacity * 100;

        Map<String, Long> foreground = foregroundTime(session.updateTime - window, session.updateTime);
        long sum = 0;
        for (long time : foreground.values()) {
            sum += time;
        }
        for (Map.Entry<String, Long> entry : foreground.entrySet()) {
            AppPowerItem item = new AppPowerItem();
            item.packageName = entry.getKey();
            item.percent = (double) entry.getValue() / sum;
            item.power = item.percent * session.totalPower;
            item.drain = item.percent * session.totalDrain;
            session.appList.add(item);
        }
        Collections.sort(session.appList, new Comparator<AppPowerItem>() {
            @Override
            public int compare(AppPowerItem a, AppPowerItem b) {
                return Double.compare(b.percent, a.percent);
            }
        });
        return session;
    }

    /** Foreground ms per package between begin and end; only packages with time > 0. */
    private Map<String, Long> foregroundTime(long begin, long end) {
        Map<String, Long> result = new HashMap<>();
        Map<String, Long> resumedAt = new HashMap<>();
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        UsageEvents events = manager.queryEvents(begin, end);
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            String pkg = event.getPackageName();
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                if (!resumedAt.containsKey(pkg)) {
                    resumedAt.put(pkg, event.getTimeStamp());
                }
            } else if (event.getEventType() == UsageEvents.Event.ACTIVITY_PAUSED) {
                Long from = resumedAt.remove(pkg);
                // A pause with no resume before it in the window: in front since the window began.
                if (from != null || !result.containsKey(pkg)) {
                    add(result, pkg, event.getTimeStamp() - (from != null ? from : begin));
                }
            }
        }
        for (Map.Entry<String, Long> entry : resumedAt.entrySet()) {
            add(result, entry.getKey(), end - entry.getValue());
        }
        return result;
    }

    private static void add(Map<String, Long> map, String pkg, long time) {
        if (time > 0) {
            Long old = map.get(pkg);
            map.put(pkg, (old == null ? 0 : old) + time);
        }
    }

    /** A BatteryManager property as a positive number in milli units (mA, mA·h); 0 if the host has none. */
    static double property(Context context, int id) {
        int value = ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)).getIntProperty(id);
        return value == Integer.MIN_VALUE ? 0 : Math.abs(value) / 1000.0;
    }
}
