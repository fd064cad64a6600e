package wolf.turbo.maxboost.security.booster.util;

import java.util.Locale;

/**
 * Battery figures as shown: current in mA, drain in % of a full charge per hour, shares (0..1)
 * as percents.
 */
public class BatteryFormatUtils {

    public static String powerFormat(double milliAmps) {
        return String.format(Locale.getDefault(), "%.0fmA", milliAmps);
    }

    public static String drainFormat(double percentPerHour) {
        return String.format(Locale.getDefault(), "%.1f%%/h", percentPerHour);
    }

    /**
     * One decimal: 0.235 gives "23.5%".
     */
    public static String percentFormat(double share) {
        return percentFormatPrecise(share, 1);
    }

    /**
     * The share with the given number of decimals: (0.236, 0) gives "24%", (1.0, 0) "100%".
     */
    public static String percentFormatPrecise(double share, int decimals) {
        return String.format(Locale.getDefault(), "%." + decimals + "f%%", share * 100);
    }
}
