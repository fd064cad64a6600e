/*
 * Exercises the CPU cooler reached from the high-temperature notification. A sticky battery
 * broadcast sets 45 °C, and NotificationHelper posts notification 64. Its content intent starts
 * CoolerActivity, which stops the running apps and then starts CoolerResultActivity. The @Before
 * step clears the last cooling time, the high-temperature time and the cached app list. That way
 * the first run cools, and a second run within 30 minutes shows the optimal title instead.
 */
package wolf.turbo.maxboost.security.booster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import wolf.turbo.maxboost.security.booster.Host;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.NotificationHelper;

/** CPU cooler from the high-temperature notification: CoolerActivity, then CoolerResultActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class CoolerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void hotAndNeverCooled() {
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 450 is 45.0 °C. Being sticky, the
        // broadcast is still returned to any later registerReceiver call for it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 450));
        AppPrefs.setLong("last_cooler_time", 0L);
        AppPrefs.setLong("high_temperature_time", 0L);
        AppPrefs.cachedAppCache.clear();
    }

    /** Runs CoolerActivity from the intent and returns the result screen it opens. */
    private CoolerResultActivity cool(Intent intent) {
        Robolectric.buildActivity(CoolerActivity.class, intent).setup();
        // The result page is started asynchronously. peek waits without consuming the intent,
        // which the next line then takes.
        Host.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(CoolerResultActivity.class.getName(), result.getComponent().getClassName());
        // The result page is expected to carry back_to_main when reached from the notification.
        assertTrue(result.getBooleanExtra("back_to_main", false));
        return Robolectric.buildActivity(CoolerResultActivity.class, result).setup().get();
    }

    private static String title(CoolerResultActivity activity) {
        // The title holds either the degrees cooled or the optimal text, so both runs are checked
        // through it.
        return ((TextView) activity.findViewById(R.id.tv_result_title)).getText().toString();
    }

    @Test
    public void notificationCoolsByTheBatteryTemperatureThenShowsOptimal() {
        Host.run("com.example.game", "com.example.chat", "com.example.video");
        new NotificationHelper().sendHighTemperatureNotification(45);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification is posted asynchronously, so id 64 is polled before its content intent
        // is read.
        Host.await(() -> shadowOf(nm).getNotification(64) != null);
        Notification notification = shadowOf(nm).getNotification(64);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        long before = System.currentTimeMillis();

        // three apps stopped, one degree each, at most 45 / 10
        assertEquals("3℃", title(cool(intent)));
        // video, the last of the three apps passed to Host.run, is the last one stopped.
        assertEquals("com.example.video", Host.lastStopped());
        // The kept temperature drops by the 3 ℃ shown: 45 − 3 = 42.
        assertEquals(42, AppPrefs.getKeepTemperature());
        // before was read ahead of the run, so a time stored by it is at least this value.
        assertTrue(AppPrefs.getLong("last_cooler_time", 0) >= before);

        // cooled in the last 30 minutes
        assertEquals(app.getString(R.string.optimal_upper), title(cool(intent)));
    }
}
