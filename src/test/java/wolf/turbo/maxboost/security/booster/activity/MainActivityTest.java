/*
 * Robolectric tests of MainActivity: its three-page ViewPager, the tabs whose text turns white for
 * the shown page, the cursor animation between tabs, the rating link and the rate dialog shown on
 * resume. resetPrefs sets every AppPrefs key these tests read, start builds the activity into the
 * shared controller, and destroy tears it down after each test. Tests that wait on background work
 * use idleUntil, which sleeps and drains the main looper in turns; the others only drain the
 * looper once with idle.
 */
package wolf.turbo.maxboost.security.booster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.model.dao.SecurityProblemDao;
import wolf.turbo.maxboost.security.booster.model.pojo.SecurityProblemInfo;
import wolf.turbo.maxboost.security.booster.view.dialog.GradeGuideDialog;

/** The main screen: its three pages, the tabs, the page calls on resume and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Opaque white in ARGB, the text colour of the selected tab.
     */
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Set by start and used by destroy; it stays null when a test never starts the activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void resetPrefs() {
        // AppPrefs keeps its preferences object across tests, so each test starts from the same values.
        AppPrefs.setInt("last_hot_dot_feature", 0);
        // Page 1 is the boost page.
        AppPrefs.setInt("default_show_page", 1);
        // A zero time means no earlier rate prompt counts as shown today.
        AppPrefs.setLong("last_show_rate_dialog_time", 0L);
        AppPrefs.setInt("cancel_gp_guide_grade_numbers", 0);
        AppPrefs.setBoolean("confirmed_rate_dialog", false);
    }

    /** Destroyed at the end, so its pages and EventBus subscription do not outlive the test. */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @After
    public void destroy() {
        if (controller != null) {
            // Runs the lifecycle back down in order, so the activity's pages and subscriptions end
            // with the test.
            controller.pause().stop().destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Work handed to TaskScheduler's threads posts back to the main looper; bounded wait. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s; it then returns even if the condition is still
        // false, and the caller's assertions fail.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsToMainScreenWithItsThreePages() throws Exception {
        // Internal storage 60 % used; a boost ran just now.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 40);
        // A boost at the current time is what lets the memory text read "Optimal".
        AppPrefs.setLong("last_boost_time", System.currentTimeMillis());

        final MainActivity activity = start();
        // The memory text is filled from TaskScheduler work, so this waits for it instead of
        // idling once.
        idleUntil(() -> "Optimal".equals(text(activity, R.id.tv_memory_desc)));

        ViewPager pager = activity.findViewById(R.id.layout_content_container);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem()); // default_show_page: boost
        assertEquals(WHITE, ((TextView) activity.findViewById(R.id.tv_boost_tab)).getCurrentTextColor());
        assertEquals("60%", text(activity, R.id.tv_storage_percent));
        assertEquals("Optimal", text(activity, R.id.tv_memory_desc));
        assertEquals("Security Scan", text(activity, R.id.tv_security_status));
    }

    @Test
    public void tabClickAndSwipeShowTheirPage() {
        MainActivity activity = start();
        idle();
        ViewPager pager = activity.findViewById(R.id.layout_content_container);
        TextView boostTab = activity.findViewById(R.id.tv_boost_tab);
        TextView securityTab = activity.findViewById(R.id.tv_security_tab);

        // The security tab maps to page 2.
        securityTab.performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(WHITE, securityTab.getCurrentTextColor());
        assertFalse(WHITE == boostTab.getCurrentTextColor());

        // A swipe ends in onPageSelected, which selects the tab.
        pager.setCurrentItem(0);
        idle();
        assertEquals(WHITE, ((TextView) activity.findViewById(R.id.tv_clean_tab)).getCurrentTextColor());
        assertFalse(WHITE == securityTab.getCurrentTextColor());
    }

    /** The cursor's x at a fraction of its tab animation (0 start, 1 end). */
    private static float cursorX(View cursor, float at) {
        Animation animation = cursor.getAnimation();
        // Initializes with 1×1 sizes and starts the clock at 0, so the sampled time is just the
        // fraction of the duration, e.g. 1 with a 300 ms duration samples at 300 ms.
        animation.initialize(1, 1, 1, 1);
        animation.setStartTime(0);
        Transformation t = new Transformation();
        animation.getTransformation((long) (at * animation.getDuration()), t);
        float[] values = new float[9];
        t.getMatrix().getValues(values);
        // Reads the x translation from the transformation matrix.
        return values[Matrix.MTRANS_X];
    }

    @Test
    public void cursorMovesOnFromTheTabItLeaves() {
        MainActivity activity = start();
        idle();
        View cursor = activity.findViewById(R.id.iv_cursor);
        // The clean click moves the cursor from boost to clean; the security click's new animation
        // must start at clean's end x, within half a pixel.
        activity.findViewById(R.id.tv_clean_tab).performClick();
        float cleanX = cursorX(cursor, 1f);
        activity.findViewById(R.id.tv_security_tab).performClick();
        assertEquals(cleanX, cursorX(cursor, 0f), 0.5f);
    }

    @Test
    public void drawerRatingOpensTheStorePage() {
        MainActivity activity = start();
        idle();
        // The rating entry opens a view intent whose data ends with this app's package id.
        activity.findViewById(R.id.layout_rating).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=" + activity.getPackageName()));
    }

    @Test
    public void resumeReloadsTheShownPage() {
        AppPrefs.setInt("default_show_page", 2); // the start page chosen in the settings
        MainActivity activity = start();
        idle();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.layout_content_container)).getCurrentItem());
        assertEquals("Security Scan", text(activity, R.id.tv_security_status));

        SecurityProblemInfo problem = new SecurityProblemInfo();
        problem.packageName = "com.example.bad";
        problem.virusName = "Trojan.X";
        // Adding a problem between pause and resume shows that resume reloads the security page;
        // the problem is removed again at the end.
        SecurityProblemDao.addProblemInfo(problem, true);
        controller.pause().resume();
        idle();
        assertEquals("1 problems found", text(activity, R.id.tv_security_status));
        SecurityProblemDao.removeProblemInfo(problem, true);
    }

    @Test
    public void rateDialogShowsOncePerDayUntilCancelledThriceOrConfirmed() throws Exception {
        start();
        idle();
        assertEquals(null, ShadowDialog.getLatestDialog()); // not within 5 s of creation

        // Waiting 5.1 s passes the 5 s quiet period after creation.
        Thread.sleep(5100);
        controller.pause().resume();
        idle();
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first instanceof GradeGuideDialog && first.isShowing());
        // The back button closes the dialog and counts one cancel.
        first.findViewById(R.id.btn_gp_guide_grade_back).performClick();
        idle();
        assertFalse(first.isShowing());
        assertEquals(1, AppPrefs.getInt("cancel_gp_guide_grade_numbers", 0));

        controller.pause().resume(); // shown today already
        idle();
        assertSame(first, ShadowDialog.getLatestDialog());

        // Twenty-four hours back makes the last prompt count as yesterday's.
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        AppPrefs.setLong("last_show_rate_dialog_time", yesterday);
        // Three cancels block the prompt even on a new day.
        AppPrefs.setInt("cancel_gp_guide_grade_numbers", 3);
        controller.pause().resume(); // cancelled three times
        idle();
        assertSame(first, ShadowDialog.getLatestDialog());

        // Two cancels no longer block it, so a new dialog is shown.
        AppPrefs.setInt("cancel_gp_guide_grade_numbers", 2);
        controller.pause().resume();
        idle();
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        // Confirming stores the flag for good and opens the store page.
        second.findViewById(R.id.btn_gp_guide_grade_confirm).performClick();
        idle();
        assertTrue(AppPrefs.getBoolean("confirmed_rate_dialog", false));
        Intent play = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertTrue(play.getDataString().endsWith("id=" + controller.get().getPackageName()));

        // Moving the time back again leaves only the confirmed flag able to block the prompt.
        AppPrefs.setLong("last_show_rate_dialog_time", yesterday);
        controller.pause().resume(); // confirmed for good
        idle();
        assertSame(second, ShadowDialog.getLatestDialog());
    }
}
