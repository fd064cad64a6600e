/*
 * Handles the toolbar's battery action: it opens BatterySaveActivity with a "back_to_main" flag
 * and a source label, stores the tap time, then calls MemoryUtils.dismissSystemBar.
 */
package wolf.turbo.maxboost.security.booster.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import wolf.turbo.maxboost.security.booster.activity.BatterySaveActivity;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.util.MemoryUtils;

public class BatteryActionReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent batteryIntent = IntentUtils.createActivityStartIntent(context,
                BatterySaveActivity.class);
        // A receiver's Context is not an Activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        batteryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        batteryIntent.putExtra("back_to_main", true);
        batteryIntent.putExtra("parent_type", "省电页面-工具栏");
        // The time is stored before the activity starts.
        AppPrefs.setLong("toolbar_battery_action_time", System.currentTimeMillis());
        context.startActivity(batteryIntent);
        MemoryUtils.dismissSystemBar();
    }
}
