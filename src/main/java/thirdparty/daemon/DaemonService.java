/*
 * Logs each call and does nothing else. Binding returns no binder, and START_NOT_STICKY tells the
 * system not to recreate the service after killing it unless a new start request arrives.
 */
package thirdparty.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import wolf.turbo.maxboost.security.booster.log.Logger;

public class DaemonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("DaemonService", "onBind");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("DaemonService", "onStartCommand");
        return START_NOT_STICKY;
    }


}
