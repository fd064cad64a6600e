/*
 * Starts the app's other services through ServiceStarter and returns no binder.
 */
package thirdparty.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.applock.ServiceStarter;

public class RemoteService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs on creation and again on every bind, so either event can bring the other
        // services up. The "IfNeed" call is made each time.
        ServiceStarter.startAllServiceIfNeed(ApplicationEx.getInstance());
        Logger.debug("RemoteService","oncreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        ServiceStarter.startAllServiceIfNeed(ApplicationEx.getInstance());
        Logger.debug("RemoteService","onBind");
        return null;
    }
}
