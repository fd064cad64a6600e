/*
 * Builds the list of installed non-system packages from AppInfoManager. Any name listed in
 * PackageFilter.installedSystemPackages and any package with FLAG_SYSTEM set is left out. A
 * RuntimeException during an attempt leads to a 100 ms pause and another try. After three failed
 * attempts an empty list is returned, never null.
 */
package wolf.turbo.maxboost.security.booster.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import wolf.turbo.maxboost.security.booster.applock.AppInfoManager;
import wolf.turbo.maxboost.security.booster.d.a.PackageFilter;
import wolf.turbo.maxboost.security.booster.log.Logger;

public class AppInfoUtils {
	/**
	 * Get customized installed application info list.
	 */
    public static List<PackageInfo> getLocalAppsPkgInfo(Context context){
    	List<String> filteredPkgList = PackageFilter.installedSystemPackages;
    	List<PackageInfo> installedAppList;
		int tryTime = 0;
		// Each attempt builds a fresh list, so entries gathered by a failed attempt are thrown
		// away.
		while (tryTime < 3) {
            try {	                	
            	installedAppList = new ArrayList<PackageInfo>();
            	List<PackageInfo> list = AppInfoManager.getInstance().getPackageInfoList(false);
                for (PackageInfo p : list) {   					
                    // Packages in installedSystemPackages and system apps are left out.
                    if (filteredPkgList.contains(p.packageName)) {
                        continue;
                    }                 
                    // FLAG_SYSTEM is a bit inside flags, so any nonzero result after masking marks
                    // a system app.
                    if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                    	continue;
                    }                    
                    installedAppList.add(p);
                }
                Logger.d("Sample", "=> Total installed packages: " + installedAppList.size());
            } catch (RuntimeException e) {
                try {
                    // An interrupted pause is ignored and still counts as one attempt.
                    Thread.sleep(100);
                } catch (Exception e1) {
                }
                tryTime++;
                continue;
            }                
            return installedAppList;
        }
		// Reached only after three attempts have thrown.
		return new ArrayList<PackageInfo>();
    }
}
