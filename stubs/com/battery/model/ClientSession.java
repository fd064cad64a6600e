/*
 * Stand-in for the outside battery SDK's stats snapshot (not that SDK).
 */
package com.battery.model;

import java.util.ArrayList;

public class ClientSession {
    /** Sorted by share, highest first; never null. */
    public ArrayList<AppPowerItem> appList = new ArrayList<>();
    /** Time of the sample, ms. */
    public long updateTime;
    /** Battery current, mA. */
    public double totalPower;
    /** Battery drain, % of a full charge per hour; 0 while charging. */
    public double totalDrain;
}
