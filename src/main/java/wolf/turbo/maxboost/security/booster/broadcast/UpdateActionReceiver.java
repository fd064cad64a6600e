/*
 * Stores the "updateUrl" extra in AppPrefs. When "isGooglePlay" is true, it also opens that URL
 * with ACTION_VIEW in a new task.
 */
package wolf.turbo.maxboost.security.booster.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import wolf.turbo.maxboost.security.booster.applock.AppPrefs;

public class UpdateActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getStringExtra("updateUrl");
        boolean isGooglePlay = intent.getBooleanExtra("isGooglePlay", false);

        // The URL is stored even when isGooglePlay is false. A missing extra stores null.
        AppPrefs.setString("notification_update_url", url);

        if (isGooglePlay) {
            // The URL is read back from prefs, with "" as the default, rather than taken from the
            // local variable.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppPrefs.getString("notification_update_url", "")));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
