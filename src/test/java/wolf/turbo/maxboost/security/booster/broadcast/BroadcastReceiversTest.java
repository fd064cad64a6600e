/*
 * Sends real intents through the Robolectric application and checks their effects: started
 * services, posted notifications, the installed-app map and stored preferences. setUp runs
 * FreshProcess.start before each test, and every helper works on that one application. installApp
 * registers fake packages with the shadow package manager, broadcast sends an intent and then
 * drains the main looper, and startedServices reduces the recorded service intents to class names.
 * Where an effect may land after the broadcast returns, the test waits with FreshProcess.await on
 * a condition, or sleeps.
 */
package wolf.turbo.maxboost.security.booster.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import thirdparty.daemon.RemoteService;
import thirdparty.locker.recovery.LockerPreferences;
import wolf.turbo.maxboost.security.booster.FreshProcess;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.activity.SecurityScanActivity;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.AppInfoManager;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.service.ForegroundToolBarService;
import wolf.turbo.maxboost.security.booster.service.LionWorkService;
import wolf.turbo.maxboost.security.booster.util.ReportParams;

/** The broadcasts the app listens to, each through its manifest or ReceiverRegistry registration. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastReceiversTest {
    private ApplicationEx app;

    @Before
    public void setUp() {
        app = FreshProcess.start();
    }

    /**
     * Service starts are collected into a set, so their order and any repeats are lost. The tests
     * compare this set with assertEquals, so an extra service started by the broadcast would fail
     * them.
     */
    private Set<String> startedServices() {
        Set<String> names = new HashSet<>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    /**
     * Fills only the package name, the non-localized label and the flags. Passing
     * ApplicationInfo.FLAG_SYSTEM gives a system app, and 0 gives a user app.
     */
    private void installApp(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Under Robolectric, receivers run on the main looper. Idling it right after sendBroadcast
     * delivers the intent before the caller asserts. Work that a receiver hands to another thread
     * may still be pending when this returns.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootAndTheDaemonStartTheAppServices() {
        Set<String> all = new HashSet<>();
        all.add(LionWorkService.class.getName());
        all.add(ForegroundToolBarService.class.getName());
        all.add(RemoteService.class.getName());
        // First waits until the app's own start has started all three services. The record is then
        // cleared, so the next assertion sees only what the boot broadcast starts.
        FreshProcess.await(() -> startedServices().containsAll(all)); // the app's own start
        shadowOf(app).clearStartedServices();

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The sets must be equal: boot starts exactly these three services and no others.
        assertEquals(all, startedServices());

        shadowOf(app).clearStartedServices();
        // The record is cleared again, then creating RemoteService itself must start the same
        // three services.
        Robolectric.buildService(RemoteService.class).create();
        assertEquals(all, startedServices());
    }

    @Test
    public void aNewAppGetsASecurityCheckNotificationThatScansIt() throws Exception {
        Robolectric.buildService(LionWorkService.class).create();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        installApp("com.example.system", "System Part", ApplicationInfo.FLAG_SYSTEM);
        installApp("com.example.newapp", "New App", 0);

        // a system app gets none
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.system")));
        // The system-app case has no condition to wait for. A fixed 500 ms sleep gives any
        // background work time to post before the test checks that no notification was posted.
        Thread.sleep(500);
        // Id 2048 is the notification id that both package-added checks look up.
        assertNull(shadowOf(notifications).getNotification(2048));

        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.newapp")));
        FreshProcess.await(() -> shadowOf(notifications).getNotification(2048) != null);
        assertTrue(AppInfoManager.getInstance().getInstalledAppMap().containsKey("com.example.newapp"));
        Notification notification = shadowOf(notifications).getNotification(2048);
        // The shadow unwraps the notification's PendingIntent to the Intent it was built from.
        // Because getIntExtra defaults to 0, a missing scan_type extra fails the check.
        Intent target = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SecurityScanActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(16, target.getIntExtra("scan_type", 0));
        assertEquals("com.example.newapp", target.getStringExtra("package_name"));

        // The package is taken out of the shadow package manager first, so a lookup by the app no
        // longer finds it when REMOVED arrives. The app must then drop the package from
        // AppInfoManager's map.
        shadowOf(app.getPackageManager()).removePackage("com.example.newapp");
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.newapp")));
        assertFalse(AppInfoManager.getInstance().getInstalledAppMap().containsKey("com.example.newapp"));
    }

    @Test
    public void theHomeKeyEndsTheAppLockUnlock() {
        Robolectric.buildService(LionWorkService.class).create();
        // Any non-zero unlock time works here; it only lets the test see whether the value was
        // reset to 0.
        LockerPreferences prefs = new LockerPreferences(app);
        prefs.put(R.string.pref_key_powerclean_unlocktime, 1234L);

        // A CLOSE_SYSTEM_DIALOGS with reason globalactions must leave the unlock time as it is.
        // Only the homekey reason, sent next, resets it to 0.
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "globalactions"));
        assertEquals(1234L, prefs.getLong(R.string.pref_key_powerclean_unlocktime));

        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertEquals(0L, prefs.getLong(R.string.pref_key_powerclean_unlocktime));
    }

    @Test
    public void theInstallReferrerSetsTheChannel() {
        // Before any referrer arrives, the channel reads as googleplay.
        assertEquals("googleplay", ReportParams.getChannel(app));
        // The referrer extra is URL-encoded (%3D is '=' and %26 is '&'). The app must store the
        // decoded string and take channel and sub_ch from its pairs.
        broadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dads%26channel%3Dpromo%26sub_ch%3Dbanner"));
        assertEquals("promo", ReportParams.getChannel(app));
        assertEquals("banner", AppPrefs.getString("sub_ch", ""));
        assertEquals("utm_source=ads&channel=promo&sub_ch=banner", AppPrefs.getString("referrer", ""));
    }
}
