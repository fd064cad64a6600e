package wolf.turbo.maxboost.security.booster.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import wolf.turbo.maxboost.security.booster.app.ApplicationEx;

/**
 * Battery figures read from BatteryManager and the sticky ACTION_BATTERY_CHANGED broadcast.
 */
public class BatteryUtils {

    /**
     * A BatteryManager property, absolute; 0 when the device does not report it.
     */
    private static long property(Context context, int id) {
        int value = ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)).getIntProperty(id);
        return value == Integer.MIN_VALUE ? 0 : Math.abs(value);
    }

    /**
     * Full capacity in mAh, from the charge counter (uAh) and the level; 0 when unknown.
     */
    public static double getBatteryCapacity(Context context) {
        long level = property(context, BatteryManager.BATTERY_PROPERTY_CAPACITY);
        long chargeCounter = property(context, BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
        return level > 0 ? chargeCounter / 1000.0 * 100 / level : 0;
    }

    /**
     * ms needed for 1 % of charge. While charging, the system's estimate of the time to full
     * spread over the missing percents; otherwise, or without that estimate, 1 % of the capacity
     * at the present current. 0 when neither is known.
     */
    public static long getChargingTimeForOnePercent(boolean charging) {
        Context context = ApplicationEx.getInstance();
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        long level = property(context, BatteryManager.BATTERY_PROPERTY_CAPACITY);
        if (charging && level > 0 && level < 100) {
            long remaining = bm.computeChargeTimeRemaining();
            if (remaining > 0) {
                return remaining / (100 - level);
            }
        }
        double currentMa = property(context, BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) / 1000.0;
        double capacity = getBatteryCapacity(context);
        return currentMa > 0 ? (long) (capacity / 100 / currentMa * 3600 * 1000) : 0;
    }

    /**
     * Battery temperature in whole degrees Celsius, 0 before the first battery broadcast.
     */
    public static int getDeviceTemperature(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
    }
}
