/*
 * Static helpers shared by the app-lock tests, all acting on Robolectric's application and its
 * shadows. install and foreground put packages into the package manager and usage stats. reset
 * returns the LockCoverManager and ForegroundAppMonitor singletons, UnlockTimer.passwordType and
 * the default EventBus to their starting state, and tests call it both before and after each case.
 * The remaining helpers search view trees, click digits, draw on a pattern grid, and find the lock
 * cover in the window manager. waitFor alternates sleeping and idling the main looper, because
 * results from worker threads only reach the views once the looper runs.
 */
package wolf.turbo.maxboost.security.booster.applock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.password.UnlockTimer;
import de.greenrobot.event.EventBus;

/** Host input and view driving for the app-lock tests. */
public final class AppLockFixture {
    /**
     * Static helpers only; never instantiated.
     */
    private AppLockFixture() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a launchable app and tells the app's package cache, as PackageChangeReceiver does. */
    public static void install(String pkg, boolean system) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // FLAG_SYSTEM marks a system app; otherwise the flags are left at zero.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.installPackage(info);
        // A main activity with a MAIN/LAUNCHER filter makes the package show up in launcher
        // queries, not only as installed.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        // Called last, once the package manager already holds the package and its launcher
        // activity.
        AppInfoManager.getInstance().addPackageInfo(app(), pkg);
    }

    /** Usage access granted, and pkg the app last used. */
    public static void grantUsageAccess(String pkg) {
        AppOpsManager ops = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        // Allows the usage-stats app op for this process's uid and the app's own package.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        foreground(pkg);
    }

    public static void foreground(String pkg) {
        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        // The entry spans the last second and ends now, giving pkg a last-used time of now.
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
    }

    /** The app lock's singletons and static state as a fresh process has them. */
    public static void reset() throws Exception {
        // For each singleton held in a static field named instance: unregister it from EventBus,
        // and for the monitor also cancel its Timer so polling stops. Then null the field so the
        // next getInstance builds a new one.
        for (Class<?> type : new Class<?>[] {LockCoverManager.class, ForegroundAppMonitor.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            Object instance = field.get(null);
            if (instance != null) {
                EventBus.getDefault().unregister(instance);
                if (instance instanceof ForegroundAppMonitor) {
                    Field timer = type.getDeclaredField("timer");
                    timer.setAccessible(true);
                    if (timer.get(instance) != null) {
                        ((java.util.Timer) timer.get(instance)).cancel();
                    }
                }
                field.set(null, null);
            }
        }
        // Returns the password type to DIGITS4 in case a test switched it.
        UnlockTimer.passwordType = UnlockTimer.PasswordType.DIGITS4;
        // A bus whose main-thread poster lost its message when an earlier test ended delivers
        // nothing to the main thread again; start each test on a new one.
        shadowOf(Looper.getMainLooper()).idle();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // With defaultInstance null, the next EventBus.getDefault call builds a new bus.
        bus.set(null, null);
    }

    /** Runs the main looper until cond holds, giving worker threads up to 10 s. */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // At most 200 rounds, each sleeping 50 ms for worker threads and then draining the main
        // looper; the loop stops as soon as cond holds.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Rechecks after the last round, so a condition still false after about 10 s fails the
        // test here.
        assertTrue(cond.getAsBoolean());
    }

    /**
     * Depth-first search for the first instance of type whose own visibility is VISIBLE; a hidden
     * match is skipped, but its children are still searched.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Unlike find, counts every instance whether visible or not, the root included.
     */
    public static int count(View root, Class<?> type) {
        int n = type.isInstance(root) ? 1 : 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                n += count(((ViewGroup) root).getChildAt(i), type);
            }
        }
        return n;
    }

    /**
     * Each character clicks the Button whose text equals it; a character with no matching button
     * makes button return null, and performClick then throws NullPointerException.
     */
    public static void typePin(PasswordView pad, String digits) {
        for (char c : digits.toCharArray()) {
            button(pad, String.valueOf(c)).performClick();
        }
        // A single idle after all the clicks lets the pad handle the whole entry.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button button(View root, String text) {
        // contentEquals compares the String with the Button's CharSequence text without converting
        // it.
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = button(((ViewGroup) root).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** Draws a finger over the cells (0..8, row by row) of a 300 x 300 grid. */
    public static void drawPattern(PatternView view, int... cells) {
        // An exact 300 x 300 measure and layout make each cell a 100-pixel square.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Touches the cell centre: x = cell % 3 * 100 + 50, y = cell / 3 * 100 + 50, so cell 5
            // is (250, 150). The first cell gets DOWN and the rest get MOVE, all with the same
            // timestamp.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, cells[i] % 3 * 100 + 50, cells[i] / 3 * 100 + 50, 0));
        }
        // Lifts the finger at the last cell; with no cells at all, this index is -1 and throws.
        int last = cells[cells.length - 1];
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, last % 3 * 100 + 50, last / 3 * 100 + 50, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lock cover while it is in the window manager, else null. */
    public static View cover() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        // Checks every view the window manager holds and returns the one that contains
        // layout_coverView and is still attached.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(R.id.layout_coverView) != null && v.isAttachedToWindow()) {
                return v;
            }
        }
        return null;
    }
}
