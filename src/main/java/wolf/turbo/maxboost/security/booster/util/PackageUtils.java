package wolf.turbo.maxboost.security.booster.util;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

import wolf.turbo.maxboost.security.booster.app.ApplicationEx;

/**
 * Labels, icons and state of installed packages, looked up by package name. Icons are cached
 * until releaseIconCache (on low memory). A package that is not installed, or a null name, has no
 * label or icon.
 */
public class PackageUtils {
    private static final Map<String, Drawable> iconCache = new HashMap<>();

    private static PackageManager pm() {
        return ApplicationEx.getInstance().getPackageManager();
    }

    private static ApplicationInfo getAppInfo(String packageName) {
        try {
            return pm().getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Falls back to the package name itself.
     */
    public static String getNameByPackage(String packageName) {
        return getNameByPackage(packageName, packageName);
    }

    /**
     * Without useDefault, null when the package has no label.
     */
    public static String getNameByPackage(String packageName, boolean useDefault) {
        return getNameByPackage(packageName, useDefault ? packageName : null);
    }

    public static String getNameByPackage(String packageName, String defaultName) {
        ApplicationInfo info = getAppInfo(packageName);
        return info != null ? info.loadLabel(pm()).toString() : defaultName;
    }

    /**
     * Falls back to the default app icon.
     */
    public static Drawable getPackageIcon(String packageName) {
        return getPackageIcon(packageName, true);
    }

    /**
     * Without useDefault, null when the package has no icon.
     */
    public static Drawable getPackageIcon(String packageName, boolean useDefault) {
        Drawable icon;
        synchronized (iconCache) {
            icon = iconCache.get(packageName);
        }
        if (icon == null) {
            ApplicationInfo info = getAppInfo(packageName);
            if (info != null) {
                icon = info.loadIcon(pm());
                synchronized (iconCache) {
                    iconCache.put(packageName, icon);
                }
            }
        }
        return icon == null && useDefault ? ResourceUtils.getDefaultIcon() : icon;
    }

    /**
     * The icon drawn at its own size, for RemoteViews and ImageView.setImageBitmap.
     */
    public static Bitmap getPackageBitmapIcon(String packageName) {
        Drawable icon = getPackageIcon(packageName);
        if (icon instanceof BitmapDrawable) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        int width = Math.max(icon.getIntrinsicWidth(), 1);
        int height = Math.max(icon.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return bitmap;
    }

    public static void releaseIconCache() {
        synchronized (iconCache) {
            iconCache.clear();
        }
    }

    public static boolean isSystemApp(String packageName) {
        ApplicationInfo info = getAppInfo(packageName);
        return info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * A package that is not installed counts as stopped.
     */
    public static boolean isPackageStopped(String packageName) {
        ApplicationInfo info = getAppInfo(packageName);
        return info == null || (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
    }

    public static boolean isAppInstalled(String packageName) {
        return getAppInfo(packageName) != null;
    }

    /**
     * Opens the system's app info page, where the user can force-stop the app.
     */
    public static void showInstalledAppDetails(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationEx.getInstance().startActivity(intent);
    }

    public static void showUninstallActivity(String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationEx.getInstance().startActivity(intent);
    }
}
