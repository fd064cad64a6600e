/*
 * Decides when to show a once-a-day launcher badge (the hot dot) and which main-screen page it
 * leads to, using last-done timestamps stored in AppPrefs. shouldShowHotDot gates on the day, the
 * hour window and unfinished tasks; getHotDotFeature picks a feature code. setLastHotDotInfo sets
 * the badge and, only if that works, stores the show time and code. getHotDotFeaturePageInfo maps
 * the stored code to a page, and resetHotDotInfo clears badge and code once that page is visited.
 * getBackDestIntent picks a jump target on its own.
 */
package wolf.turbo.maxboost.security.booster.applock;

import android.content.Context;
import android.content.Intent;

import me.leolin.shortcutbadger.ShortcutBadger;
import wolf.turbo.maxboost.security.booster.activity.MainActivity;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.dao.SecurityProblemDao;
import wolf.turbo.maxboost.security.booster.util.DateUtils;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;

/**
 * 小红点提示
 */
public class HotDotHelper {

    public static Intent getBackDestIntent(final Context context) {
        final Intent targetIntent = IntentUtils.createActivityStartIntent(context, MainActivity.class);
        // Missing timestamps default to 0 (the epoch), which is never today, so an unset task
        // counts as not done.
        if (!DateUtils.isToday(AppPrefs.getLong("last_junk_clean", 0))) {
            // Picks the first undone task: no junk clean today gives 0, else no security scan
            // today gives 2, else 1; e.g. cleaned but not scanned today gives 2.
            targetIntent.putExtra("jump_target", 0);
        } else if (!DateUtils.isToday(AppPrefs.getLong("last_security_scan", 0))) {
            targetIntent.putExtra("jump_target", 2);
        } else {
            targetIntent.putExtra("jump_target", 1);
        }
        return targetIntent;
    }

    /**
     * 每天一次机会，只在13:00-22:00弹出
     *
     * @return true if need show hot dot.
     */
    public static boolean shouldShowHotDot() {
        // 今天只弹出一次
        if (DateUtils.isToday(AppPrefs.getLong("last_show_hot_dot_time", 0))) {
            return false;
        }

        // 13 * 3600 * 1000 = 46,800,000 ms after midnight (13:00); the end is 79,200,000 ms
        // (22:00).
        final long start = DateUtils.getTodayZeroTime() + 13 * 3600 * 1000;
        final long end = DateUtils.getTodayZeroTime() + 22 * 3600 * 1000;
        // Both bounds are inclusive, so exactly 22:00:00.000 still passes.
        if (System.currentTimeMillis() < start || System.currentTimeMillis() > end) {
            return false;
        }

        boolean cleanTask = DateUtils.isToday(AppPrefs.getLong("last_junk_clean", 0));
        boolean boostTask = DateUtils.isToday(AppPrefs.getLong("last_boost_time", 0));
        boolean batteryTask = DateUtils.isToday(AppPrefs.getLong("last_battery_save", 0));
        boolean coolTask = DateUtils.isToday(AppPrefs.getLong("last_cooler_time", 0));
        boolean securityTask = DateUtils.isToday(AppPrefs.getLong("last_security_scan", 0));

        // True as soon as any one of the five tasks has not been done today.
        if (!cleanTask || !boostTask || !batteryTask || !coolTask || !securityTask) {
            return true;
        }

        return false;
    }

    /**
     * 今天没做过清理返回1；没有未处理的风险且今天没做病毒查杀返回16
     *
     * @return page which should show hot dot.
     */
    public static int getHotDotFeature() {
        int page = 0;

        boolean isCleanToday = DateUtils.isToday(AppPrefs.getLong("last_junk_clean", 0));
        boolean isHalfScanToday = DateUtils.isToday(AppPrefs.getLong("last_half_junk_clean", 0));
        // Either a full or a half junk clean today counts as cleaned; only when neither happened
        // is 1 returned.
        if (!isCleanToday && !isHalfScanToday) {
            return 1;
        }

        // 16 needs both no unhandled problems and no scan today; e.g. cleaned today with one
        // unhandled problem gives 0.
        if (SecurityProblemDao.getUnHandleProblem().size() == 0
                && !DateUtils.isToday(AppPrefs.getLong("last_security_scan", 0))) {
            page = 16;
        }

        return page;
    }

    /**
     * 重置小红点记录
     */
    public static void resetHotDotInfo(int page) {
        int lastPage = AppPrefs.getInt("last_hot_dot_feature", 0);
        // Only a visit to the page whose code is stored clears the badge; any other page leaves it
        // showing.
        if (lastPage == page) {
            AppPrefs.setInt("last_hot_dot_feature", 0);
            ShortcutBadger.applyCount(ApplicationEx.getInstance(), 0);
            Logger.d("hotDot", "resetHotDotInfo: " + page);
        }
    }

    public static void setLastHotDotInfo(int page) {
        // 记录显示时间，当天不再显示
        boolean badgeCountRes = ShortcutBadger.applyCount(ApplicationEx.getInstance(), 1);
        if (badgeCountRes) {
            // The time is stored only on success, so after a failed badge shouldShowHotDot can
            // return true again the same day.
            AppPrefs.setLong("last_show_hot_dot_time", System.currentTimeMillis());
            // 记录要打开的页
            AppPrefs.setInt("last_hot_dot_feature", page);
            Logger.d("hotDot", "setLastHotDotInfo: " + page);
        }
        else{
            Logger.d("hotDot", "setLastHotDotInfo failed: " + page);
        }
    }

    public static int getHotDotFeaturePageInfo() {
        int nowPage = AppPrefs.getInt("last_hot_dot_feature", 0);
        int page;
        // Maps stored codes to page indexes: 1 to 0, 2 to 1, 16 to 2; any other code, including 0
        // after a reset, uses "default_show_page" (default 1).
        if (1 == nowPage) {
            page = 0;
        } else if (2 == nowPage) {
            page = 1;
        } else if (16 == nowPage) {
            page = 2;
        } else {
            page = AppPrefs.getInt("default_show_page", 1);
        }

        return page;
    }
}
