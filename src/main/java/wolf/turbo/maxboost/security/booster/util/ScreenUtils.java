/*
 * Reads display metrics, power state, configuration and file-system statistics fresh on every call
 * through the application singleton, and caches nothing. The storage methods build on each other:
 * the size getters feed the three percent methods, and all three pass their sums to usedPercent.
 */
package wolf.turbo.maxboost.security.booster.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;

import wolf.turbo.maxboost.security.booster.app.ApplicationEx;

/**
 * Screen sizes and state, and the storage figures the home cards and the toolbar show. Internal
 * storage is the data partition; the SD card is every removable volume StorageUtils finds (0
 * when there is none).
 */
public class ScreenUtils {

    private static float density() {
        return ApplicationEx.getInstance().getResources().getDisplayMetrics().density;
    }

    public static int dp2Px(int dp) {
        // Adding 0.5 before the int cast rounds to nearest for positive values: 10 dp at density
        // 2.75 is 27.5, plus 0.5 casts to 28 px.
        return (int) (dp * density() + 0.5f);
    }

    public static float px2Dp(float px) {
        // Not rounded, so the result keeps fractions of a dp.
        return px / density();
    }

    public static int getScreenWidth() {
        return ApplicationEx.getInstance().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return ApplicationEx.getInstance().getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isScreenOn() {
        PowerManager pm = (PowerManager) ApplicationEx.getInstance().getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    public static boolean isScreenLandscap() {
        return ApplicationEx.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static long getTotalRomSize() {
        // StatFs reads the partition's statistics when it is built, so each call reports current
        // figures.
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        return fs.getTotalBytes();
    }

    public static long getAvailableRomSize() {
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        return fs.getAvailableBytes();
    }

    public static long getExternalSDCardTotalSize() {
        return StorageUtils.getExternalStorageTotalSize(ApplicationEx.getInstance());
    }

    /**
     * Free bytes on the removable volumes; getExternalStoragePaths lists only existing ones.
     */
    public static long getExternalSDCardFressSize() {
        long free = 0;
        for (String path : StorageUtils.getExternalStoragePaths(ApplicationEx.getInstance())) {
            // With no removable volume the loop body never runs and 0 is returned.
            free += new StatFs(path).getAvailableBytes();
        }
        return free;
    }

    /**
     * Used share of internal storage and SD card together, 0-100.
     */
    public static double storagePercent() {
        // Bytes are summed before the ratio is taken, so the larger volume weighs more in the
        // result than a plain average of the two percentages would give it.
        long total = getTotalRomSize() + getExternalSDCardTotalSize();
        long free = getAvailableRomSize() + getExternalSDCardFressSize();
        return usedPercent(total, free);
    }

    public static double romPercent() {
        return usedPercent(getTotalRomSize(), getAvailableRomSize());
    }

    public static double sdcardPercent() {
        return usedPercent(getExternalSDCardTotalSize(), getExternalSDCardFressSize());
    }

    private static double usedPercent(long total, long free) {
        // The guard returns 0 instead of dividing by zero when there is no SD card. Multiplying by
        // 100.0 moves the sum into double, so the product cannot overflow a long. Total 64 GB with
        // 16 GB free gives 75.0.
        return total > 0 ? (total - free) * 100.0 / total : 0;
    }
}
