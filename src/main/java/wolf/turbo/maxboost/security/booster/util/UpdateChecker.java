package wolf.turbo.maxboost.security.booster.util;

import android.content.Context;

import com.appupdate.sdk.core.ConnectionManager;
import com.b.a.a.b_2;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.applock.NotificationHelper;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.holder.ManagerHolder;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;

/**
 * Asks the update SDK for the update description on a TaskScheduler thread. When a newer version
 * is offered it posts the update notification and a ManagerHolder for an open screen's dialog.
 */
public class UpdateChecker {
    private static final String TAG = "UpdateChecker";
    private static UpdateChecker sInstance;

    public static synchronized UpdateChecker getsInstance() {
        if (sInstance == null) {
            sInstance = new UpdateChecker();
        }
        return sInstance;
    }

    public void checkUpdate(Context context) {
        final ConnectionManager manager = new ConnectionManager(context);
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                try {
                    b_2 updateInfo = manager.checkUpdate();
                    Logger.d(TAG, "update found: " + (updateInfo != null));
                    if (updateInfo != null) {
                        NotificationHelper.getInstance().sendAppUpdateNotification(updateInfo);
                        EventBus.getDefault().post(new ManagerHolder(manager));
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        });
    }
}
