/*
 * Handles the toolbar's network action: it opens NetworkStatusActivity with a "back_to_main" flag,
 * a source label and the current network name, then calls MemoryUtils.dismissSystemBar. Unlike the
 * other toolbar receivers, it stores no tap time.
 */
package wolf.turbo.maxboost.security.booster.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import wolf.turbo.maxboost.security.booster.activity.NetworkStatusActivity;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.util.MemoryUtils;
import wolf.turbo.maxboost.security.booster.util.NetworkUtils;

public class NetworkActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent networkIntent = IntentUtils.createActivityStartIntent(context,
                NetworkStatusActivity.class);
        // NEW_TASK is needed because the start comes from a receiver Context, not an Activity.
        networkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        networkIntent.putExtra("back_to_main", true);
        networkIntent.putExtra("parent_type", "实时网速页面-工具栏");
        // The network name is read at tap time and passed under the key "network_currnet_status",
        // which the receiving activity must read with that exact spelling.
        networkIntent.putExtra("network_currnet_status", NetworkUtils.getNetworkName(context));
        context.startActivity(networkIntent);
        MemoryUtils.dismissSystemBar();
    }
}
