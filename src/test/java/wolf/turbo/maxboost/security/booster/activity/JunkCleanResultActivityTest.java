/*
 * Walks from a JunkCleanActivity opened with parent_type "junk" and no junk written to its result
 * page, and from there to another feature. The test polls for the result intent, builds
 * JunkCleanResultActivity from it, and advances the main looper clock by 1600 ms so the feature
 * panel is shown. It then checks that the panel offers no junk clean entry and that its boost
 * entry starts BoostResultActivity with feature type 4 and finishes the result page.
 */
package wolf.turbo.maxboost.security.booster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wolf.turbo.maxboost.security.booster.JunkNetworkTestSupport.waitUntil;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wolf.turbo.maxboost.security.booster.JunkNetworkTestSupport;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.view.FeatureFillView;

@RunWith(RobolectricTestRunner.class)
public class JunkCleanResultActivityTest {
    @Before
    public void setUp() throws Exception {
        // Clears shared support state before the flow starts.
        JunkNetworkTestSupport.reset();
    }

    @Test
    public void nothingFoundShowsBestAndHandsOnToAnotherFeature() throws Exception {
        Intent open = IntentUtils.createActivityStartIntent(ApplicationEx.getInstance(), JunkCleanActivity.class);
        open.putExtra("parent_type", "junk");
        JunkCleanActivity clean = Robolectric.buildActivity(JunkCleanActivity.class, open).setup().get();
        Intent[] next = new Intent[1];
        // With nothing found, the clean activity moves on to the result page by itself, so the
        // test polls for that start.
        waitUntil(() -> (next[0] = shadowOf(clean).getNextStartedActivity()) != null);
        assertEquals(JunkCleanResultActivity.class.getName(), next[0].getComponent().getClassName());

        JunkCleanResultActivity result = Robolectric.buildActivity(JunkCleanResultActivity.class, next[0]).setup().get();
        // An empty clean shows the best-status text.
        assertEquals(result.getString(R.string.junk_clean_result_status_best),
                ((TextView) result.findViewById(R.id.tv_clean_result_status)).getText().toString());
        FeatureFillView features = result.findViewById(R.id.view_feature_fill_view);
        // Moves the looper clock 1600 ms ahead, which runs the delayed task that shows the feature
        // panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(View.VISIBLE, features.getVisibility());
        TextView boost = null;
        // Each panel child is cast to TextView, so a child of another type fails the test with a
        // ClassCastException.
        for (int i = 0; i < features.getChildCount(); i++) {
            String title = ((TextView) features.getChildAt(i)).getText().toString();
            assertTrue(!title.equals(result.getString(R.string.junk_clean)));
            if (title.equals(result.getString(R.string.boost_page))) {
                boost = (TextView) features.getChildAt(i);
            }
        }
        // If no child has the boost title, boost is still null here and the test fails with a
        // NullPointerException.
        boost.performClick();
        Intent handOff = shadowOf(result).getNextStartedActivity();
        assertEquals(BoostResultActivity.class.getName(), handOff.getComponent().getClassName());
        assertEquals(4, handOff.getIntExtra(FeatureFillView.EXTRA_FEATURE_TYPE, 0));
        assertTrue(result.isFinishing());
    }
}
