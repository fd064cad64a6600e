/*
 * Stand-in for the outside battery SDK's listener (not that SDK). Called on a TaskScheduler thread
 * with the app that drains the battery fast.
 */
package com.battery.manager;

import com.battery.model.AppPowerItem;

public interface BatteryUsageListener {
    void onBatteryDrainFast(AppPowerItem item);
}
