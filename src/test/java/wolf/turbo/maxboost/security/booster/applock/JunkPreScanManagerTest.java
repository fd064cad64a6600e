/*
 * Robolectric tests of the junk pre-scan. setUp installs one package and writes 7000 bytes of junk
 * to external storage. The first test runs tryPreScanJunk and waits for its notification. It then
 * opens JunkCleanActivity from that notification's intent and cleans. The second test checks which
 * stored clean times let a pre-scan start. Both tests go through AppPrefs keys, so the times
 * written there decide what tryPreScanJunk does.
 */
package wolf.turbo.maxboost.security.booster.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wolf.turbo.maxboost.security.booster.JunkNetworkTestSupport.waitUntil;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wolf.turbo.maxboost.security.booster.JunkNetworkTestSupport;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.activity.JunkCleanActivity;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.util.DateUtils;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;

@RunWith(RobolectricTestRunner.class)
public class JunkPreScanManagerTest {
    /**
     * Application context from ApplicationEx, used here for the package manager, external files
     * and the notification service.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        JunkNetworkTestSupport.reset();
        app = ApplicationEx.getInstance();
        // Registers the package with the shadow package manager, so the Android/data cache folder
        // written below belongs to an installed package.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.cachey";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The two files add up to 4000 + 3000 = 7000 bytes, the size the first test expects the
        // pre-scan to report and the clean button to show.
        write("Android/data/com.example.cachey/cache/a.tmp", 4000);
        write("Download/old.apk", 3000);
    }

    /**
     * Writes size zero bytes at path under external storage, creating missing parent folders
     * first; only the file's length matters to these tests.
     */
    private void write(String path, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    @Test
    public void preScanNotifiesAndItsCleanCountsAsFull() throws Exception {
        ActiveNotificationScheduler.getInstance();
        JunkPreScanManager.getInstance().tryPreScanJunk();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The result arrives asynchronously, so the test polls until the notification with id 8192
        // is posted before reading the stored size.
        waitUntil(() -> shadowOf(manager).getNotification(8192) != null);
        assertEquals(7000, JunkPreScanManager.getInstance().getLastPreScanJunkSize());
        // The time stored under last_pre_scan_junk_notify_time must fall on today's date.
        assertTrue(DateUtils.isToday(AppPrefs.getLong("last_pre_scan_junk_notify_time", 0)));

        Notification notification = shadowOf(manager).getNotification(8192);
        // getSavedIntent recovers the Intent wrapped in the notification's PendingIntent, so the
        // activity starts as a tap on the notification would start it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(JunkCleanActivity.class.getName(), open.getComponent().getClassName());
        // The pre-scan's results are the cache the clean screen starts from.
        JunkCleanActivity activity = Robolectric.buildActivity(JunkCleanActivity.class, open).setup().get();
        // One second of main-looper time lets the screen load before the button text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Button button = activity.findViewById(R.id.btn_action);
        // The label is "Clean " plus the formatted 7000-byte size, which shows the screen begins
        // from the pre-scan's total.
        assertEquals("Clean " + FormatUtils.formatFileSize(app, 7000, true, "0B"), button.getText().toString());

        button.performClick();
        waitUntil(() -> activity.isFinishing());
        // A clean started from the pre-scan counts as a full clean: last_junk_clean gets a time
        // and last_half_junk_clean stays 0.
        assertTrue(AppPrefs.getLong("last_junk_clean", 0) > 0);
        assertEquals(0, AppPrefs.getLong("last_half_junk_clean", 0));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Download/old.apk").exists());
    }

    @Test
    public void noPreScanOnceCleanedToday() throws Exception {
        // A half clean stamped just now blocks the pre-scan, so nothing is posted and the main
        // looper stays idle.
        AppPrefs.setLong("last_half_junk_clean", System.currentTimeMillis());
        JunkPreScanManager.getInstance().tryPreScanJunk();
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

        // With the half-clean stamp cleared and the full clean 3600000 ms × 30 = 30 hours old, the
        // pre-scan goes ahead and leaves work queued on the main looper.
        AppPrefs.setLong("last_half_junk_clean", 0L);
        AppPrefs.setLong("last_junk_clean", System.currentTimeMillis() - 3600000L * 30);
        JunkPreScanManager.getInstance().tryPreScanJunk();
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
    }
}
