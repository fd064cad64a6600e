/*
 * Exercises the battery saver flow under Robolectric. BatteryHost fakes the installed apps, their
 * usage, the current draw and the battery state. BatterySaveActivity lists the apps passed in its
 * intent, stops the checked ones and hands a score to BatterySaveResultActivity, which shows the
 * time gained and then the feature cards. The stored last_battery_save time links the visits:
 * setUp zeroes it, a save writes it, and a later visit within half an hour either lists only the
 * app left unchecked or skips straight to the result.
 */
package wolf.turbo.maxboost.security.booster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wolf.turbo.maxboost.security.booster.BatteryHost.app;
import static wolf.turbo.maxboost.security.booster.BatteryHost.await;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import wolf.turbo.maxboost.security.booster.BatteryHost;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.applock.ActiveNotificationScheduler;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.BatteryMonitor;
import wolf.turbo.maxboost.security.booster.applock.CleanListManager;
import wolf.turbo.maxboost.security.booster.model.pojo.ProcessItem;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.view.FeatureFillView;

@RunWith(RobolectricTestRunner.class)
public class BatterySaveActivityTest {
    @Before
    public void setUp() throws Exception {
        BatteryHost.fresh();
        // Zero means no save on record, so each test starts outside the half-hour window that the
        // later visits depend on.
        AppPrefs.setLong("last_battery_save", 0L);
    }

