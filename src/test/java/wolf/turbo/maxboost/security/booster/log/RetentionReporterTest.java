/*
 * Runs the daily retention and activity reports against a local AppServer. setUp starts the
 * server, points the booster.server.url system property at it and fixes ANDROID_ID. tearDown
 * clears the property and stops the server. Each test starts the app with FreshProcess.start, then
 * checks both what the server received and the day markers stored in AppPrefs.
 */
package wolf.turbo.maxboost.security.booster.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.appserver.AppServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wolf.turbo.maxboost.security.booster.FreshProcess;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.util.DateUtils;

/** The daily retention and activity reports. */
@RunWith(RobolectricTestRunner.class)
public class RetentionReporterTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = new AppServer(0).start();
        // The property has to be set before FreshProcess.start, because the retention report is
        // sent from the app's start.
        System.setProperty("booster.server.url", server.getUrl());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    @After
    public void tearDown() {
        System.clearProperty("booster.server.url");
        server.stop();
    }

    @Test
    public void theAppStartReportsRetentionOnceADay() throws Exception {
        FreshProcess.start();
        // The wait ends once retention_day equals today's day of the year, which marks today's
        // report as stored.
        FreshProcess.await(() -> AppPrefs.getInt("retention_day", 0) == DateUtils.getTodayDayInYear());
        JSONObject report = server.received("retention").get(0);
        assertEquals("wolf.turbo.maxboost.security.booster", report.getString("pkg_name"));
        assertEquals("a1b2c3d4", report.getString("android_id"));
        assertEquals("googleplay", report.getString("ch"));
        // a first install does not get quick charging switched on
        assertFalse(AppPrefs.getBoolean("quick_charging_enable", false));

        // A second call on the same day must not send again: after a short sleep, the server still
        // holds exactly one retention report.
        RetentionReporter.reportRetention();
        Thread.sleep(300);
        assertEquals(1, server.received("retention").size());
    }

    @Test
    public void anInstallThatReportedBeforeGetsQuickCharging() {
        FreshProcess.start();
        // With a stored retention_day of 1 and judged_charging_enable false, reportRetention must
        // switch quick_charging_enable on. The assert follows with no wait, so this must happen
        // before the call returns.
        AppPrefs.setInt("retention_day", 1);
        AppPrefs.setBoolean("judged_charging_enable", false);
        RetentionReporter.reportRetention();
        assertTrue(AppPrefs.getBoolean("quick_charging_enable", false));
    }

    @Test
    public void theActivityReportClearsTheReferrer() {
        FreshProcess.start();
        AppPrefs.setString("referrer", "channel=promo");
        RetentionReporter.reportActivity();
        // Waits for the stored referrer to be emptied. It then expects activity_day to be today
        // and exactly one activity report on the server.
        FreshProcess.await(() -> AppPrefs.getString("referrer", "").isEmpty());
        assertEquals(DateUtils.getTodayDayInYear(), AppPrefs.getInt("activity_day", 0));
        assertEquals(1, server.received("activity").size());
    }

    @Test
    public void aFailedReportStoresNoDay() throws Exception {
        // This overrides setUp's URL before the app starts, so the start's report fails. After a
        // second, retention_day must still read the default 0.
        System.setProperty("booster.server.url", "http://127.0.0.1:9/"); // nothing listens there
        FreshProcess.start();
        Thread.sleep(1000);
        assertEquals(0, AppPrefs.getInt("retention_day", 0));
    }
}
