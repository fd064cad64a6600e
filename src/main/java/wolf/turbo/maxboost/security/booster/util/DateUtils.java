package wolf.turbo.maxboost.security.booster.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates in the device's time zone and locale.
 */
public class DateUtils {

    /**
     * True when time falls on the current calendar day; 0 (never set) is never today.
     */
    public static boolean isToday(long time) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }

    public static int getTodayDayInYear() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Midnight at the start of today, in ms.
     */
    public static long getTodayZeroTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static String getTimeString(long time) {
        return formatTimeWithStyle(time, "yyyy-MM-dd HH:mm:ss");
    }

    public static String getDateStringForToday() {
        return formatTimeWithStyle(System.currentTimeMillis(), "yyyy-MM-dd");
    }

    public static String formatTimeWithStyle(long time, String style) {
        return new SimpleDateFormat(style, Locale.getDefault()).format(new Date(time));
    }

    /**
     * Today's weekday name, e.g. "Monday".
     */
    public static String getWeekString() {
        return formatTimeWithStyle(System.currentTimeMillis(), "EEEE");
    }

    /**
     * This month's name, e.g. "March".
     */
    public static String getMonthString() {
        return formatTimeWithStyle(System.currentTimeMillis(), "MMMM");
    }

    public static int getDayInMonth(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * {hours, minutes} of a duration in ms; 5,400,000 gives {1, 30}.
     */
    public static long[] getHMStringByTime(long time) {
        long minutes = time / 60000;
        return new long[]{minutes / 60, minutes % 60};
    }
}
