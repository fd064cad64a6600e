package wolf.turbo.maxboost.security.booster.applock;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.log.Logger;

/**
 * Cache of the installed packages (system apps included) and their labels. The list is read from
 * the PackageManager once, or again when a caller asks for a refresh; PackageChangeReceiver keeps
 * it current on installs and removals. PackageFilter's static initialiser calls it, so nothing
 * here may use PackageFilter.
 */
public class AppInfoManager {

    private static AppInfoManager instance;

    private final Map<String, PackageInfo> installedApps = new LinkedHashMap<>();
    private final Map<String, String> appNames = new LinkedHashMap<>();
    private boolean loaded = false;

    private AppInfoManager() {
    }

    public static AppInfoManager getInstance() {
        if (instance == null) {
            synchronized (AppInfoManager.class) {
                if (instance == null) {
                    instance = new AppInfoManager();
                }
            }
        }
        return instance;
    }

    /**
     * Key package name, value its PackageInfo. Loads the cache on first use.
     */
    public synchronized Map<String, PackageInfo> getInstalledAppMap() {
        if (!loaded) {
            loadInstalledApps();
        }
        return new LinkedHashMap<>(installedApps);
    }

    /**
     * A copy of the cached list; refresh reads the PackageManager again first.
     */
    public synchronized List<PackageInfo> getPackageInfoList(boolean refresh) {
        if (refresh || !loaded) {
            loadInstalledApps();
        }
        return new ArrayList<>(installedApps.values());
    }

    public synchronized Set<String> getPkgNameOfInstalledApp(boolean refresh) {
        if (refresh || !loaded) {
            loadInstalledApps();
        }
        return new HashSet<>(installedApps.keySet());
    }

    /**
     * The label of the package, looked up once and then kept. Never null: a package without a
     * label, or not installed, gives its package name.
     */
    public synchronized String getAppNameFromCache(String packageName) {
        String name = appNames.get(packageName);
        if (name == null) {
            name = packageName;
            PackageManager pm = ApplicationEx.getInstance().getPackageManager();
            try {
                CharSequence label = pm.getApplicationInfo(packageName, 0).loadLabel(pm);
                if (label != null) {
                    name = label.toString();
                }
            } catch (Exception e) {
                Logger.error(e);
            }
            appNames.put(packageName, name);
        }
        return name;
    }

    public synchronized void addPackageInfo(Context context, String packageName) {
        try {
            installedApps.put(packageName, context.getPackageManager().getPackageInfo(packageName, 0));
            // a reinstall may bring a new label
            appNames.remove(packageName);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public synchronized void removePackageInfo(String packageName) {
        installedApps.remove(packageName);
        appNames.remove(packageName);
    }

    private void loadInstalledApps() {
        List<PackageInfo> packages = ApplicationEx.getInstance().getPackageManager().getInstalledPackages(0);
        installedApps.clear();
        for (PackageInfo info : packages) {
            installedApps.put(info.packageName, info);
        }
        loaded = true;
    }
}
