/*
 * Drives the quick-charging screen through battery broadcasts from BatteryHost. setUp makes a
 * launcher resolvable and puts it in front, reports the battery as 60 of 100 and discharging, and
 * only then creates ChargingManager and BatteryChangeManager. Each test takes the next started
 * activity from the application's shadow, and open checks that it targets QuickChargingActivity
 * before building the activity from that intent to read its views. A null from
 * getNextStartedActivity shows that nothing was opened. Tests that open the screen destroy it at
 * the end.
 */
package wolf.turbo.maxboost.security.booster.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wolf.turbo.maxboost.security.booster.BatteryHost.app;
import static wolf.turbo.maxboost.security.booster.BatteryHost.await;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;
import wolf.turbo.maxboost.security.booster.BatteryHost;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.activity.QuickChargingActivity;
import wolf.turbo.maxboost.security.booster.activity.SettingActivity;

/** The charging screen, opened by ChargingManager and BatteryChangeManager as LionWorkService creates them. */
@RunWith(RobolectricTestRunner.class)
public class ChargingManagerTest {
    private static final int AC = BatteryManager.BATTERY_PLUGGED_AC;
    private static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    private static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;

    @Before
    public void setUp() throws Exception {
        BatteryHost.fresh();
        // Every test starts from charge status 0 with the feature switched on, whatever the prefs
        // held before.
        AppPrefs.setInt("lastChargeStatus", 0);
        AppPrefs.setBoolean("quick_charging_enable", true);
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.home";
        home.activityInfo.name = "com.home.Launcher";
        // A launcher resolvable for MAIN/HOME lets com.home count as the home screen once it is in
        // front.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        front("com.home");
        // Unplugged before the managers are created, so a later CHARGING broadcast is a plug-in.
        BatteryHost.battery(60, 100, DISCHARGING, 0);
        ChargingManager.getInstance();
        BatteryChangeManager.getInstance();
        // Lets the managers finish setting up on the main looper before a test sends its
        // broadcasts.
        BatteryHost.idle();
    }

    /**
     * Grows by one on every front call, so each newer call gets a later timestamp.
     */
    private static long uses;

    /** The app in front, as usage stats tell it (the running processes are only this app's); a later call is a later use. */
    private static void front(String pkg) {
        // Adding ++uses keeps two calls in the same clock millisecond apart; for example, a clock
        // of T gives T+1 and then T+2, so the later package counts as the one in front.
        long now = System.currentTimeMillis() + ++uses;
        UsageStatsManager usm = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
    }

