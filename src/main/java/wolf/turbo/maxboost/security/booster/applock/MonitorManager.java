package wolf.turbo.maxboost.security.booster.applock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.model.holder.EntryList;
import wolf.turbo.maxboost.security.booster.model.holder.ItemHolder;
import wolf.turbo.maxboost.security.booster.model.holder.ProcessInfoHolder;
import wolf.turbo.maxboost.security.booster.model.pojo.AppRecord;
import wolf.turbo.maxboost.security.booster.model.pojo.TrafficRecord;
import wolf.turbo.maxboost.security.booster.model.pojo.TrafficStats2;
import wolf.turbo.maxboost.security.booster.util.SpeedFormatter;

/**
 * Per-app network speed monitor. It holds one reference on SamplerManager while started and turns
 * each sample (cumulative bytes per package, ProcessInfoHolder) into speeds: an AppRecord per
 * package with its download and upload B/s, fastest first.
 * The list is kept for getShowList and posted as an EntryList to the network screens.
 */
public class MonitorManager {

    private static MonitorManager sInstance;

    // download + upload B/s above which the fastest app gets the high-use notification: 500 KB/s, so ~1 MB/s passes
    private static final long HIGH_USE_SPEED = 500 * 1024;

    private boolean started = false;
    private ArrayList<AppRecord> showList = new ArrayList<>();
    private long totalDownSpeed = 0;
    private long totalUpSpeed = 0;

    // previous sample: package -> cumulative received and sent bytes
    private Map<String, TrafficRecord> lastRecords = new HashMap<>();
    private TrafficStats2 lastStats;

    private MonitorManager() {
        EventBus.getDefault().register(this);
    }

    public static MonitorManager instance() {
        if (sInstance == null) {
            synchronized (MonitorManager.class) {
                if (sInstance == null) {
                    sInstance = new MonitorManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Called at service start and on every screen-on, so only the first call after a stop takes a
     * reference on SamplerManager; start and stop there stay paired.
     */
    public synchronized void startMonitor() {
        if (!started) {
            started = true;
            SamplerManager.instance().start();
        }
    }

    public synchronized void stopMonitor() {
        if (started) {
            started = false;
            SamplerManager.instance().stop();
            // the next sample after a restart has no valid previous one
            lastRecords.clear();
            lastStats = null;
        }
    }

    /**
     * A copy of the latest per-app speeds; empty until two samples have been taken.
     */
    public synchronized ArrayList<AppRecord> getShowList() {
        return new ArrayList<>(showList);
    }

    /**
     * Device-wide speeds, formatted: [0] download, [1] upload.
     */
    public synchronized String[] getTotalNetworkSpeedString() {
        return new String[]{SpeedFormatter.speedToString(totalDownSpeed), SpeedFormatter.speedToString(totalUpSpeed)};
    }

    @SuppressWarnings("unused")
    public void onEventAsync(ProcessInfoHolder event) {
        EntryList entryList;
        ItemHolder highUse = null;
        synchronized (this) {
            if (!started) {
                return;
            }
            TrafficStats2 stats = event.info;
            ArrayList<AppRecord> list = new ArrayList<>();
            Map<String, TrafficRecord> records = new HashMap<>();
            for (TrafficRecord record : stats.samples) {
                records.put(record.name, record);
                TrafficRecord last = lastRecords.get(record.name);
                if (last != null) {
                    list.add(new AppRecord(record.name,
                            speed(record.rxBytes - last.rxBytes, stats.durationMs),
                            speed(record.txBytes - last.txBytes, stats.durationMs)));
                }
            }
            boolean firstSample = lastStats == null;
            if (!firstSample) {
                totalDownSpeed = speed(stats.totalRxBytes - lastStats.totalRxBytes, stats.durationMs);
                totalUpSpeed = speed(stats.totalTxBytes - lastStats.totalTxBytes, stats.durationMs);
            }
            Collections.sort(list, new Comparator<AppRecord>() {
                @Override
                public int compare(AppRecord a, AppRecord b) {
                    return Long.compare(b.downSpeed + b.upSpeed, a.downSpeed + a.upSpeed);
                }
            });
            lastRecords = records;
            lastStats = stats;
            if (firstSample) {
                // no speeds before the second sample
                return;
            }
            showList = list;
            entryList = new EntryList(list);
            if (!list.isEmpty() && list.get(0).downSpeed + list.get(0).upSpeed > HIGH_USE_SPEED) {
                highUse = new ItemHolder(list.get(0));
            }
        }
        EventBus.getDefault().post(entryList);
        if (highUse != null) {
            EventBus.getDefault().post(highUse);
        }
    }

    /**
     * A counter that went backwards (reset, reinstall) counts as no traffic.
     */
    private static long speed(long deltaBytes, long durationMs) {
        return deltaBytes > 0 ? SpeedFormatter.bytesPerSecondSpeed(deltaBytes, durationMs) : 0;
    }
}
