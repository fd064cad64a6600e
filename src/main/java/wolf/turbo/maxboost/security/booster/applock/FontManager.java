/*
 * Maps integer font ids to preloaded Typefaces and applies one either to a single TextView or to
 * several TextViews looked up by id under a parent view. Id 1 is the only registered entry and the
 * default for both entry points. An unknown id logs an error and leaves every view unchanged.
 */
package wolf.turbo.maxboost.security.booster.applock;

import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;

public class FontManager {
    /**
     * Filled once at class load, so the font is created on the first use of FontManager.
     */
    private static final SparseArray<Typeface> fontTypefaces = new SparseArray<Typeface>() {{
        put(1, ResourceUtils.getFontProductScansRegular());
    }};

    public static void setFontType(TextView textView) {
        setFontType(textView, 1);
    }

    public static void setFontType(TextView textView, int fontId) {
        if (textView != null) {
            Typeface typeface = fontTypefaces.get(fontId);
            if (typeface == null) {
                Logger.error(new Exception("unsupported font type"));
                return;
            }

            textView.setTypeface(typeface);
        }
    }

    public static void setFontTypeTransation(View view, int[] viewId) {
        setFontTypeTransation(view, viewId, 1);
    }

    public static void setFontTypeTransation(View view, int[] viewId, int fontId) {
        if (view != null) {
            Typeface typeface = fontTypefaces.get(fontId);
            if (typeface == null) {
                Logger.error(new Exception("unsupported font type"));
                return;
            }

            for (int id : viewId) {
                // Each id must resolve to a TextView under the given view: a missing id yields
                // null and a NullPointerException, and any other view type fails the cast.
                TextView textView = (TextView) view.findViewById(id);
                textView.setTypeface(typeface);
            }
        }
    }
}