    private static ActivityController<QuickChargingActivity> open(Intent intent) {
        assertEquals(QuickChargingActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the activity from the started intent itself, so any extras it carries reach the
        // activity; the idle then runs the activity's posted work.
        ActivityController<QuickChargingActivity> controller = Robolectric.buildActivity(QuickChargingActivity.class, intent).setup();
        BatteryHost.idle();
        return controller;
    }

    private static String text(ActivityController<QuickChargingActivity> c, int id) {
        return ((TextView) c.get().findViewById(id)).getText().toString();
    }

    /** Plugged in on the home screen: the charging screen shows the level and the system's time to full. */
    @Test
    public void plugInOnHomeScreenOpensChargingScreen() throws Exception {
        BatteryManager bm = (BatteryManager) app().getSystemService(Context.BATTERY_SERVICE);
        // The system reports 60 % capacity and 80 minutes until full, which the screen uses for
        // its time left.
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 60);
        shadowOf(bm).setChargeTimeRemaining(80 * 60_000L);

        // 120 of 200 is 60 %, charging on AC; this first plug-in opens the screen.
        BatteryHost.battery(120, 200, CHARGING, AC);
        Intent started = shadowOf(app()).getNextStartedActivity();
        // The screen is started from the application rather than an activity, so it carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(ChargingManager.getInstance().isCharging());
        // Still charging: no second screen.
        BatteryHost.battery(122, 200, CHARGING, AC);
        assertNull(shadowOf(app()).getNextStartedActivity());

        // 122 of 200 is 61 %; the test waits until BatteryMonitor has seen it so the screen opens
        // showing 61.
        await(() -> BatteryMonitor.availBatteryPercent() == 61);
        ActivityController<QuickChargingActivity> screen = open(started);
        assertEquals("61", text(screen, R.id.tv_battery_percent));
        // 80 minutes for the 40 % missing at 60 %: 2 minutes a percent, 78 minutes for 39 %.
        assertEquals("01 h 18 min", text(screen, R.id.tv_charging_time_left));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.iv_charging).getVisibility());

        // Unplugged: the screen stays, without the charging signs.
        BatteryHost.battery(122, 200, DISCHARGING, 0);
        // The unplug reaches the open activity asynchronously, so the test waits on the icon
        // before checking the other views.
        await(() -> screen.get().findViewById(R.id.iv_charging).getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.tv_charging_time_left).getVisibility());
        assertFalse(screen.get().isFinishing());
        assertFalse(ChargingManager.getInstance().isCharging());
        screen.destroy();
    }

    /** Plugged in while another app is in front: nothing then, the charging screen once the screen goes off. */
    @Test
    public void screenOffWhileChargingOpensChargingScreen() {
        // Another app in front means the plug-in alone opens nothing.
        front("com.other");
        BatteryHost.battery(60, 100, CHARGING, AC);
        assertNull(shadowOf(app()).getNextStartedActivity());

        // The screen-off broadcast is delivered on the idle; only then is the screen opened.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        BatteryHost.idle();
        open(shadowOf(app()).getNextStartedActivity()).destroy();
    }

    /** The screen going off during a call while charging leaves the call in front. */
    @Test
    public void screenOffDuringCallOpensNothing() {
        front("com.other");
        BatteryHost.battery(60, 100, CHARGING, AC);
        // OFFHOOK reports a call in progress when the screen goes off.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        BatteryHost.idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** Full while still plugged in: the finished text without the time-to-full label. */
    @Test
    public void fullWhileChargingShowsFinished() throws Exception {
        BatteryHost.battery(100, 100, CHARGING, AC);
        Intent started = shadowOf(app()).getNextStartedActivity();
        // The test waits until the monitor reads 100 so the screen opens already full.
        await(() -> BatteryMonitor.availBatteryPercent() == 100);
        ActivityController<QuickChargingActivity> screen = open(started);
        assertEquals(app().getString(R.string.charging_finish), text(screen, R.id.tv_charging_time_left));
        assertEquals(View.GONE, screen.get().findViewById(R.id.tv_left_time_desc).getVisibility());
        screen.destroy();
    }

    /** The screen's menu turns the feature off; plugging in again shows nothing until Settings turns it back on. */
    @Test
    public void turningFeatureOffStopsTheScreen() {
        BatteryHost.battery(60, 100, CHARGING, AC);
        ActivityController<QuickChargingActivity> screen = open(shadowOf(app()).getNextStartedActivity());
        // Opens the more menu, picks disable, and confirms in the dialog.
        screen.get().findViewById(R.id.layout_quick_charging_more).performClick();
        screen.get().findViewById(R.id.layout_menu_quick_charging_disable).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        assertFalse(AppPrefs.getBoolean("quick_charging_enable", true));
        // Once the feature is disabled, the screen also hides its more button.
        assertEquals(View.GONE, screen.get().findViewById(R.id.layout_quick_charging_more).getVisibility());
        screen.destroy();

        // Unplugging and then plugging in makes a new plug-in, which would open the screen if the
        // feature were on.
        BatteryHost.battery(60, 100, DISCHARGING, 0);
        BatteryHost.battery(60, 100, CHARGING, AC);
        assertNull(shadowOf(app()).getNextStartedActivity());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The settings switch flips the feature, here from off back to on.
        settings.findViewById(R.id.layout_charging_switch).performClick();
        assertTrue(AppPrefs.getBoolean("quick_charging_enable", false));
        // The same unplug and replug now opens the screen again.
        BatteryHost.battery(60, 100, DISCHARGING, 0);
        BatteryHost.battery(60, 100, CHARGING, AC);
        open(shadowOf(app()).getNextStartedActivity()).destroy();
    }

    /** A closed flip cover keeps the screen from opening and closes an open one. */
    @Test
    public void closedCoverClosesChargingScreen() {
        BatteryHost.battery(60, 100, CHARGING, AC);
        ActivityController<QuickChargingActivity> screen = open(shadowOf(app()).getNextStartedActivity());

        // Reports the cover as closed, and the open screen finishes.
        app().sendBroadcast(new Intent("com.samsung.cover.OPEN").putExtra("coverOpen", false));
        BatteryHost.idle();
        assertTrue(screen.get().isFinishing());

        // A new plug-in while the cover is reported closed opens nothing.
        BatteryHost.battery(60, 100, DISCHARGING, 0);
        BatteryHost.battery(60, 100, CHARGING, AC);
        assertNull(shadowOf(app()).getNextStartedActivity());
        screen.destroy();
    }
}
