package wolf.turbo.maxboost.security.booster.model.pojo;

import android.graphics.drawable.Drawable;

/**
 * Plain holder with no defaults. Every field is left for the caller to fill.
 */
public class AppItem {
    public Drawable icon;
    public String label;
    public String versionName;
    public int versionCode;
    public int id;
    public long installTime;
}
