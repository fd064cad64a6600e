/*
 * Tests HotDotHelper through the launcher badge broadcast. setUp registers a home launcher and a
 * badge receiver in the same package. The scheduler's routine check sends badge count 1 when the
 * hour allows, and resetHotDotInfo with the matching feature sends 0. Badge counts are collected
 * from every broadcast the app has sent, in order, and each must be addressed to the launcher
 * package. The hour cannot be set, so outside 13:00 to 22:00 the test only checks that no badge
 * was sent and no show time was stored.
 */
package wolf.turbo.maxboost.security.booster.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wolf.turbo.maxboost.security.booster.FreshProcess;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.util.DateUtils;

/** The launcher badge: set by the routine check once a day from 13:00 to 22:00, cleared by the result screen. */
@RunWith(RobolectricTestRunner.class)
public class HotDotHelperTest {
    /**
     * The action the badge broadcasts carry and the badge receiver resolves for.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
    private ApplicationEx app;

    @Before
    public void setUp() {
        app = FreshProcess.start();
        // a launcher that shows badge counts
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "com.example.launcher.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        ResolveInfo badges = new ResolveInfo();
        badges.activityInfo = new ActivityInfo();
        badges.activityInfo.packageName = "com.example.launcher";
        badges.activityInfo.name = "com.example.launcher.BadgeReceiver";
        badges.resolvePackageName = "com.example.launcher"; // ShortcutBadger addresses the broadcast by it
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), badges);
    }

    /**
     * Collects counts in send order; -1 marks a badge broadcast with no badge_count extra.
     */
    private List<Integer> badgeCounts() {
        List<Integer> counts = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (BADGE.equals(intent.getAction())) {
                assertEquals("com.example.launcher", intent.getPackage());
                counts.add(intent.getIntExtra("badge_count", -1));
            }
        }
        return counts;
    }

    @Test
    public void routineCheckBadgesTheLauncherAndTheCleanResultClearsIt() throws Exception {
        // The hour is read once, before the check starts, and decides which branch the test takes.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        ActiveNotificationScheduler.getInstance();
        if (hour < 13 || hour >= 22) {
            // Outside the window, the test waits until the check has run, then pauses so any late
            // badge would have arrived before asserting there is none.
            FreshProcess.await(() -> AppPrefs.getLong("passive_base_time", 0) != 0);
            Thread.sleep(500);
            assertTrue(badgeCounts().isEmpty());
            assertEquals(0, AppPrefs.getLong("last_show_hot_dot_time", 0));
            return;
        }
        // no junk clean today: the dot is on the clean page, which the main screen opens on
        FreshProcess.await(() -> AppPrefs.getInt("last_hot_dot_feature", 0) == 1);
        // Exactly one badge broadcast so far, with count 1.
        assertEquals(1, badgeCounts().size());
        assertEquals(1, (int) badgeCounts().get(0));
        // With feature 1, the page index reported is 0.
        assertEquals(0, HotDotHelper.getHotDotFeaturePageInfo());
        assertTrue(DateUtils.isToday(AppPrefs.getLong("last_show_hot_dot_time", 0)));

        // once a day
        assertFalse(HotDotHelper.shouldShowHotDot());

        HotDotHelper.resetHotDotInfo(2); // another page's result: no change
        assertEquals(1, badgeCounts().size());
        HotDotHelper.resetHotDotInfo(1); // the junk clean result
        // The reset sends a second badge broadcast, with count 0.
        assertEquals(0, (int) badgeCounts().get(1));
        // After the reset, the page falls back to default_show_page, or 1 if that is unset.
        assertEquals(AppPrefs.getInt("default_show_page", 1), HotDotHelper.getHotDotFeaturePageInfo());
    }
}
