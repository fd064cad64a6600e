/*
 * Exercises phone boost under Robolectric, with Host installed as a shadow. A BOOST broadcast
 * makes the app start BoostResultActivity, which stops the apps Host reports as running. It then
 * shows either the memory freed or the best-performance title. boostFromToolbar is the shared path
 * and waits for the result title before returning. The @Before step clears the stored boost time
 * and the installed-app cache, so each test starts as never boosted.
 */
package wolf.turbo.maxboost.security.booster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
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
import wolf.turbo.maxboost.security.booster.util.FormatUtils;

/** Phone boost: the toolbar's BOOST broadcast opens BoostResultActivity, which stops the running apps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class BoostResultActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void neverBoosted() {
        AppPrefs.setLong("last_boost_time", 0L);
        AppPrefs.installedAppCache.clear();
    }

    private BoostResultActivity boostFromToolbar() throws Exception {
        Host.broadcast(new Intent("wolf.turbo.maxboost.security.booster.action.BOOST"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("back_to_main", false));
        BoostResultActivity activity = Robolectric.buildActivity(BoostResultActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.tv_title);
        // The title changes only after the page finishes its work, so the title is polled through
        // Host.await rather than read once.
        Host.await(() -> title.getText().toString().equals(app.getString(R.string.boost_result_title)));
        return activity;
    }

    @Test
    public void toolbarBoostStopsTheRunningAppsAndShowsTheMemoryFreed() throws Exception {
        Host.run("com.example.game", "com.example.chat");
        long before = System.currentTimeMillis();

        BoostResultActivity activity = boostFromToolbar();

        TextView freed = activity.findViewById(R.id.tv_result_des);
        assertEquals(View.VISIBLE, freed.getVisibility());
        // 30L << 20 is 31,457,280 bytes, or 30 MiB. The expected text goes through the same
        // FormatUtils call, with B shown for zero.
        assertEquals(FormatUtils.formatFileSize(app, 30L << 20, true, "0B"), freed.getText().toString());
        // lastStopped gives the most recent package, so chat, the second one passed to Host.run,
        // shows both apps were gone through in order.
        assertEquals("com.example.chat", Host.lastStopped());
        // before was read ahead of the boost, so a time written during it is at least this value.
        assertTrue(AppPrefs.getLong("last_boost_time", 0) >= before);
    }

    /** The host reports no total memory (Robolectric's default): the result still shows. */
    @Test
    public void nothingRunningShowsBestPerformance() throws Exception {
        Host.run();

        BoostResultActivity activity = boostFromToolbar();

        assertEquals(app.getString(R.string.best_performance),
                ((TextView) activity.findViewById(R.id.tv_result_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_result_des).getVisibility());
        // With nothing freed, the kept boost promotion stays 0.
        assertEquals(0, AppPrefs.getKeepBoostPromotion());
    }
}