    /** The intent the home page's battery button builds: the running apps it found. */
    private static Intent fromHome(String... packages) {
        // Only the package name is set; the labels the rows show match the ones given to
        // BatteryHost.install.
        ArrayList<ProcessItem> apps = new ArrayList<>();
        for (String pkg : packages) {
            ProcessItem item = new ProcessItem();
            item.name = pkg;
            apps.add(item);
        }
        return new Intent(app(), BatterySaveActivity.class)
                .putExtra("parent_type", "省电页面-首页按钮").putExtra("app_list", apps);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void ranksAppsByUseStopsCheckedOnesAndShowsTimeGained() throws Exception {
        BatteryHost.install("com.a", "Alpha");
        BatteryHost.install("com.b", "Beta");
        BatteryHost.install("com.c", "Gamma");
        BatteryHost.used("com.a", 60, 10);
        BatteryHost.used("com.b", 120, 30);
        BatteryHost.used("com.c", 300, 60);
        BatteryHost.current(500, 3000);
        BatteryHost.battery(80, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);

        BatterySaveActivity save = Robolectric.buildActivity(BatterySaveActivity.class, fromHome("com.a", "com.b", "com.c")).setup().get();
        ListView list = save.findViewById(R.id.battery_list);
        // The list fills in the background, so the adapter count is polled rather than read once
        // after setup().
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals("80%", text(save.getWindow().getDecorView(), R.id.current_value));
        String[] names = {"Gamma", "Beta", "Alpha"};
        // Rows are ordered largest first by the third usage argument: 60, 30 and 10 out of 100
        // give 60.0 %, 30.0 % and 10.0 %, each written with a leading space and one decimal.
        String[] shares = {" 60.0%", " 30.0%", " 10.0%"};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], text(row, R.id.app_item_name));
            assertEquals(shares[i], text(row, R.id.consume_value));
        }
        // The user unchecks Beta and stops the other two.
        list.getAdapter().getView(1, null, list).findViewById(R.id.linear_layout_app_item).performClick();
        save.findViewById(R.id.stop_btn).performClick();

        // Stopping does not finish the page at once, so isFinishing is polled before reading what
        // the page started.
        await(save::isFinishing);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(BatterySaveResultActivity.class.getName(), next.getComponent().getClassName());
        long score = next.getLongExtra("intent_data", 0);
        // Either score is accepted; the time-gained check below picks its range from whichever one
        // came.
        assertTrue(score == 1 || score == 2);
        assertEquals(1, CleanListManager.ignoredApps.size());
        assertEquals("com.b", CleanListManager.ignoredApps.iterator().next().name);
        assertTrue(AppPrefs.getLong("last_battery_save", 0) > 0);
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // Robolectric's ActivityManager shadow keeps only the last package passed to
        // killBackgroundProcesses. com.a fits the list order: Gamma is stopped before Alpha, and
        // Beta is skipped.
        assertEquals("com.a", shadowOf(am).getBackgroundPackage());

        // 3000 mAh at 500 mA last 360 min; a save of score 1 or 2 stretches that to 378 or 400.
        BatterySaveResultActivity result = Robolectric.buildActivity(BatterySaveResultActivity.class, next).setup().get();
        String gained = text(result.getWindow().getDecorView(), R.id.tv_extend_value);
        // The text is a number followed by the minute string, so removing that string leaves
        // digits for parseInt.
        int minutes = Integer.parseInt(gained.replace(result.getString(R.string.minute), ""));
        int base = score == 1 ? 37 : 40;
        // With score 1 the accepted minutes are 39 to 41; with score 2 they are 42 to 44.
        assertTrue(gained, minutes >= base + 2 && minutes <= base + 4);
        // No ad comes, so the other features' cards follow; a tap opens that feature in place of this page.
        ViewGroup cards = result.findViewById(R.id.view_feature_fill_view);
        // The cards become visible asynchronously, so their visibility is polled.
        await(() -> cards.getVisibility() == View.VISIBLE);
        cards.getChildAt(0).performClick();
        Intent feature = shadowOf(app()).getNextStartedActivity();
        assertEquals(JunkCleanActivity.class.getName(), feature.getComponent().getClassName());
        // The first card is expected to carry feature id 1 and open JunkCleanActivity, and the
        // result page finishes as it does so.
        assertEquals(1, feature.getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0));
        assertTrue(result.isFinishing());

        // Back within half an hour: only the app left unchecked is offered again.
        save = Robolectric.buildActivity(BatterySaveActivity.class, fromHome("com.a", "com.b", "com.c")).setup().get();
        ListView again = save.findViewById(R.id.battery_list);
        assertEquals(1, again.getAdapter().getCount());
        assertEquals("Beta", text(again.getAdapter().getView(0, null, again), R.id.app_item_name));
    }

    /** Back while the app list is still loading (the workers busy): the scanning dots stop with the page. */
    @Test
    public void backWhileLoadingStopsTheScanningDots() throws Exception {
        // Four tasks wait on this latch, keeping the scheduler busy, so the page's list is still
        // loading when back is pressed.
        CountDownLatch busy = new CountDownLatch(1);
        for (int i = 0; i < 4; i++) {
            TaskScheduler.run(() -> {
                try {
                    busy.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        ActivityController<BatterySaveActivity> controller =
                Robolectric.buildActivity(BatterySaveActivity.class, fromHome("com.a")).setup();
        TextView advice = controller.get().findViewById(R.id.tv_advice);
        controller.get().onBackPressed();
        // The page is destroyed before the latch opens, so any loading result arrives after the
        // page is gone.
        controller.pause().stop().destroy();
        busy.countDown();
        // The sleep lets the released tasks run on their own threads; idle then drains whatever
        // they posted to the main looper.
        Thread.sleep(500);
        BatteryHost.idle();

        // The text is cleared only after the late work has drained. If the scanning dots were
        // still running, they would rewrite this view within the next second and the empty-text
        // assert would fail.
        advice.setText("");
        Thread.sleep(1000);
        BatteryHost.idle();
        assertEquals("", advice.getText().toString());
    }

    @Test
    public void savedWithinHalfHourWithNothingIgnoredShowsResultAtOnce() {
        // Ten minutes ago, inside the half-hour window.
        AppPrefs.setLong("last_battery_save", System.currentTimeMillis() - 10 * 60_000L);

        // Only create() runs, because the page already finishes in onCreate and starts the result
        // page itself.
        BatterySaveActivity save = Robolectric.buildActivity(BatterySaveActivity.class, fromHome("com.a")).create().get();
        assertTrue(save.isFinishing());
        Intent next = shadowOf(app()).getNextStartedActivity();
        // A default of -1 makes a missing extra fail; the page sends a score of 0.
        assertEquals(0, next.getLongExtra("intent_data", -1));
        BatterySaveResultActivity result = Robolectric.buildActivity(BatterySaveResultActivity.class, next).setup().get();
        assertEquals(result.getString(R.string.battery_result_good_promotion),
                text(result.getWindow().getDecorView(), R.id.tv_extend_value));
        // With score 0 the good-promotion text stands in the minutes' place and the extend-by
        // label is hidden.
        assertEquals(View.GONE, result.findViewById(R.id.tv_extend_by).getVisibility());
    }

    /** The level is counted against EXTRA_SCALE: 50 of 200 is 25 %, low enough for the notification. */
    @Test
    public void lowBatteryNotificationOpensSaverAtScaledPercent() throws Exception {
        // The instance is fetched only for what creating it sets up; the notification checks below
        // depend on it.
        ActiveNotificationScheduler.getInstance();
        AppPrefs.setLong("notification_time_low_power", 0L);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        BatteryHost.battery(70, 200, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        Thread.sleep(300);
        BatteryHost.idle();
        // 70 of 200 is 35 %, so nothing is expected under id 128.
        assertNull(shadowOf(nm).getNotification(128));

        BatteryHost.battery(50, 200, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        // The notification and the monitor's percent both update asynchronously from the
        // broadcast, so both are polled together.
        await(() -> shadowOf(nm).getNotification(128) != null && BatteryMonitor.availBatteryPercent() == 25);
        Notification low = shadowOf(nm).getNotification(128);
        Intent open = shadowOf(low.contentIntent).getSavedIntent();
        assertEquals(BatterySaveActivity.class.getName(), open.getComponent().getClassName());
        // Unlike the intent fromHome builds, the notification's intent carries back_to_main.
        assertTrue(open.getBooleanExtra("back_to_main", false));

        BatterySaveActivity save = Robolectric.buildActivity(BatterySaveActivity.class, open).setup().get();
        // The saver shows the same scaled level, 25 %, not the raw 50.
        assertEquals("25%", text(save.getWindow().getDecorView(), R.id.current_value));
    }
}
