package wolf.turbo.maxboost.security.booster.util;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.log.Logger;

/**
 * Resource lookups through the application context, so callers need no Context of their own.
 */
public class ResourceUtils {

    public static String getString(int resId) {
        return ApplicationEx.getInstance().getResources().getString(resId);
    }

    public static int getColor(int resId) {
        return ApplicationEx.getInstance().getResources().getColor(resId);
    }

    /**
     * Also serves R.transition ids, which hold transition drawables.
     */
    public static Drawable getDrawable(int resId) {
        return ApplicationEx.getInstance().getResources().getDrawable(resId);
    }

    /**
     * The system's default app icon, for packages without one.
     */
    public static Drawable getDefaultIcon() {
        return ApplicationEx.getInstance().getPackageManager().getDefaultActivityIcon();
    }

    /**
     * Product Sans Regular from assets/fonts/ProductSans-Regular.ttf; null when it cannot be
     * loaded, which leaves FontManager's text views in the default font.
     */
    public static Typeface getFontProductScansRegular() {
        try {
            return Typeface.createFromAsset(ApplicationEx.getInstance().getAssets(), "fonts/ProductSans-Regular.ttf");
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }
}
