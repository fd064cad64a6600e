/*
 * Checks whether the app holds usage access (the GET_USAGE_STATS app op) and, if not, opens the
 * system usage-access settings for a result. The weak check trusts the app-op mode; the strong
 * check also needs ForegroundAppMonitor to return a non-empty top activity.
 */
package wolf.turbo.maxboost.security.booster.applock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Toast;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.util.StringUtils;
import wolf.turbo.maxboost.security.booster.util.ToastUtils;

public class UsageStatsPermissionHelper {

    /**
     * Request code the calling activity can match in onActivityResult.
     */
    private static final int USAGE_ACCESS_REQUEST_CODE = 0x1000;

    @TargetApi(19)
    public static boolean isStatAccessPermissionAllow (
            Context context, boolean strongCheck)
    {
        boolean allow = false;

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
            // Only MODE_ALLOWED counts; MODE_DEFAULT or MODE_IGNORED give false.
            allow = (mode == AppOpsManager.MODE_ALLOWED);

            if( allow && strongCheck)
            {
                String top = ForegroundAppMonitor.getTopActivityWithoutCheckPermission(context);
                // E.g. the op is allowed but no top activity can be read: the strong check returns
                // false.
                if(StringUtils.isEmpty(top))
                {
                    allow = false;
                }
            }
        }
        catch(Exception e) {
            // Returns whatever allow held when the error hit, so a failure inside the strong check
            // can still return true.
            Logger.error(e);
        }
        catch(Throwable t) {
            // 其他错误直接返回当前结果
        }

        return allow;
    }

    @TargetApi(21)
    public static boolean requestStatAccessPermission(Activity activity) {

        boolean result = true;
        // Already granted returns true without opening settings; true otherwise means settings
        // opened, not that access was granted.
        if (!isStatAccessPermissionAllow(activity, true)) {
            try {

                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                activity.startActivityForResult(intent, USAGE_ACCESS_REQUEST_CODE);

            } catch (Exception e) {

                // Reached when no activity handles the settings action; the user gets a toast and
                // false is returned.
                ToastUtils.showToast(R.string.system_activity_404_tips, Toast.LENGTH_LONG);
                result = false;
            }
        }

        return result;
    }
}
