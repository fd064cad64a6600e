/*
 * Robolectric tests of UploadScanResultManager sending scanned apps' MD5 hashes to a local
 * AppServer. setUp writes two APK files and installs their packages, then starts the app against
 * the server. Uploads are started either by the alarm broadcast with alarm_type 256 or by posting
 * an ItemBatch on EventBus. The tests then check what reached the server under scan_result, what
 * RiskAppHashDao recorded as sent, and the day stored under day_of_virus_upload.
 */
package wolf.turbo.maxboost.security.booster.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.appserver.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wolf.turbo.maxboost.security.booster.FreshProcess;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.model.dao.RiskAppHashDao;
import wolf.turbo.maxboost.security.booster.model.holder.ItemBatch;
import wolf.turbo.maxboost.security.booster.util.DateUtils;

/** The daily upload of the scanned apps' hashes to the server. */
@RunWith(RobolectricTestRunner.class)
public class UploadScanResultManagerTest {
    private AppServer server;
    private ApplicationEx app;
    /**
     * Paths of the two APK files and the expected MD5 hex of their contents.
     */
    private String apkA, apkB, md5A, md5B;

    private static String md5(String text) throws Exception {
        // BigInteger with signum 1 reads the digest as positive, and %032x pads with leading
        // zeros, so the result is always 32 hex characters.
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private String install(String packageName, String content) throws Exception {
        // The APK's bytes are the content string, so md5(content) is the hash the app should
        // compute for it.
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), packageName + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Both source paths point at the written file, so the app reads these bytes through either
        // field.
        info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return apk.getPath();
    }

    @Before
    public void setUp() throws Exception {
        server = new AppServer(0).start();
        System.setProperty("booster.server.url", server.getUrl());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        apkA = install("com.example.a", "the first app");
        apkB = install("com.example.b", "the second app");
        md5A = md5("the first app");
        md5B = md5("the second app");
        // The app starts only after the packages and server URL are in place.
        app = FreshProcess.start();
    }

    @After
    public void tearDown() {
        System.clearProperty("booster.server.url");
        server.stop();
    }

    private void alarm256() {
        // Sends the alarm action and idles the main looper so the receiver runs before the test
        // waits.
        app.sendBroadcast(new Intent("wolf.turbo.maxboost.security.booster.action.alarm").putExtra("alarm_type", 256));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDailyAlarmUploadsTheAppHashesOnce() throws Exception {
        alarm256();
        FreshProcess.await(() -> RiskAppHashDao.getRiskAppHashcodeUploadedList().containsAll(Arrays.asList(md5A, md5B)));
        // The upload day is stored as today's date string.
        assertEquals(DateUtils.getDateStringForToday(), AppPrefs.getString("day_of_virus_upload", ""));
        assertTrue(server.uploadedHashes().containsAll(Arrays.asList(md5A, md5B)));
        // The records match the upload: both hashes were sent, and the count sent equals the count
        // recorded.
        assertEquals(server.uploadedHashes().size(), RiskAppHashDao.getRiskAppHashcodeUploadedList().size());

        // A second alarm on the same day sends nothing; the sleep gives a request that must not
        // happen time to arrive.
        alarm256();
        Thread.sleep(500);
        assertEquals(1, server.received("scan_result").size());
    }

    @Test
    public void aVirusScanUploadsOnlyTheHashesNotSentBefore() throws Exception {
        // md5A is recorded as sent before the scan, so only B should go out.
        RiskAppHashDao.addLoadedApp(md5A);
        FreshProcess.await(() -> RiskAppHashDao.getRiskAppHashcodeUploadedList().contains(md5A));
        // as VirusScanAction does: the scanner hashes the apps, the batch is posted when the scan ends
        UploadScanResultManager.getInstance();
        com.c.a.a.a_2 scanner = new com.c.a.a.a_2.a_3().setContext(app).build();
        // Batch of type 4 holding both scanned items.
        EventBus.getDefault().post(new ItemBatch(4, Arrays.asList(scanner.populatePkgInfo("com.example.a", apkA),
                scanner.populatePkgInfo("com.example.b", apkB)), scanner));
        FreshProcess.await(() -> RiskAppHashDao.getRiskAppHashcodeUploadedList().contains(md5B));
        JSONArray apps = server.received("scan_result").get(0).getJSONArray("apps");
        // Only com.example.b, with its hash, is in the upload.
        assertEquals(1, apps.length());
        assertEquals("com.example.b", apps.getJSONObject(0).getString("pkg_name"));
        assertEquals(md5B, apps.getJSONObject(0).getString("md5"));
    }

    /** Two scans end before the main thread takes their batches: the first batch uploads its own apps. */
    @Test
    public void eachBatchKeepsItsOwnItems() throws Exception {
        // Batches of type 4 and 32 are both posted from a background thread before the main thread
        // runs. The server sees one upload, holding only item A from the first batch.
        UploadScanResultManager.getInstance();
        com.c.a.a.a_2 scanner = new com.c.a.a.a_2.a_3().setContext(app).build();
        com.c.a.b.f itemA = scanner.populatePkgInfo("com.example.a", apkA), itemB = scanner.populatePkgInfo("com.example.b", apkB);
        Thread scans = new Thread(() -> {
            EventBus.getDefault().post(new ItemBatch(4, Arrays.asList(itemA), scanner));
            EventBus.getDefault().post(new ItemBatch(32, Arrays.asList(itemB), scanner));
        });
        scans.start();
        scans.join();
        FreshProcess.await(() -> server.received("scan_result").size() == 1);
        JSONArray apps = server.received("scan_result").get(0).getJSONArray("apps");
        assertEquals(1, apps.length());
        assertEquals("com.example.a", apps.getJSONObject(0).getString("pkg_name"));
    }

    @Test
    public void aRefusedUploadRecordsNothing() throws Exception {
        // With no ANDROID_ID the request reaches the server but fails. No upload day is stored and
        // no hash is recorded.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        alarm256();
        FreshProcess.await(() -> server.received("scan_result").size() == 1);
        Thread.sleep(500);
        assertEquals("", AppPrefs.getString("day_of_virus_upload", ""));
        assertTrue(RiskAppHashDao.getRiskAppHashcodeUploadedList().isEmpty());
    }
}
