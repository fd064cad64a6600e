/*
 * Keeps AppInfoManager in step with app installs and removals and tells subscribers through the
 * default EventBus. A removal posts a TextHolder and an install posts a NameHolder, so subscribers
 * can tell the two apart by event type.
 */
package wolf.turbo.maxboost.security.booster.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.applock.AppInfoManager;
import wolf.turbo.maxboost.security.booster.model.holder.NameHolder;
import wolf.turbo.maxboost.security.booster.model.holder.TextHolder;

public class PackageChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            // The data string has the form "package:com.example.app", so splitting at ':' and
            // taking index 1 gives "com.example.app".
            String packageName = intent.getDataString().split(":")[1];
            // The manager is updated before the event is posted.
            AppInfoManager.getInstance().removePackageInfo(packageName);
            TextHolder holder = new TextHolder();
            holder.text = packageName;
            EventBus.getDefault().post(holder);
        }
        // This is a separate if, not else-if. When an app is updated, the system sends REMOVED and
        // then ADDED for the same package, so each branch runs in turn.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            String packageName = intent.getDataString().split(":")[1];
            NameHolder holder = new NameHolder();
            holder.name = packageName;
            // The package is added to the manager before the event is posted.
            AppInfoManager.getInstance().addPackageInfo(context, holder.name);
            EventBus.getDefault().post(holder);
        }
    }
}
