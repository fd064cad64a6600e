package wolf.turbo.maxboost.security.booster.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.model.holder.TouchState;

/**
 * Watches the Home key through ACTION_CLOSE_SYSTEM_DIALOGS and posts it as a TouchState: a plain
 * press ("homekey") as a short touch, the recent-apps key (the long press of Home) as a long
 * press. Registered at runtime by ReceiverRegistry.
 */
public class HomeWatcherReceiver extends BroadcastReceiver {

    private static final String REASON_HOME_KEY = "homekey";
    private static final String REASON_RECENT_APPS = "recentapps";

    public static IntentFilter getHomeWatcherFilter() {
        return new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String reason = intent.getStringExtra("reason");
        if (REASON_HOME_KEY.equals(reason)) {
            EventBus.getDefault().post(new TouchState());
        } else if (REASON_RECENT_APPS.equals(reason)) {
            EventBus.getDefault().post(new TouchState().setLongPress(true));
        }
    }
}
