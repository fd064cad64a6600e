/*
 * Calls ApplicationEx.onClickCooler twice from a bare activity. The first call runs while the
 * cooler package is absent and must start a market intent whose data names that package. Then
 * Host.install adds the package, and an activity with a MAIN/LAUNCHER filter is registered, after
 * which the same call must launch that component. The order matters, because the first assertion
 * needs the package to be missing.
 */
package wolf.turbo.maxboost.security.booster.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import wolf.turbo.maxboost.security.booster.Host;

/** The drawer's cooler item: the named cooler app when installed, else its store page. */
@RunWith(RobolectricTestRunner.class)
public class CoolerDrawerItemTest {
    private static final String COOLER = "com.ascal.phonecoolermaster.cpucooler";

    @Test
    public void opensTheCoolerAppOrItsStorePage() {
        Activity drawer = Robolectric.buildActivity(Activity.class).setup().get();

        ApplicationEx.getInstance().onClickCooler(drawer);
        assertEquals("market://details?id=" + COOLER, shadowOf(drawer).getNextStartedActivity().getDataString());

        // Installing the package is not enough for a launch: the package manager also needs an
        // activity with a launcher filter, which the next lines register.
        Host.install(COOLER);
        ComponentName main = new ComponentName(COOLER, COOLER + ".MainActivity");
        ShadowPackageManager pm = shadowOf(drawer.getPackageManager());
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        ApplicationEx.getInstance().onClickCooler(drawer);
        // The market intent was already taken by the first getNextStartedActivity, so this reads
        // the launch made by the second call.
        assertEquals(main, shadowOf(drawer).getNextStartedActivity().getComponent());
    }
}
