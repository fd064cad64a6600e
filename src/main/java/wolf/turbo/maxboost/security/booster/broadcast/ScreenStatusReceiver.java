/*
 * Forwards screen-on and screen-off broadcasts to the default EventBus as ScreenOnEvent and
 * ScreenOffEvent. Every broadcast is logged first.
 */
package wolf.turbo.maxboost.security.booster.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.holder.ScreenOnEvent;
import wolf.turbo.maxboost.security.booster.model.holder.ScreenOffEvent;

public class ScreenStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("ScreenStatusChangeReceiver", "onreceive");
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            EventBus.getDefault().post(new ScreenOnEvent());
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            EventBus.getDefault().post(new ScreenOffEvent());
        }
    }
}
