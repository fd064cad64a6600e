/*
 * Checks BatteryInstantActivity, the live per-app battery drain page, against host state from
 * BatteryHost: sticky battery broadcasts, current and charge values from BatteryManager, installed
 * apps and usage events. Each test starts from fresh() so no engine or manager from an earlier
 * test keeps sampling. Expected figures follow from the current, the charge left and the battery
 * level: at 50 %, 2000 mAh left stands for 4000 mAh full, and each app gets a share of the current
 * in proportion to its foreground minutes. The tests cover the page opened from home, the page
 * opened from the fast-drain notification, and a stored drain record that is too old.
 */
package wolf.turbo.maxboost.security.booster.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static wolf.turbo.maxboost.security.booster.BatteryHost.app;
import static wolf.turbo.maxboost.security.booster.BatteryHost.await;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.battery.manager.PowerSaveManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import wolf.turbo.maxboost.security.booster.BatteryHost;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.BatteryInstantManager;

@RunWith(RobolectricTestRunner.class)
public class BatteryInstantActivityTest {
    @Before
    public void setUp() throws Exception {
        // Must come first: it resets the singletons and points AppPrefs at this test's Application
        // before anything reads them.
        BatteryHost.fresh();
        BatteryHost.install("com.a", "Alpha");
        BatteryHost.install("com.b", "Beta");
        // Level 50 of scale 100 while discharging; the drain rates in every test are based on this
        // 50 %.
        BatteryHost.battery(50, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Opens the page the way home does, with a parent_type extra and no drain record in the
     * intent.
     */
    private static ActivityController<BatteryInstantActivity> fromHome() {
        return Robolectric.buildActivity(BatteryInstantActivity.class,
                new Intent(app(), BatteryInstantActivity.class).putExtra("parent_type", "实时耗电-主页")).setup();
    }

    /** Home's draining card: the battery current and each app's part of it, refreshed as the engine samples. */
    @Test
    public void showsLiveDrainPerApp() throws Exception {
        // 400 mA out of 2000 mAh left at 50 %: 10 % of a full charge an hour.
        BatteryHost.current(400, 2000);
        ActivityController<BatteryInstantActivity> controller = fromHome();
        BatteryInstantActivity instant = controller.get();
        View root = instant.getWindow().getDecorView();
        // The totals come from BatteryManager as soon as the page is set up, before any app is
        // sampled, which is why loading is still shown.
        assertEquals("400mA", text(root, R.id.instant_total_power_value));
        assertEquals("10.0%/h", text(root, R.id.instant_total_drain_value));
        assertEquals(View.VISIBLE, root.findViewById(R.id.loading_view).getVisibility());

        // Alpha is in front for the last 20 minutes and Beta for 5 minutes before that, so they
        // split the current 80 % and 20 %.
        BatteryHost.used("com.a", 20, 20);
        BatteryHost.used("com.b", 25, 5);
        BatteryHost.current(800, 2000);
        // The engine samples on background threads; polling until loading is hidden waits for a
        // sample that includes these usage events and the new 800 mA current.
        await(() -> root.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        assertEquals("800mA", text(root, R.id.instant_total_power_value));
        assertEquals("20.0%/h", text(root, R.id.instant_total_drain_value));
        assertEquals(instant.getString(R.string.battery_consume_normal), text(root, R.id.tv_status));
        ListView list = instant.findViewById(R.id.battery_power_list);
        // 800 mA × 80 % = 640 mA, or 16 %/h of the 4000 mAh full charge; 800 mA × 20 % = 160 mA,
        // or 4 %/h.
        String[][] rows = {{"Alpha", "640mA", "16.0%/h"}, {"Beta", "160mA", "4.0%/h"}};
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i][0], text(row, R.id.id_battery_usage_title));
            assertEquals(rows[i][1], text(row, R.id.id_battery_power));
            assertEquals(rows[i][2], text(row, R.id.id_battery_drain));
        }

        // A row click opens AppDetailActivity for that package with detail_type 1.
        list.getAdapter().getView(0, null, list).findViewById(R.id.layout_battery_instant_item).performClick();
        Intent detail = shadowOf(app()).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("com.a", detail.getStringExtra("package_name"));
        assertEquals(1, detail.getIntExtra("detail_type", 0));
        controller.destroy();
    }

