/*
 * Builds the Google Play web details URI for a package name, or returns null when the name is
 * null.
 */
package wolf.turbo.maxboost.security.booster.util;

import android.net.Uri;

public class PlayStoreUtil {

    public static Uri getGooglePlay(String pkgName){
        if (null == pkgName) {
            return null;
        } else {
            return Uri.parse("https://play.google.com/store/apps/details?id="+pkgName);
        }
    }
}
