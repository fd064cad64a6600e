/*
 * Handles the toolbar's boost action: it opens BoostResultActivity with a source label and a
 * "back_to_main" flag, stores the tap time, then calls MemoryUtils.dismissSystemBar.
 */
package wolf.turbo.maxboost.security.booster.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import wolf.turbo.maxboost.security.booster.activity.BoostResultActivity;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.util.MemoryUtils;

public class BoostActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent boostIntent = IntentUtils.createActivityStartIntent(context,
                BoostResultActivity.class);
        // NEW_TASK is needed because the activity is started from a receiver Context, not an
        // Activity.
        boostIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boostIntent.putExtra("parent_type", "加速页面-工具栏");
        boostIntent.putExtra("back_to_main", true);
        // The time is stored before the activity starts.
        AppPrefs.setLong("toolbar_boost_action_time", System.currentTimeMillis());
        context.startActivity(boostIntent);
        MemoryUtils.dismissSystemBar();
    }
}
