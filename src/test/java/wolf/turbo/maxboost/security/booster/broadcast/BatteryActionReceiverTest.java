/*
 * Sends the app's BATTERY action as a real broadcast, then checks what the receiver did: which
 * activity it started, with what extras and flags, and what it stored in AppPrefs.
 * BatteryHost.idle runs between the send and the checks, so the receiver has handled the intent
 * before the started activity and the stored time are read.
 */
package wolf.turbo.maxboost.security.booster.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wolf.turbo.maxboost.security.booster.BatteryHost.app;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import wolf.turbo.maxboost.security.booster.BatteryHost;
import wolf.turbo.maxboost.security.booster.activity.BatterySaveActivity;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.util.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class BatteryActionReceiverTest {
    /** The toolbar's battery button sends this broadcast; the saver opens in a new task and the tap is remembered. */
    @Test
    public void toolbarBatteryButtonOpensSaver() throws Exception {
        BatteryHost.fresh();
        app().sendBroadcast(new Intent("wolf.turbo.maxboost.security.booster.action.BATTERY"));
        BatteryHost.idle();

        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(BatterySaveActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("back_to_main", false));
        // The flag is tested with a bitmask because the intent may carry other flags as well.
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity, such as a receiver.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // If the tap time was never stored, the lookup falls back to 0.
        assertTrue(DateUtils.isToday(AppPrefs.getLong("toolbar_battery_action_time", 0)));
    }
}
