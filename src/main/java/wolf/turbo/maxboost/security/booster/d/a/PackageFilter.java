package wolf.turbo.maxboost.security.booster.d.a;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import wolf.turbo.maxboost.security.booster.d.PayloadDecoder;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.applock.AppInfoManager;

/**
 * Package lists computed once when the class loads. They are not refreshed when apps are installed
 * or removed afterwards.
 */
public class PackageFilter {

    /**
     * Static fields initialise in declaration order, so installedSystemPackages is still null at this point.
     * That is why the builders call the collector methods directly instead of reading the fields.
     * As a result, the installed packages are scanned and the names decoded again for each list.
     */
    public static final List<String> allPackages = buildAllPackages();
    public static final List<String> knownPackages = buildKnownPackages();
    public static final List<String> installedSystemPackages = collectInstalledSystemPackages();
    /**
     * Arrays.asList gives a fixed-size view of the array. Calling add or remove on it throws
     * UnsupportedOperationException.
     */
    public static final List<String> blockedPackageList = Arrays.asList(PackageLists.blockedPackages);
    public static final List<String> decodedPackages = decodePackageNames();

    @Deprecated
    public static final List<String> legacySystemPackages = Arrays.asList(PackageLists.systemPackages);

    public static final List<String> protectedPackageList = Arrays.asList(ProtectedPackages.protectedPackages);

    /**
     * Union of installed system-flagged packages, the blocked table and the decoded names. It has
     * no duplicates, and its order is whatever the HashSet yields.
     */
    private static List<String> buildAllPackages() {
        Set<String> result = new HashSet<>();

        result.addAll(collectInstalledSystemPackages());
        // The blocked table goes in before the decoded names. Because the set drops repeats, the
        // order of these steps does not affect the result.
        result.addAll(Arrays.asList(PackageLists.blockedPackages));
        result.addAll(decodePackageNames());

        return new ArrayList<>(result);
    }

    /**
     * Same as allPackages, but without the blocked table.
     */
    private static List<String> buildKnownPackages() {
        Set<String> result = new HashSet<>();

        result.addAll(collectInstalledSystemPackages());
        result.addAll(decodePackageNames());

        return new ArrayList<>(result);
    }

    // Collects installed system-flagged packages that are not in the protected list.
    private static List<String> collectInstalledSystemPackages() {

        // A set, so a package reported more than once appears only once in the result.
        Set<String> result = new HashSet<>();

        try {

            List<PackageInfo> packageInfoList = AppInfoManager.getInstance().getPackageInfoList(false);
            int packageCount = packageInfoList.size();
            // A local copy that shadows the protectedPackageList field. That field may not be
            // initialised yet when this runs during static initialisation.
            List<String> protectedPackageList = Arrays.asList(ProtectedPackages.protectedPackages);

            for (int i = 0; i < packageCount; i++) {
                ApplicationInfo applicationInfo = packageInfoList.get(i).applicationInfo;

                // FLAG_SYSTEM is a single bit, so a masked value above zero means the flag is set.
                if (applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 &&
                        !protectedPackageList.contains(applicationInfo.packageName)) {
                    result.add(applicationInfo.packageName);
                }
            }

        } catch (Exception exc) {
            // Ignored; whatever was collected is returned
        } finally {

            // Returning from finally ends the method normally even if an Error escaped the try
            // block. This method therefore never throws, and on failure it returns only the
            // packages gathered before the failure, possibly an empty list.
            return new ArrayList<>(result);
        }
    }

    /**
     * Decodes encodedPackageNames in array order. An entry that fails to decode stops the loop,
     * and the names decoded before it are still returned.
     */
    private static List<String> decodePackageNames() {

        List<String> result = new ArrayList<>();

        try {
            for (String name : PackageLists.encodedPackageNames) {
                // getBytes and new String both use the platform default charset, so encoding and
                // decoding stay symmetric on the same device.
                result.add(new String(PayloadDecoder.decode(name.getBytes())));
            }

        } catch (Exception exc) {
            // Nothing happens but error
            // message printed into logs
            Logger.error(exc);
        } finally {

            // The return in finally also suppresses any Error, so callers always receive a list,
            // which may be partial or empty.
            return result;
        }
    }
}
