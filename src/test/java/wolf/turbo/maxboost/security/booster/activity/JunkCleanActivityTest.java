/*
 * End-to-end tests of junk cleaning on Robolectric's external storage. putJunk installs one
 * package, writes four zero-filled files of 4000, 3000, 2000 and 1000 B, and lists the package as
 * a running process; because the sizes differ, each section's size and each total shows which
 * sections were counted. Each test resets JunkNetworkTestSupport, opens JunkCleanActivity through
 * the CLEAN toolbar action or directly, waits for the scan, and then checks the header sizes, the
 * action button text, the files left on disk, the AppPrefs stamps and the intent for
 * JunkCleanResultActivity. Scan results reach the main looper from a worker thread, so the tests
 * either poll with waitUntil or step the looper by hand.
 */
package wolf.turbo.maxboost.security.booster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wolf.turbo.maxboost.security.booster.JunkNetworkTestSupport.waitUntil;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garbage.api.JunkScanManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import wolf.turbo.maxboost.security.booster.JunkNetworkTestSupport;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.JunkPreScanManager;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;
import wolf.turbo.maxboost.security.booster.view.TriCheckBox;

@RunWith(RobolectricTestRunner.class)
public class JunkCleanActivityTest {
    /**
     * The application instance, used for the package manager, the system services and size
     * formatting.
     */
    private Context app;
    /**
     * The external storage root; junk is written beneath it and checked there after a clean.
     */
    private File root;

    @Before
    public void setUp() throws Exception {
        // Clears shared support state so one test's leftovers do not reach the next.
        JunkNetworkTestSupport.reset();
        app = ApplicationEx.getInstance();
        root = Environment.getExternalStorageDirectory();
    }

