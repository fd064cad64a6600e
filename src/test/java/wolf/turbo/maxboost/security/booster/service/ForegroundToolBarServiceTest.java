/*
 * Builds the toolbar notification and inspects it as real views. setMemory feeds ActivityManager
 * its memory figures, and a sticky ACTION_BATTERY_CHANGED supplies the battery level. toolbar()
 * creates a ForegroundToolBarService, waits for its foreground notification and inflates that
 * notification's RemoteViews. drawableOf reads which resource each icon came from. Clicks on the
 * inflated buttons fire their pending intents, and the resulting activities are read from the
 * shadow application. The views show the state at the time toolbar() ran, so figures must be set
 * before it is called.
 */
package wolf.turbo.maxboost.security.booster.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wolf.turbo.maxboost.security.booster.FreshProcess;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.activity.BatterySaveActivity;
import wolf.turbo.maxboost.security.booster.activity.BoostResultActivity;
import wolf.turbo.maxboost.security.booster.activity.CpuUsageListActivity;
import wolf.turbo.maxboost.security.booster.activity.JunkCleanActivity;
import wolf.turbo.maxboost.security.booster.activity.NetworkStatusActivity;
import wolf.turbo.maxboost.security.booster.activity.SecurityScanActivity;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;

/** The toolbar notification: started by the app, figures from the host, each button opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundToolBarServiceTest {
    private ApplicationEx app;

    @Before
    public void setUp() {
        app = FreshProcess.start();
    }

    /**
     * The shadow returns this MemoryInfo for every later getMemoryInfo call, so each test fixes
     * total and free memory before building the toolbar.
     */
    private void setMemory(long total, long available) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = total;
        info.availMem = available;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    private View toolbar() {
        // Each call builds a new service, so calling toolbar() again yields a notification built
        // from the current state. The notification must be posted with foreground id 1.
        ForegroundToolBarService service = Robolectric.buildService(ForegroundToolBarService.class).create().get();
        FreshProcess.await(() -> shadowOf(service).getLastForegroundNotification() != null);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        // apply inflates the RemoteViews into a view tree with the app as context. The FrameLayout
        // only serves as the parent for layout parameters.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private static int drawableOf(View toolbar, int id) {
        ImageView view = toolbar.findViewById(id);
        // Returns 0 when the ImageView has no drawable, so an empty warning icon compares equal to
        // 0. Otherwise the shadow gives the resource id the drawable was loaded from.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startedByTheAppShowsTheFiguresAndEachButtonOpensItsScreen() {
        // The app's start asks ServiceStarter for the toolbar service.
        FreshProcess.await(() -> shadowOf(app).getAllStartedServices().stream().anyMatch(intent ->
                ForegroundToolBarService.class.getName().equals(intent.getComponent().getClassName())));
        // Sent sticky so that a receiver registered later still gets the last value; a level of 20
        // on a scale of 100 is 20%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 20).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // 4000 total with 3000 free is 25% in use, against 80% in use (800 free) in the warning
        // test below.
        setMemory(4000, 3000);
        // Waits until BatteryMonitor reports the 20% from the sticky broadcast, so the
        // notification built next shows it.
        FreshProcess.await(() -> wolf.turbo.maxboost.security.booster.applock.BatteryMonitor.availBatteryPercent() == 20);

        View toolbar = toolbar();
        assertEquals(R.drawable.ico_toolbar_battery_red, drawableOf(toolbar, R.id.iv_toolbar_battery));
        assertEquals(R.drawable.ico_toolbar_boost_normal, drawableOf(toolbar, R.id.iv_toolbar_boost));
        assertEquals(app.getString(R.string.toolbar_boost), ((TextView) toolbar.findViewById(R.id.tv_boost)).getText().toString());
        assertEquals("%", ((TextView) toolbar.findViewById(R.id.tv_precent_unit_language_others)).getText().toString());
        assertNotNull(((TextView) toolbar.findViewById(R.id.tv_toolbar_down_speed)).getText());

        // buttons and screens are parallel arrays: the button at index i must open the activity at
        // the same index.
        int[] buttons = {R.id.layout_boost, R.id.layout_cpu, R.id.layout_clean, R.id.layout_security,
                R.id.layout_battery, R.id.layout_network};
        Class<?>[] screens = {BoostResultActivity.class, CpuUsageListActivity.class, JunkCleanActivity.class,
                SecurityScanActivity.class, BatterySaveActivity.class, NetworkStatusActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // Clearing before each click means getNextStartedActivity returns only what this click
            // started. Idling first runs the click's work on the main looper.
            shadowOf(app).clearNextStartedActivities();
            toolbar.findViewById(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertNotNull("button " + i, started);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void boostWarnsOnFullMemoryUntilTheToolbarBoostIsTapped() {
        // 800 free of 4000 is 80% in use, which must show the red boost icon and the warning
        // badge.
        setMemory(4000, 800);
        View toolbar = toolbar();
        assertEquals(R.drawable.ico_toolbar_boost_red, drawableOf(toolbar, R.id.iv_toolbar_boost));
        assertEquals(R.drawable.ico_toolbar_warn, drawableOf(toolbar, R.id.iv_toolbar_boost_warn));

        // Tapping boost clears the warning even though memory is unchanged, as the fresh toolbar()
        // built next shows.
        toolbar.findViewById(R.id.layout_boost).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        toolbar = toolbar();
        assertEquals(R.drawable.ico_toolbar_boost_normal, drawableOf(toolbar, R.id.iv_toolbar_boost));
        assertEquals(0, drawableOf(toolbar, R.id.iv_toolbar_boost_warn));
    }
}
