package wolf.turbo.maxboost.security.booster.util;

import android.content.res.Resources;
import android.util.TypedValue;

public class DimenUtil {
    /**
     * Converts dp to whole pixels for the given resources' density.
     */
    public static int dpToPx(float dp, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