    /** Cache 4000 B of an installed app, a 3000 B APK, 2000 B left by an uninstalled app, 1000 B of ads. */
    private void putJunk() throws Exception {
        // Installing this package makes its cache count as cache junk, while com.gone.app is never
        // installed and so its folder counts as residual junk.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.cachey";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Cachey";
        shadowOf(app.getPackageManager()).installPackage(info);
        write("Android/data/com.example.cachey/cache/a.tmp", 4000);
        write("Download/old.apk", 3000);
        write("Android/data/com.gone.app/files/x.dat", 2000);
        write("Movies/adcache/banner.jpg", 1000);
        // Gives the clean a running process; the first test expects killBackgroundProcesses to be
        // called for this package.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                "com.example.cachey", 4321, new String[]{"com.example.cachey"});
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    private File write(String path, int size) throws Exception {
        File file = new File(root, path);
        // Creates the missing folders first; the zero-filled buffer makes each file's length equal
        // to the given size.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private String size(long bytes) {
        // Formats with "0B" as the zero text, which is what the empty memory section is expected
        // to show.
        return FormatUtils.formatFileSize(app, bytes, true, "0B");
    }

    private View header(JunkCleanActivity activity, int listId) {
        return ((ListView) activity.findViewById(listId)).findViewById(R.id.layout_list_view_header);
    }

    private Intent nextStarted(JunkCleanActivity activity) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local; it keeps the first
        // started intent the poll finds.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the engine's worker to end; its callbacks then wait on the main looper. */
    private void awaitEngine() throws Exception {
        Object manager = JunkScanManager.getInstance(app);
        // Reads the manager's private field by reflection; a renamed field throws
        // NoSuchFieldException and fails the test.
        Field current = JunkScanManager.class.getDeclaredField("current");
        current.setAccessible(true);
        long end = System.currentTimeMillis() + 15000;
        // Polls every 20 ms for at most 15 s and returns quietly on timeout, so a stuck engine
        // shows up only as a later failed assertion.
        while (current.get(manager) != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void toolbarCleanScansSectionsAndCleansTheCheckedOnes() throws Exception {
        putJunk();
        // The CLEAN toolbar action is expected to start JunkCleanActivity from the application
        // context.
        JunkNetworkTestSupport.deliver(new Intent("wolf.turbo.maxboost.security.booster.action.CLEAN"));
        Intent start = shadowOf(ApplicationEx.getInstance()).getNextStartedActivity();
        assertEquals(JunkCleanActivity.class.getName(), start.getComponent().getClassName());

        JunkCleanActivity activity = Robolectric.buildActivity(JunkCleanActivity.class, start).setup().get();
        Button button = activity.findViewById(R.id.btn_action);
        // The button reads "Clean " only after the scan ends, so this waits for the whole scan.
        waitUntil(() -> button.getText().toString().startsWith("Clean "));

        String[] headerSizes = new String[5];
        // The five sections in header order: cache, APK, residual, ads, memory.
        int[] lists = {R.id.lv_cache_junk, R.id.lv_apk_junk, R.id.lv_residual_junk, R.id.lv_ad_junk, R.id.lv_memory_junk};
        for (int i = 0; i < 5; i++) {
            headerSizes[i] = ((TextView) header(activity, lists[i]).findViewById(R.id.tv_junk_size)).getText().toString();
        }
        assertEquals(size(4000) + "," + size(3000) + "," + size(2000) + "," + size(1000) + ",0B",
                String.join(",", headerSizes));
        // The total is 4000 + 3000 + 2000 + 1000 = 10000 B.
        assertEquals("Clean " + size(10000), button.getText().toString());
        TriCheckBox adCheck = header(activity, R.id.lv_ad_junk).findViewById(R.id.check_junk_section);
        // Status 1 is the state in which the ad bytes count, since the click below takes 1000 B
        // off the total.
        assertEquals(1, adCheck.getCheckStatus());

        adCheck.performClick();
        assertEquals("Clean " + size(9000), button.getText().toString());
        // Cleaning carries 9000 B to the result page in intent_data.
        button.performClick();
        Intent result = nextStarted(activity);

        assertEquals(JunkCleanResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(9000, result.getLongExtra("intent_data", 0));
        // The cache file goes but its folder stays, while the uninstalled app's whole folder goes;
        // the unchecked ad file stays on disk.
        assertFalse(new File(root, "Android/data/com.example.cachey/cache/a.tmp").exists());
        assertTrue(new File(root, "Android/data/com.example.cachey/cache").isDirectory());
        assertFalse(new File(root, "Download/old.apk").exists());
        assertFalse(new File(root, "Android/data/com.gone.app").exists());
        assertTrue(new File(root, "Movies/adcache/banner.jpg").exists());
        assertEquals("com.example.cachey", shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .getBackgroundPackage());
        // Leaving junk behind stamps only the half-clean time, and the 1000 B left becomes the new
        // pre-scan size.
        assertTrue(AppPrefs.getLong("last_half_junk_clean", 0) > 0);
        assertEquals(0, AppPrefs.getLong("last_junk_clean", 0));
        assertEquals(1000, JunkPreScanManager.getInstance().getLastPreScanJunkSize());
        assertTrue(activity.isFinishing());

        JunkCleanResultActivity resultPage = Robolectric.buildActivity(JunkCleanResultActivity.class, result).setup().get();
        assertEquals("Cleaned: " + size(9000),
                ((TextView) resultPage.findViewById(R.id.tv_clean_result_status)).getText().toString());
    }

    @Test
    public void sectionUncheckedWhileTheScanRunsIsLeftOnDisk() throws Exception {
        putJunk();
        // create() only: setup() idles the main looper, which would run the whole scan.
        JunkCleanActivity activity = Robolectric.buildActivity(JunkCleanActivity.class).create().get();
        Button button = activity.findViewById(R.id.btn_action);
        // After the worker ends, every result waits on the main looper, so the steps below control
        // how far the screen has got.
        awaitEngine();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        View cacheHeader = header(activity, R.id.lv_cache_junk);
        // Runs queued tasks one by one until the cache header turns clickable or the queue is
        // empty; the button still reading Stop shows the scan has not finished.
        while (!cacheHeader.isClickable() && !looper.isIdle()) {
            looper.runOneTask();
        }
        assertEquals("Stop", button.getText().toString());
        ((TriCheckBox) cacheHeader.findViewById(R.id.check_junk_section)).performClick();
        looper.idle();

        // 10000 − 4000 for the unchecked cache = 6000 B.
        assertEquals("Clean " + size(6000), button.getText().toString());
        button.performClick();
        Intent result = nextStarted(activity);
        assertEquals(6000, result.getLongExtra("intent_data", 0));
        // The cache file unchecked during the scan survives the clean.
        assertTrue(new File(root, "Android/data/com.example.cachey/cache/a.tmp").exists());
        assertFalse(new File(root, "Download/old.apk").exists());
    }

    @Test
    public void stoppedScanKeepsWhatItFoundAndCleansIt() throws Exception {
        putJunk();
        JunkCleanActivity activity = Robolectric.buildActivity(JunkCleanActivity.class).create().get();
        Button button = activity.findViewById(R.id.btn_action);
        awaitEngine();
        // The engine is done, but its results are still queued, so the screen still offers Stop.
        assertEquals("Stop", button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping keeps all 10000 B found and enables the button without opening the result page.
        assertEquals("Clean " + size(10000), button.getText().toString());
        assertTrue(button.isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());

        button.performClick();
        Intent result = nextStarted(activity);
        assertEquals(JunkCleanResultActivity.class.getName(), result.getComponent().getClassName());
        // A stopped scan is neither a full nor a half clean.
        assertEquals(0, AppPrefs.getLong("last_junk_clean", 0));
        assertEquals(0, AppPrefs.getLong("last_half_junk_clean", 0));
    }

    @Test
    public void recentCleanGoesStraightToTheResult() throws Exception {
        putJunk();
        long hourAgo = System.currentTimeMillis() - 3600000L;
        AppPrefs.setLong("last_junk_clean", hourAgo);
        // A full clean an hour ago skips the scan: the result page opens at once with -1 and this
        // activity finishes.
        JunkCleanActivity full = Robolectric.buildActivity(JunkCleanActivity.class).setup().get();
        Intent result = shadowOf(full).getNextStartedActivity();
        assertEquals(JunkCleanResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(-1, result.getLongExtra("intent_data", 0));
        assertTrue(full.isFinishing());

        // A half clean only skips the scan while the pre-scan holds no junk.
        AppPrefs.setLong("last_junk_clean", 0L);
        AppPrefs.setLong("last_half_junk_clean", hourAgo);
        // A pre-scan size of 0 lets the half clean skip the scan; 500 below makes it scan again
        // and find all 10000 B.
        JunkPreScanManager.getInstance().setPreScanDataSize(0);
        JunkCleanActivity half = Robolectric.buildActivity(JunkCleanActivity.class).setup().get();
        assertTrue(half.isFinishing());
        assertEquals(-1, shadowOf(half).getNextStartedActivity().getLongExtra("intent_data", 0));
        JunkPreScanManager.getInstance().setPreScanDataSize(500);
        JunkCleanActivity scans = Robolectric.buildActivity(JunkCleanActivity.class).setup().get();
        assertFalse(scans.isFinishing());
        assertNull(shadowOf(scans).getNextStartedActivity());
        Button button = scans.findViewById(R.id.btn_action);
        waitUntil(() -> button.getText().toString().startsWith("Clean "));
        assertEquals("Clean " + size(10000), button.getText().toString());
    }
}
