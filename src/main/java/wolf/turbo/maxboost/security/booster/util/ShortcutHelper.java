/*
 * Asks the home-screen launcher, by broadcast, to add a shortcut that opens one of this app's
 * activities, chosen by class name. The shortcut carries the given title and drawable icon, and an
 * optional "parent_type" extra reaches the activity when it is launched.
 */
package wolf.turbo.maxboost.security.booster.util;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;

public class ShortcutHelper {
    public static void createShortcut(String title, String className, int drawableId,
                                      String parentType) {
        // The flag is stored before the broadcast, whether or not the launcher acts on it.
        AppPrefs.setBoolean("shortcut_create", true);

        Intent addShortcutIntent = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        // Asks the launcher not to add a second shortcut with the same name.
        addShortcutIntent.putExtra("duplicate", false);
        ComponentName componentName = new ComponentName(
                ApplicationEx.getInstance().getPackageName(), className);
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setComponent(componentName);
        // Only a non-empty parentType is attached, so the launched activity sees no extra
        // otherwise.
        if (!StringUtils.isEmpty(parentType)) {
            shortcutIntent.putExtra("parent_type", parentType);
        }
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);


        // drawableId must resolve to a BitmapDrawable; any other drawable type makes this cast
        // throw a ClassCastException.
        BitmapDrawable bd = (BitmapDrawable) ResourceUtils.getDrawable(drawableId);
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
                bd.getBitmap());
        ApplicationEx.getInstance().sendBroadcast(addShortcutIntent);
    }
}
