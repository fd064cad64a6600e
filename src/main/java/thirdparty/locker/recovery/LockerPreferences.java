package thirdparty.locker.recovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.util.StringUtils;

/**
 * The app lock's settings in the default SharedPreferences, each key given as the string resource
 * holding its name (R.string.pref_key_...), each default as a resource too.
 */
public class LockerPreferences {

    private final Context context;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    public LockerPreferences(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.editor = prefs.edit();
    }

    private String key(int keyRes) {
        return context.getString(keyRes);
    }

    /**
     * null when nothing is stored.
     */
    public String getString(int keyRes) {
        return prefs.getString(key(keyRes), null);
    }

    public String getString(int keyRes, int defStrRes) {
        return prefs.getString(key(keyRes), context.getString(defStrRes));
    }

    public int parseInt(int keyRes, int defStrRes) {
        return Integer.parseInt(getString(keyRes, defStrRes));
    }

    public boolean getBoolean(int keyRes, int defBoolRes) {
        return prefs.getBoolean(key(keyRes), context.getResources().getBoolean(defBoolRes));
    }

    public long getLong(int keyRes) {
        return prefs.getLong(key(keyRes), 0);
    }

    /**
     * 1 = 4-digit PIN, 2 = pattern, 0 = none. Only one of the two is kept at a time (UnlockTimer
     * clears the other when it stores one), so the stored one tells the type.
     */
    public int getCurrentLockTypeInt() {
        if (!StringUtils.isEmpty(getString(R.string.pref_key_password))) {
            return 1;
        }
        if (!StringUtils.isEmpty(getString(R.string.pref_key_pattern))) {
            return 2;
        }
        return 0;
    }

    /**
     * Each put is written at once, so a reader right after it sees the value (LockerEmailDialog
     * stores its address without calling apply); apply() writes whatever is still staged.
     */
    public void putString(int keyRes, String value) {
        editor.putString(key(keyRes), value).apply();
    }

    public void put(int keyRes, long value) {
        editor.putLong(key(keyRes), value).apply();
    }

    public void apply() {
        editor.apply();
    }
}
