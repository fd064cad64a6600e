/*
 * Stand-in for the outside battery SDK's time estimate (not that SDK).
 */
package com.battery.manager;

import android.content.Context;
import android.os.BatteryManager;

public class BatteryTimeEstimator {

    /**
     * Minutes the remaining charge lasts at the present current once a save of the given score
     * (1..6) has cut the use by 5 % per point; 0 when the host gives no current or charge counter.
     */
    public static int availBatteryTime(Context context, int score) {
        double current = PowerSaveManager.property(context, BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        double remaining = PowerSaveManager.property(context, BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
        return current > 0 ? (int) (remaining / current * 60 / (1 - 0.05 * score)) : 0;
    }
}
