package wolf.turbo.maxboost.security.booster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;
import com.battery.manager.PowerSaveManager;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.BatteryChangeManager;
import wolf.turbo.maxboost.security.booster.applock.BatteryInstantManager;
import wolf.turbo.maxboost.security.booster.applock.ChargingManager;
import wolf.turbo.maxboost.security.booster.applock.CleanListManager;
import wolf.turbo.maxboost.security.booster.applock.MemoryCleaner;
import wolf.turbo.maxboost.security.booster.applock.NotificationHelper;
import wolf.turbo.maxboost.security.booster.applock.ReceiverRegistry;

/** Host input for the battery tests: battery state, usage stats, installed apps. */
public final class BatteryHost {
    private BatteryHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric keeps static fields from test to test, but gives each test a new Application: the
     * singletons built for an earlier one are dropped and the prefs point at this one.
     */
    public static void fresh() throws Exception {
        Field engine = PowerSaveManager.class.getDeclaredField("instance");
        engine.setAccessible(true);
        if (engine.get(null) != null) {
            // stops its sampling tasks
            ((PowerSaveManager) engine.get(null)).enterPowerSaveStatus();
        }
        for (Class<?> c : new Class<?>[]{PowerSaveManager.class, MemoryCleaner.class, NotificationHelper.class,
                ChargingManager.class, BatteryChangeManager.class, BatteryInstantManager.class}) {
            set(c, "instance", null);
        }
        set(AppPrefs.class, "preferences", app().getSharedPreferences("com.mobilesecurity.antivirus_preferences", 0));
        boolean registered = false;
        for (BroadcastReceiver r : shadowOf(app()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED))) {
            registered |= r.getClass().getEnclosingClass() == ReceiverRegistry.class;
        }
        if (!registered) {
            set(ReceiverRegistry.class, "instance", null);
            ReceiverRegistry.getInstance();
        }
        CleanListManager.ignoredApps.clear();
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The sticky ACTION_BATTERY_CHANGED, as the system sends it. */
    public static void battery(int level, int scale, int status, int plugged) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        idle();
    }

    /** Current in mA (drawn from the battery) and charge left in mAh, as BatteryManager reports them. */
    public static void current(int milliAmps, int milliAmpHours) {
        BatteryManager bm = (BatteryManager) app().getSystemService(Context.BATTERY_SERVICE);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -milliAmps * 1000);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, milliAmpHours * 1000);
    }

    public static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The app was in front from minutesAgo for the given minutes. */
    public static void used(String pkg, int minutesAgo, int minutes) {
        UsageStatsManager usm = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        long from = System.currentTimeMillis() - minutesAgo * 60_000L;
        shadowOf(usm).addEvent(pkg, from, UsageEvents.Event.ACTIVITY_RESUMED);
        shadowOf(usm).addEvent(pkg, from + minutes * 60_000L, UsageEvents.Event.ACTIVITY_PAUSED);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Work on TaskScheduler and EventBus threads: runs the main looper, 100 ms of its clock a step,
     * until the condition holds (10 s at most).
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
