/*
 * Drives the home-screen shortcut activity through Robolectric against ScanHost, which holds the
 * apps to be scanned. Each test installs its apps, calls ScanHost.ready again, and only then
 * builds the activity, so the scan runs over the installed set. One test waits for the danger
 * result, checks that the grid holds the single flagged app, and follows the click to the problem
 * list. The other waits for the activity to finish on its own after a scan with nothing flagged.
 */
package wolf.turbo.maxboost.security.booster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import wolf.turbo.maxboost.security.booster.R;

/** The home-screen shortcut: a quick virus scan in place. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutSecurityActivityTest {
    @Before
    public void setUp() {
        // Runs before any install; each test calls ready again once its own apps are in place.
        ScanHost.ready();
    }

    @Test
    public void infectedAppShownAndOpensProblemList() throws Exception {
        // The flagged app gets ScanHost.EICAR as its content, while the other app gets plain text,
        // so only the first should be reported.
        ScanHost.install("com.example.infected", "Infected", ScanHost.EICAR);
        ScanHost.install("com.example.clean", "Clean", "a clean app");
        ScanHost.ready();
        ShortcutSecurityActivity activity = Robolectric.buildActivity(ShortcutSecurityActivity.class).setup().get();
        View danger = activity.findViewById(R.id.layout_result_danger);
        // Waiting for alpha 1 as well as VISIBLE means the layout has finished fading in before
        // the grid and button are read.
        ScanHost.await(() -> danger.getVisibility() == View.VISIBLE && danger.getAlpha() == 1);

        // Two apps are installed but the grid holds one entry, so the clean package is left out.
        assertEquals(1, ((GridView) activity.findViewById(R.id.grid_danger_apps)).getAdapter().getCount());
        activity.findViewById(R.id.tv_danger_view).performClick();
        Intent next = ScanHost.awaitStarted(activity);
        assertEquals(SecurityScanResultActivity.class.getName(), next.getComponent().getClassName());
        // ScanHost.problems reads the problem list carried by the started intent; its first entry
        // must be the flagged package.
        assertEquals("com.example.infected", ScanHost.problems(next).get(0).packageName);
    }

    /** Nothing found, no ad: the safe result shows and the screen closes itself. */
    @Test
    public void cleanAppsSafeResultClosesItself() throws Exception {
        ScanHost.install("com.example.clean", "Clean", "a clean app");
        ScanHost.ready();
        ShortcutSecurityActivity activity = Robolectric.buildActivity(ShortcutSecurityActivity.class).setup().get();
        // The activity closes by itself, so the test waits on isFinishing rather than on a view.
        ScanHost.await(activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_result_safe).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_result_danger).getVisibility());
    }
}
