package wolf.turbo.maxboost.security.booster.util;

import android.content.Context;

import java.util.Locale;

/**
 * Numbers and byte sizes as shown in the UI, in the locale of the given context. Sizes use 1024
 * steps and the units B, KB, MB, GB, TB, with a space before the unit ("120 MB").
 */
public class FormatUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static String formatLocaleInteger(int value) {
        return String.format(Locale.getDefault(), "%d", value);
    }

    /**
     * zero, when given, is the text for a size of 0 or less ("0B").
     */
    public static String formatFileSize(Context context, long size, boolean shorter, String... zero) {
        if (size <= 0 && zero.length > 0) {
            return zero[0];
        }
        String[] parts = formatSizeByteToArray(context, size, shorter);
        return parts[0] + " " + parts[1];
    }

    public static String formatFileSize(Context context, long size, String zero) {
        return formatFileSize(context, size, true, zero);
    }

    /**
     * A whole number and its unit; ceil rounds up (1.2 MB gives "2 MB"), otherwise to the nearest.
     */
    public static String formatSizeByteNoPoint(Context context, long size, boolean ceil) {
        double value = Math.max(size, 0);
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        long number = ceil ? (long) Math.ceil(value) : Math.round(value);
        return String.format(locale(context), "%d", number) + " " + UNITS[unit];
    }

    /**
     * {number, unit}. Bytes and values from 100 up have no decimals; below that shorter keeps one
     * decimal ("1.5", "12.3"), otherwise two.
     */
    public static String[] formatSizeByteToArray(Context context, long size, boolean shorter) {
        double value = Math.max(size, 0);
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        String pattern = (unit == 0 || value >= 100) ? "%.0f" : (shorter ? "%.1f" : "%.2f");
        return new String[]{String.format(locale(context), pattern, value), UNITS[unit]};
    }

    private static Locale locale(Context context) {
        return context.getResources().getConfiguration().locale;
    }
}
