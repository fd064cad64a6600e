/*
 * Static wrapper over one private SharedPreferences file, plus two short-lived values (a cooler
 * temperature and a boost memory size) kept both in prefs and in atomics. Setters write
 * synchronously with commit(), and getters return the caller's default when a key is absent. Each
 * keep-setter pairs its write with a 30-minute delayed reset, guarded by a per-value counter. Each
 * keep-getter refills its atomic from prefs whenever it holds 0, so 0 means both "no value" and
 * "not loaded yet".
 */
package wolf.turbo.maxboost.security.booster.applock;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.model.pojo.ProcessItem;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;

/**
 * wrapper of default shared preferences
 */
public class AppPrefs {

    public static ConcurrentHashMap<String, ProcessItem> runningAppCache = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, ProcessItem> installedAppCache = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, ProcessItem> cachedAppCache = new ConcurrentHashMap<>();
    public static boolean loaded = false;
    /**
     * Zero doubles as "unset": the getter reloads from prefs whenever it sees 0, so a stored value
     * of 0 is never held as a cached result.
     */
    private static AtomicInteger cachedTemperature = new AtomicInteger(0);
    private static AtomicInteger cachedBoostPromotion = new AtomicInteger(0);
    /**
     * Incremented on every setKeepTemperature call; a scheduled reset compares the count it
     * captured with this one to tell whether a newer value was set after it.
     */
    private static AtomicInteger temperatureSets = new AtomicInteger(0);
    private static AtomicInteger boostPromotionSets = new AtomicInteger(0);

    /**
     * Opened once at class load, so ApplicationEx.getInstance() must already return a usable
     * context the first time AppPrefs is touched.
     */
    private static SharedPreferences preferences = ApplicationEx.getInstance()
            .getSharedPreferences("com.mobilesecurity.antivirus_preferences", Context.MODE_PRIVATE);

    public static void setBoolean(String key, boolean value) {
        // commit() writes to disk synchronously on the calling thread, and its success result is
        // discarded.
        preferences.edit().putBoolean(key, value).commit();
    }

    public static void setInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    /**
     * The boxed Long parameter is unboxed for putLong, so passing null throws
     * NullPointerException.
     */
    public static void setLong(String key, Long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public static void setString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * Keeps the value in prefs and memory, then clears both after 30 minutes (1,800,000 ms). Each
     * call schedules its own reset, which fires 30 minutes after that call and clears only if no
     * later call has set a value since.
     */
    public static void setKeepTemperature(int temp) {
        setInt("last_cooler_temp", temp);
        cachedTemperature.set(temp);
        // Example: calls at t=0 and t=10 min capture set=1 and set=2; at t=30 min the first reset
        // sees 1≠2 and returns, and the second reset clears both copies at t=40 min.
        final int set = temperatureSets.incrementAndGet();
        TaskScheduler.schedule(1800000L, new Runnable() {
            @Override
            public void run() {
                if (set != temperatureSets.get()) {
                    return;
                }
                cachedTemperature.set(0);
                setInt("last_cooler_temp", 0);
            }
        });
    }

    public static int getKeepTemperature() {
        if (cachedTemperature.get() == 0) {
            // Runs only when memory holds 0. If more than 30 minutes have passed since
            // last_cooler_time, the stored temperature is zeroed before the reload. A missing
            // last_cooler_time defaults to 0, so the gap is huge and the stored value is zeroed.
            if (System.currentTimeMillis() - getLong("last_cooler_time", 0) > 1800000L) {
                setInt("last_cooler_temp", 0);
            }

            cachedTemperature.set(getInt("last_cooler_temp", 0));
        }
        return cachedTemperature.get();
    }

    public static void setKeepBoostPromotion(int memSize) {
        setInt("last_boost_memory", memSize);
        cachedBoostPromotion.set(memSize);
        final int set = boostPromotionSets.incrementAndGet();
        TaskScheduler.schedule(1800000L, new Runnable() {
            @Override
            public void run() {
                if (set != boostPromotionSets.get()) {
                    return;
                }
                cachedBoostPromotion.set(0);
                setInt("last_boost_memory", 0);
            }
        });
    }

    public static int getKeepBoostPromotion() {
        // Unlike the temperature getter, there is no age check here; the stored value is returned
        // until a scheduled reset zeroes it.
        if (cachedBoostPromotion.get() == 0) {
            cachedBoostPromotion.set(getInt("last_boost_memory", 0));
        }
        return cachedBoostPromotion.get();
    }
}
