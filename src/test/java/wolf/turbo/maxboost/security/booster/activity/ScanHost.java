package wolf.turbo.maxboost.security.booster.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Parcel;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import wolf.turbo.maxboost.security.booster.applock.AppInfoManager;
import wolf.turbo.maxboost.security.booster.applock.ScanCache;
import wolf.turbo.maxboost.security.booster.model.pojo.ScanResult;
import wolf.turbo.maxboost.security.booster.model.pojo.SecurityProblemInfo;

/** Host input for the security scans: apps with an APK file, sound, waiting for the scan threads. */
public class ScanHost {
    /** The EICAR test file: the scan engine's virus signature (score 8). */
    public static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    /** The scan engine's malware test file (score 7). */
    public static final String MALWARE = "CLOUDSCAN-STANDIN-MALWARE-TEST-FILE";

    /** Installs a user app whose APK holds apkContent; null leaves the APK file missing. */
    public static void install(String pkg, String label, String apkContent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getFilesDir(), pkg + ".apk");
        if (apkContent != null) Files.write(apk.toPath(), apkContent.getBytes(StandardCharsets.US_ASCII));
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Media info for the scan sound, and the app's package caches read again from this test's apps. */
    public static void ready() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        AppInfoManager.getInstance().getPackageInfoList(true);
        ScanCache.getInstance().getPackageListToScan(false);
    }

    /** Runs the main looper, 100 ms of its clock per 25 ms of real time, until done (at most 3 minutes). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The next activity the given one starts, waiting for it. */
    public static Intent awaitStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        return next[0];
    }

    /** The problems of all results of a scan_result extra. */
    @SuppressWarnings("unchecked")
    public static List<SecurityProblemInfo> problems(Intent resultIntent) {
        List<SecurityProblemInfo> problems = new ArrayList<>();
        for (ScanResult result : (ArrayList<ScanResult>) resultIntent.getSerializableExtra("scan_result")) {
            if (result.payload != null) problems.addAll((List<SecurityProblemInfo>) result.payload);
        }
        return problems;
    }

    /** The intent as another activity gets it, through a parcel as the system passes it. */
    public static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
