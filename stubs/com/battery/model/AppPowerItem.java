/*
 * Stand-in for the outside battery SDK's per-app item (not that SDK): one app's share of the
 * battery use, from its foreground time in UsageStatsManager.
 */
package com.battery.model;

public class AppPowerItem {
    public String packageName;
    /** Share of the foreground time in the window, 0..1. */
    public double percent;
    /** percent x the battery current, mA. */
    public double power;
    /** percent x the battery drain, % of a full charge per hour. */
    public double drain;
}
