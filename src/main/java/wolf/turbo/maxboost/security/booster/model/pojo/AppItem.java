/*
 * Public-field holder of an app's icon, names, CPU percent, pid and memory.
 */
package wolf.turbo.maxboost.security.booster.model.pojo;

import android.graphics.drawable.Drawable;

public class AppItem {
    public Drawable icon;
    public String packageName;
    public String appName;
    public int cpuPercent;
    public int pid;
    public long memory;
}
