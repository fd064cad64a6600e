package wolf.turbo.maxboost.security.booster.util;

public class ScanTypeUtils {
    /**
     * Scan types are bit flags (1 Wi-Fi, 4 virus, 8 spy, 16 single app, 32 malware), so a full
     * scan of 36 matches both 4 and 32.
     */
    public static boolean typeMatch(int scanType, int type) {
        return (scanType & type) != 0;
    }
}
