/*
 * Stand-in for the outside battery SDK's listener (not that SDK). Called on a TaskScheduler thread.
 */
package com.battery.manager;

import com.battery.model.ClientSession;

public interface RealTimeStatsListener {
    void onRealTimeStatsDataUpdated(ClientSession clientSession);
}
