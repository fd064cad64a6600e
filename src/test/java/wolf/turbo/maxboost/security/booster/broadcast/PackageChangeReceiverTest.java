/*
 * Follows one newly installed app from start to finish. The package-added intent is handed to a
 * new PackageChangeReceiver. The notification it posts is unwrapped to its scan intent. That
 * intent then launches SecurityScanActivity, whose next started activity must carry the app's
 * problem. ScanHost supplies the fake install with malware, the readiness setup and the waits, so
 * the steps must run in this order.
 */
package wolf.turbo.maxboost.security.booster.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import wolf.turbo.maxboost.security.booster.activity.ScanHost;
import wolf.turbo.maxboost.security.booster.activity.SecurityScanActivity;
import wolf.turbo.maxboost.security.booster.activity.SecurityScanResultActivity;
import wolf.turbo.maxboost.security.booster.applock.ActiveNotificationScheduler;
import wolf.turbo.maxboost.security.booster.applock.NotificationHelper;
import wolf.turbo.maxboost.security.booster.model.pojo.SecurityProblemInfo;

@RunWith(RobolectricTestRunner.class)
public class PackageChangeReceiverTest {
    /** A newly installed app: notification, then the single-app scan it opens finds the app's malware. */
    @Test
    public void newAppIsScannedFromItsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // this process's helpers, as the work service starts them
        ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
        // The static instance field is set to null just before this getInstance call, so no
        // NotificationHelper object from earlier is left in that field.
        ActiveNotificationScheduler.getInstance();
        ScanHost.ready();
        ScanHost.install("com.example.newapp", "New App", ScanHost.MALWARE);
        // onReceive is called directly instead of through sendBroadcast, so no registration or
        // looper idling is involved. The notification appears later, which is why the next step
        // waits on id 2048.
        new PackageChangeReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.newapp")));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ScanHost.await(() -> shadowOf(nm).getNotification(2048) != null);

        Notification notification = shadowOf(nm).getNotification(2048);
        Intent scan = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(16, scan.getIntExtra("scan_type", 0));
        // setup() takes the activity through create, start and resume. awaitStarted then returns
        // the next activity it starts, which must be the result screen.
        Intent next = ScanHost.awaitStarted(Robolectric.buildActivity(SecurityScanActivity.class, scan).setup().get());
        assertEquals(SecurityScanResultActivity.class.getName(), next.getComponent().getClassName());
        // get(0) expects the new app's problem to come first in the list carried by the result
        // intent.
        SecurityProblemInfo problem = ScanHost.problems(next).get(0);
        assertEquals("com.example.newapp", problem.packageName);
        assertEquals(5, problem.subType);
    }
}
