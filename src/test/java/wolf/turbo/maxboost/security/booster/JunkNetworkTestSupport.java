package wolf.turbo.maxboost.security.booster;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.garbage.api.JunkCleanManager;
import com.garbage.api.JunkScanManager;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import wolf.turbo.maxboost.security.booster.activity.JunkCleanActivity;
import wolf.turbo.maxboost.security.booster.activity.MainActivity;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.ActiveNotificationScheduler;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.JunkPreScanManager;
import wolf.turbo.maxboost.security.booster.applock.MonitorManager;
import wolf.turbo.maxboost.security.booster.applock.NotificationHelper;
import wolf.turbo.maxboost.security.booster.applock.ReceiverRegistry;
import wolf.turbo.maxboost.security.booster.applock.SamplerManager;

/**
 * Test support for the junk and network tests. All tests share one JVM, so the app's singletons,
 * its prefs (AppPrefs keeps the first application's SharedPreferences) and the event bus outlive
 * a test. reset() lets this test's start-up task (ApplicationEx.scheduleInitTasks, which runs a
 * junk pre-scan) end, then drops what earlier tests left behind.
 */
public final class JunkNetworkTestSupport {
    private JunkNetworkTestSupport() {
    }

    public static void reset() throws Exception {
        // The start-up task starts the services just before it tries the pre-scan.
        waitUntil(() -> shadowOf(ApplicationEx.getInstance()).peekNextStartedService() != null);
        Thread.sleep(100);
        Object scanManager = get(JunkScanManager.class, null, "instance");
        if (scanManager != null) {
            waitUntil(() -> get(JunkScanManager.class, scanManager, "current") == null);
        }
        Object monitor = get(MonitorManager.class, null, "sInstance");
        if (monitor != null) {
            ((MonitorManager) monitor).stopMonitor();
        }
        for (Class<?> type : new Class<?>[]{JunkScanManager.class, JunkCleanManager.class, JunkPreScanManager.class,
                ActiveNotificationScheduler.class, NotificationHelper.class}) {
            set(type, "instance", null);
        }
        set(MonitorManager.class, "sInstance", null);
        set(SamplerManager.class, "sInstance", null);
        set(EventBus.class, "defaultInstance", null);
        // Registers the runtime receivers (screen, connectivity) with this test's application.
        set(ReceiverRegistry.class, "instance", null);
        ReceiverRegistry.getInstance();
        ((SharedPreferences) get(AppPrefs.class, null, "preferences")).edit().clear().commit();
        JunkCleanActivity.isRunning = false;
        MainActivity.isAlive = false;
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers a broadcast to the receivers the manifest declares for it (Host.broadcast), then idles. */
    public static void deliver(Intent intent) throws Exception {
        if (ApplicationEx.getInstance().getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
            throw new AssertionError("no receiver declared for " + intent);
        }
        Host.broadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; fails after 15 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 15 s");
            }
            Thread.sleep(20);
        }
    }

    private static Object get(Class<?> type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
