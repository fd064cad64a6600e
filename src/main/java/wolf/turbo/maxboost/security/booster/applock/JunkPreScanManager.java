/*
 * Singleton that runs a background junk pre-scan through JunkScanManager, acts as that scan's
 * listener and remembers the total it found. tryPreScanJunk checks the clean timestamps in
 * AppPrefs and whether a result already exists. startPreScan then sets the scanning flag and
 * starts the preload on the UI thread. onScanEnd or onScanInterrupted clear the flag again. A
 * finished scan's total is stored and posted on EventBus as a LongHolder only when the clean
 * screen is not running and no full clean happened today.
 */
package wolf.turbo.maxboost.security.booster.applock;

import android.app.AlarmManager;
import android.content.Context;

import com.garbage.api.JunkScanManager;
import com.garbage.api.JunkScanManagerListener;

import java.util.concurrent.atomic.AtomicBoolean;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.activity.JunkCleanActivity;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.holder.LongHolder;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.util.DateUtils;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;

/**
 * pre scan junk process
 */
public class JunkPreScanManager implements JunkScanManagerListener {

    private static JunkPreScanManager instance;

    private Context context;
    private long preScanSize;
    private long scanStartTime;
    /**
     * Blocks overlapping scans. It is set true before the UI-thread start and then overwritten
     * with the preload's result, so a start that fails frees it again.
     */
    private AtomicBoolean scanning = new AtomicBoolean(false);

    private JunkPreScanManager() {
        context = ApplicationEx.getInstance();
    }

    public static JunkPreScanManager getInstance() {
        if (instance == null) {
            synchronized (JunkPreScanManager.class) {
                if (instance == null) {
                    instance = new JunkPreScanManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void onScanStart(int type) {
        // Cleared at the start of each scan; only onScanEnd sets it again, and only under the
        // conditions checked there.
        preScanSize = 0l;
    }

    @Override
    public void onSucScanOnePath(int type, String folderPath) {

    }

    @Override
    public void onJunkDataUpdate(int type, int typeSize) {

    }

    @Override
    public void onScanSectionEnd(int type, int ret) {

    }

    @Override
    public void onScanEnd(int type) {
        scanning.set(false);

        // If the clean screen is open or a full clean happened today, preScanSize stays at the 0
        // set in onScanStart and nothing is posted.
        if (!JunkCleanActivity.isRunning
                && !DateUtils.isToday(AppPrefs.getLong("last_junk_clean", 0))) {
            preScanSize = JunkScanManager.getInstance(context).getTotalJunkSize();
            EventBus.getDefault().post(new LongHolder(JunkScanManager.getInstance(context).getTotalJunkSize()));
            Logger.d("JunkPreScanManager", "pre scan finish: " + FormatUtils.formatFileSize(context, JunkScanManager.getInstance(context).getTotalJunkSize(), true));
        }
    }

    @Override
    public void onScanInterrupted(int type) {
        scanning.set(false);
        Logger.d("JunkPreScanManager", "pre scan interrupted");
    }

    public long getLastPreScanJunkSize() {
        return preScanSize;
    }

    public void setPreScanDataSize(long preScanDataSize) {
        this.preScanSize = preScanDataSize;
    }

    public void tryPreScanJunk() {
        boolean halfCleaned = DateUtils.isToday(AppPrefs.getLong("last_half_junk_clean", 0));
        boolean cleaned = DateUtils.isToday(AppPrefs.getLong("last_junk_clean", 0));

        // All four conditions must hold. Example: a full clean at 22:00 and a call at 02:00 the
        // next day passes both "not today" checks, but only 4 hours have elapsed (under 5), so no
        // scan starts. A positive preScanSize also blocks a rescan until setPreScanDataSize lowers
        // it.
        if (!halfCleaned && !cleaned && System.currentTimeMillis() - AppPrefs.getLong("last_junk_clean", 0) >= AlarmManager.INTERVAL_HOUR * 5
                && preScanSize <= 0) {
            startPreScan();
        }
    }

    private void startPreScan() {
        // Also skipped when JunkScanManager already holds a non-zero total.
        if (!scanning.get() && JunkScanManager.getInstance(context).getTotalJunkSize() <= 0) {
            scanning.set(true);
            scanStartTime = System.currentTimeMillis();
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The value returned by startPreload becomes the flag, so a false result lets
                    // a later call try again.
                    scanning.set(JunkScanManager.getInstance(context).startPreload(29, JunkPreScanManager.this));
                }
            });

            Logger.d("JunkPreScanManager", "start pre scan: " + (scanning.get()));
        }
    }
}
