/*
 * Points UpdateChecker at a local AppServer through two system properties, which setUp sets before
 * FreshProcess.start. Each test publishes a release with release() and triggers a check in one of
 * two ways: a screen-on broadcast with LionWorkService created, or a direct checkUpdate call. A
 * found release shows up as notification 256, whose pending intent opens the store link. While
 * MainActivity is up, it shows as an UpdateDialog instead. AppPrefs keeps the times of the last
 * notification and dialog checks, and these are asserted to be today after each one is shown.
 */
package wolf.turbo.maxboost.security.booster.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.appserver.AppServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import wolf.turbo.maxboost.security.booster.FreshProcess;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.activity.MainActivity;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.service.LionWorkService;
import wolf.turbo.maxboost.security.booster.view.dialog.UpdateDialog;

/** The update check: daily at screen on, a newer release gives the update notification and, on the main screen, the dialog. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    /**
     * STORE is both the release's url and the link the notification and the dialog must open, so
     * one constant checks that the url comes through unchanged.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=wolf.turbo.maxboost.security.booster";
    private AppServer server;
    private ApplicationEx app;

    @Before
    public void setUp() throws Exception {
        server = new AppServer(0).start();
        System.setProperty("booster.server.url", server.getUrl());
        // The update URL is a separate property from the report server's URL: the same server's
        // address with update appended.
        System.setProperty("appupdate.url", server.getUrl() + "update");
        app = FreshProcess.start();
    }

    @After
    public void tearDown() {
        System.clearProperty("booster.server.url");
        System.clearProperty("appupdate.url");
        server.stop();
    }

    /**
     * Publishes the JSON the checker reads. title and description are what the dialog shows, and
     * url is where the notification and the dialog lead.
     */
    private void release(int versionCode) throws Exception {
        server.setRelease(new JSONObject().put("versionCode", versionCode).put("title", "Version " + versionCode)
                .put("description", "Faster scans").put("url", STORE).put("googlePlay", true));
    }

    /**
     * Id 256 is the notification id all three tests look up for the update.
     */
    private Notification updateNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(256);
    }

    /**
     * The screen-on intent goes out as a normal broadcast and is delivered by idling the main
     * looper.
     */
    private void screenOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOnFindsTheNewReleaseOnceADayAndTheNotificationOpensTheStore() throws Exception {
        release(2);
        // The work service is created before the first screen-on broadcast is sent.
        Robolectric.buildService(LionWorkService.class).create();
        screenOn();
        FreshProcess.await(() -> updateNotification() != null);
        assertTrue(DateUtils.isToday(AppPrefs.getLong("last_check_notify_time", 0)));

        // send() fires the notification's PendingIntent. After idling, the started activity must
        // be an ACTION_VIEW of the store link.
        updateNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());

        // one check a day
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The notifications are cancelled and a newer release 3 is published, yet a second
        // screen-on the same day must give no notification. The check time stored by the first
        // screen-on is already today.
        release(3);
        screenOn();
        // A sleep followed by an idle gives any background check time to finish and post before
        // the test asserts that nothing was posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(updateNotification());
    }

    @Test
    public void theMainScreenShowsTheUpdateDialog() throws Exception {
        release(2);
        // setup() brings MainActivity to the resumed state before checkUpdate is called directly.
        Robolectric.buildActivity(MainActivity.class).setup();
        UpdateChecker.getsInstance().checkUpdate(app);
        FreshProcess.await(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Version 2", ((TextView) dialog.findViewById(R.id.update_header)).getText().toString());
        assertEquals("Faster scans", ((TextView) dialog.findViewById(R.id.update_content)).getText().toString());
        assertTrue(DateUtils.isToday(AppPrefs.getLong("last_check_dialog_time", 0)));

        // The dialog's update_check button must open the same store link.
        dialog.findViewById(R.id.update_check).performClick();
        assertEquals(STORE, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void noNewerReleaseNoUpdate() throws Exception {
        // Neither call may post a notification or store a notify time. The first finds no release,
        // and the second finds only a versionCode equal to the installed one.
        UpdateChecker.getsInstance().checkUpdate(app); // nothing published: 404
        release(1); // the installed version
        UpdateChecker.getsInstance().checkUpdate(app);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(updateNotification());
        assertEquals(0, AppPrefs.getLong("last_check_notify_time", 0));
    }
}
