/*
 * Builds intents for starting activities, always with a parent_type extra. A generic helper adds
 * FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, and a second helper sets the
 * caller's from value. The app detail page is started straight from an Activity, with the package
 * name, detail type and system flag as extras.
 */
package wolf.turbo.maxboost.security.booster.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import wolf.turbo.maxboost.security.booster.activity.AppDetailActivity;

public class IntentUtils {
    /**
     * Sets an empty parent_type by default. Starting an activity from a non-Activity context needs
     * FLAG_ACTIVITY_NEW_TASK, so the flag is added for those contexts.
     */
    public static Intent createActivityStartIntent(Context context, Class activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("parent_type", "");
        // True for Activity and any subclass of it, so only contexts such as services or the
        // application get the new-task flag.
        if (!Activity.class.isAssignableFrom(context.getClass())) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent createActivityStartIntentWithFrom(Context context, Class activityClass, String from) {
        // The empty default from createActivityStartIntent is overwritten, so parent_type holds
        // from.
        Intent intent = createActivityStartIntent(context, activityClass);
        intent.putExtra("parent_type", from);
        return intent;
    }

    public static void showAppDetailPage(Activity activity, int type, String packageName, boolean isSystemApp, String from) {
        // The starter is an Activity, so no new-task flag is needed here.
        Intent intent = new Intent(activity, AppDetailActivity.class);
        intent.putExtra("package_name", packageName);
        intent.putExtra("detail_type", type);
        intent.putExtra("is_system", isSystemApp);
        intent.putExtra("parent_type", from);
        activity.startActivity(intent);
    }
}
