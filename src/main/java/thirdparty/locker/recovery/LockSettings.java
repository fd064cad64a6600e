/*
 * Reads the app-lock settings once from LockerPreferences into a Serializable snapshot. The
 * snapshot holds the lock type, the orientation and message keys, the show/hide animation
 * settings, the password, and the pattern settings. The animation values come either from stored
 * preferences or from resource defaults.
 */
package thirdparty.locker.recovery;

import android.content.Context;

import java.io.Serializable;

import wolf.turbo.maxboost.security.booster.R;

public class LockSettings implements Serializable{

    public int lockType;
    public boolean visible;
    public final String orientationKey;
    public final Boolean enabledFlag;
    public final String lockMessageKey;
    public final String background;
    public final int showAnimType;
    public final int showMillis;
    public final int hideAnimType;
    public final int hideMillis;
    public final String password;
    public final boolean switchButtons;
    public final String pattern;
    public boolean patternStealth;
    public final boolean patternHideError;
    public int patternSize;

    /**
     * All values are read in the constructor. Later preference changes do not reach an existing
     * instance, except through the fields that are not final.
     */
    public LockSettings(Context app) {
        LockerPreferences prefs = new LockerPreferences(app);
        lockType = prefs.getCurrentLockTypeInt();
        visible = true;
        orientationKey = prefs.getString(R.string.pref_key_orientation);
        // enabledFlag is always false here, whatever is stored.
        enabledFlag = false;
        lockMessageKey = prefs.getString(R.string.pref_key_lock_message);
        // Field initializers run before the constructor body, so useStoredPrefs is already true at
        // this check. That makes this branch the one taken.
        if (useStoredPrefs) {
            background = prefs.getString(R.string.pref_key_background, R.string.pref_def_background);
            showAnimType = parseAnimType(app, prefs.getString(R.string.pref_key_anim_show_type, R.string.pref_def_anim_show_type), true);
            showMillis = prefs.parseInt(R.string.pref_key_anim_show_millis, R.string.pref_def_anim_show_millis);
            hideAnimType = parseAnimType(app, prefs.getString(R.string.pref_key_anim_hide_type, R.string.pref_def_anim_hide_type), false);
            hideMillis = prefs.parseInt(R.string.pref_key_anim_hide_millis, R.string.pref_def_anim_hide_millis);
        } else {
            // Resource defaults only. Integer.parseInt throws NumberFormatException if a millis
            // default is not a plain integer string.
            background = app.getString(R.string.pref_def_background);
            showAnimType = parseAnimType(app, app.getString(R.string.pref_def_anim_show_type), true);
            showMillis = Integer.parseInt(app.getString(R.string.pref_def_anim_show_millis));
            hideAnimType = parseAnimType(app, app.getString(R.string.pref_def_anim_hide_type), false);
            hideMillis = Integer.parseInt(app.getString(R.string.pref_def_anim_hide_millis));

        }
        password = prefs.getString(R.string.pref_key_password);
        // The second argument is a boolean resource id that supplies the default when the key is
        // unset.
        switchButtons = prefs.getBoolean(R.string.pref_key_switch_buttons, R.bool.pref_def_switch_buttons);
        pattern = prefs.getString(R.string.pref_key_pattern);
        patternStealth = prefs.getBoolean(R.string.pref_key_pattern_stealth, R.bool.pref_def_pattern_stealth);

        patternHideError = prefs.getBoolean(R.string.pref_key_pattern_hide_error, R.bool.pref_def_pattern_error_stealth);
        // The pattern size is stored as a string and parsed with a string-resource default, like
        // the millis values.
        patternSize = prefs.parseInt(R.string.pref_key_pattern_size, R.string.pref_def_pattern_size);

    }

    private static int parseAnimType(Context app, String title, boolean show) {
        return 0;
    }

    private boolean useStoredPrefs = true;

}
