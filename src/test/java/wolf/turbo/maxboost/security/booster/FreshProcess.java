/*
 * Drops the static state earlier tests left in the app and then runs ApplicationEx.onCreate again
 * on the Application Robolectric made for this test. start() works in a fixed order: it
 * unregisters the receivers the app registered at runtime, empties the listeners that would
 * unregister them later, drops the default EventBus, resets static fields of each class in
 * CLASSES, and points AppPrefs at this Application's preferences, all before onCreate runs. A
 * reflection or package lookup failure becomes an AssertionError, so the test fails at once
 * instead of running on half-reset state. await() is the polling helper for work that onCreate
 * hands to background threads.
 */
package wolf.turbo.maxboost.security.booster;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;

/**
 * Test support, not a test. Robolectric gives each test a new Application but keeps the app's own
 * static state (singletons, AppPrefs' preferences, EventBus subscribers, flags and counters) from the
 * tests before it in the same JVM. start() drops that state and runs ApplicationEx.onCreate again,
 * as a new process would.
 */
public final class FreshProcess {
    /**
     * Each name is loaded with Class.forName, so a class renamed or removed from this list makes
     * start() fail. Only some static fields are reset: AtomicBoolean and AtomicInteger fields
     * (final or not), plus non-final fields typed as the class itself and non-final boolean
     * fields; static ints, collections and other types keep their values.
     */
    private static final String[] CLASSES = {
            "wolf.turbo.maxboost.security.booster.activity.MainActivity",
            "wolf.turbo.maxboost.security.booster.applock.ActiveNotificationScheduler",
            "wolf.turbo.maxboost.security.booster.applock.AppInfoManager",
            "wolf.turbo.maxboost.security.booster.applock.AppListManager",
            "wolf.turbo.maxboost.security.booster.applock.BatteryChangeManager",
            "wolf.turbo.maxboost.security.booster.applock.BatteryInstantManager",
            "wolf.turbo.maxboost.security.booster.applock.BatteryMonitor",
            "wolf.turbo.maxboost.security.booster.applock.ChargingManager",
            "wolf.turbo.maxboost.security.booster.applock.DateManager",
            "wolf.turbo.maxboost.security.booster.applock.ForegroundAppMonitor",
            "wolf.turbo.maxboost.security.booster.applock.JunkPreScanManager",
            "wolf.turbo.maxboost.security.booster.applock.LockCoverManager",
            "wolf.turbo.maxboost.security.booster.applock.MemoryCleaner",
            "wolf.turbo.maxboost.security.booster.applock.MonitorManager",
            "wolf.turbo.maxboost.security.booster.applock.NotificationHelper",
            "wolf.turbo.maxboost.security.booster.applock.ReceiverRegistry",
            "wolf.turbo.maxboost.security.booster.applock.SamplerManager",
            "wolf.turbo.maxboost.security.booster.applock.ScanCache",
            "wolf.turbo.maxboost.security.booster.applock.ServerConfigManager",
            "wolf.turbo.maxboost.security.booster.applock.UploadScanResultManager",
            "wolf.turbo.maxboost.security.booster.log.RetentionReporter",
            "wolf.turbo.maxboost.security.booster.util.LanguageManager",
            "wolf.turbo.maxboost.security.booster.util.ServerConfigUtil",
            "wolf.turbo.maxboost.security.booster.util.UpdateChecker",
            "com.battery.manager.PowerSaveManager",
            "com.garbage.api.JunkCleanApi",
            "com.garbage.api.JunkCleanManager",
            "com.garbage.api.JunkScanManager",
    };

    /**
     * Must run before the test touches the app's singletons, because onCreate rebuilds them
     * against the current Application.
     */
    public static ApplicationEx start() {
        ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
        try {
            // the receivers the app registered itself (Robolectric registers the manifest's too)
            Set<String> declared = new HashSet<>();
            // Collects the class names of the receivers the manifest declares. Any registered
            // receiver whose class is not among them was registered by app code.
            for (ActivityInfo receiver : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
                declared.add(receiver.name);
            }
            for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
                if (!declared.contains(wrapper.getBroadcastReceiver().getClass().getName())) {
                    // Receivers are matched by class name, so an inner or anonymous receiver class
                    // never matches a manifest entry and is always unregistered here.
                    app.unregisterReceiver(wrapper.getBroadcastReceiver());
                }
            }
            // and its close listeners, which would unregister them again
            Field listeners = ApplicationEx.class.getDeclaredField("activityListeners");
            listeners.setAccessible(true);
            ((Collection<?>) listeners.get(app)).clear();
            // With the default bus set to null, the next EventBus.getDefault() builds a new bus,
            // so subscribers from earlier tests get no events.
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            for (String name : CLASSES) {
                Class<?> type = Class.forName(name);
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers)) {
                        continue;
                    }
                    field.setAccessible(true);
                    // Atomic fields are set in place rather than replaced, which is why final ones
                    // can be reset too.
                    if (field.getType() == AtomicBoolean.class) {
                        ((AtomicBoolean) field.get(null)).set(false);
                    } else if (field.getType() == AtomicInteger.class) {
                        ((AtomicInteger) field.get(null)).set(0);
                    } else if (!Modifier.isFinal(modifiers) && field.getType() == type) {
                        field.set(null, null);
                    } else if (!Modifier.isFinal(modifiers) && field.getType() == boolean.class) {
                        field.setBoolean(null, false);
                    }
                }
            }
            // AppPrefs holds a static SharedPreferences; without this it would still read and
            // write the preferences of an earlier test's Application.
            Field preferences = AppPrefs.class.getDeclaredField("preferences");
            preferences.setAccessible(true);
            preferences.set(null, app.getSharedPreferences("com.mobilesecurity.antivirus_preferences", Context.MODE_PRIVATE));
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        // Runs after the reset so the singletons, receivers and listeners it creates belong to
        // this test's Application.
        app.onCreate();
        // Runs the main-thread work onCreate posted, so callers see a started app on return.
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /** Idles the main looper until the condition holds, for at most 10 s (work on TaskScheduler threads). */
    public static void await(BooleanSupplier condition) {
        // The deadline uses wall-clock time because the condition waits on real background
        // threads; idle() itself only runs main-looper tasks that are already due.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // On timeout, the stack of every live thread goes to stderr, to show which
                // background task never finished.
                for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    System.err.println(thread.getKey() + " " + Arrays.toString(thread.getValue()));
                }
                throw new AssertionError("not reached within 10 s");
            }
            try {
                // A short real sleep lets background threads make progress between polls. An
                // interrupt is turned into a test failure.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