    /**
     * An app drawing 15 % of a full charge an hour or more is told in a notification; it opens this
     * page in red with that app on top, tagged.
     */
    @Test
    public void drainFastNotificationOpensPageWithAppPinned() throws Exception {
        // 1000 mA out of 4000 mAh: 25 %/h, Beta's 80 % of the time is 20 %/h.
        BatteryHost.current(1000, 2000);
        BatteryHost.used("com.a", 30, 6);
        BatteryHost.used("com.b", 20, 20);
        // startRealTimeStats and stopRealTimeStats are paired by this key object, so the same
        // object has to be passed to both.
        Object home = new Object();
        BatteryInstantManager.getInstance().startRealTimeStats(home);
        // Starts the engine's sampling with no activity open, as happens before a notification can
        // be posted.
        PowerSaveManager.getInstance(app()).startStats();

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // 1000 mA against 4000 mAh full is 25 %/h. Beta's 20 of the 26 foreground minutes put it
        // above the 15 %/h line, so the notification with id 512 is posted once a sample
        // completes.
        await(() -> shadowOf(nm).getNotification(512) != null);
        BatteryInstantManager.getInstance().stopRealTimeStats(home);
        Notification drain = shadowOf(nm).getNotification(512);
        // The notification's PendingIntent keeps the intent it will start, and the page is then
        // opened with exactly that intent.
        Intent open = shadowOf(drain.contentIntent).getSavedIntent();
        assertEquals(BatteryInstantActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.b", AppPrefs.getString("draining_fast_package_name", ""));

        ActivityController<BatteryInstantActivity> controller = Robolectric.buildActivity(BatteryInstantActivity.class, open).setup();
        BatteryInstantActivity instant = controller.get();
        View root = instant.getWindow().getDecorView();
        assertEquals(instant.getString(R.string.battery_save_consumeh), text(root, R.id.tv_status));
        // Opened from the drain notification, the header turns red and the status text changes.
        assertEquals(instant.getColor(R.color.color_FFE54646), ((ColorDrawable) root.findViewById(R.id.layout_header).getBackground()).getColor());
        ListView list = instant.findViewById(R.id.battery_power_list);
        View top = list.getAdapter().getView(0, null, list);
        assertEquals("Beta", text(top, R.id.id_battery_usage_title));
        // Only the pinned top row shows the tag; the row below keeps it hidden.
        assertEquals(View.VISIBLE, top.findViewById(R.id.layout_tag).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.layout_tag).getVisibility());
        controller.destroy();
    }

    /** A drain record older than half an hour is dropped: the app it named is no longer pinned. */
    @Test
    public void staleDrainRecordPinsNothing() throws Exception {
        BatteryHost.current(400, 2000);
        AppPrefs.setString("draining_fast_package_name", "com.b");
        // The record is 40 minutes old, past the half-hour limit, so opening the page must ignore
        // it.
        AppPrefs.setLong("last_drain_fast_time", System.currentTimeMillis() - 40 * 60_000L);
        ActivityController<BatteryInstantActivity> controller = fromHome();
        View root = controller.get().getWindow().getDecorView();

        BatteryHost.used("com.a", 10, 10);
        await(() -> root.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        ListView list = controller.get().findViewById(R.id.battery_power_list);
        // Only Alpha has usage events, so the list has a single row even though Beta is installed
        // and was the app named in the record.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Alpha", text(list.getAdapter().getView(0, null, list), R.id.id_battery_usage_title));
        assertEquals(controller.get().getString(R.string.battery_consume_normal), text(root, R.id.tv_status));
        controller.destroy();
    }
}
