/*
 * Calls ServiceStarter.startAllServiceIfNeed for every broadcast it receives, since the intent's
 * action is never checked.
 */
package wolf.turbo.maxboost.security.booster.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import wolf.turbo.maxboost.security.booster.applock.ServiceStarter;

public class BootServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ServiceStarter.startAllServiceIfNeed(context);
    }
}
