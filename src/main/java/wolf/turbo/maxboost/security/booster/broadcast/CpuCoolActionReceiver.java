/*
 * Handles the toolbar's cooling action: it opens CpuUsageListActivity with a source label and a
 * "back_to_main" flag, stores the tap time, then calls MemoryUtils.dismissSystemBar.
 */
package wolf.turbo.maxboost.security.booster.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import wolf.turbo.maxboost.security.booster.activity.CpuUsageListActivity;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.util.MemoryUtils;

public class CpuCoolActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = IntentUtils.createActivityStartIntent(context, CpuUsageListActivity.class);
        // NEW_TASK is needed because the start comes from a receiver Context, not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("parent_type", "降温页面-工具栏");
        AppPrefs.setLong("toolbar_cpu_action_time", System.currentTimeMillis());
        i.putExtra("back_to_main", true);
        context.startActivity(i);
        MemoryUtils.dismissSystemBar();
    }
}
