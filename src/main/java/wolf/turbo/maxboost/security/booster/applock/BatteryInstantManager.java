/*
 * Shares one PowerSaveManager real-time battery-stats session among several callers, each tracked
 * by its hashCode. The first start registers the listeners and starts the stats, and the stop that
 * empties the tracking map stops them. Each stats update is logged and re-posted on EventBus as a
 * ClientHolder, and a fast-drain report becomes a notification through NotificationHelper. A
 * caller must pass an object with the same hashCode to stop as it passed to start.
 */
package wolf.turbo.maxboost.security.booster.applock;

import com.battery.model.AppPowerItem;
import com.battery.model.ClientSession;
import com.battery.manager.BatteryUsageListener;
import com.battery.manager.PowerSaveManager;
import com.battery.manager.RealTimeStatsListener;
import com.battery.manager.StatsLock;

import java.util.concurrent.ConcurrentHashMap;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.holder.ClientHolder;

public class BatteryInstantManager {

    private static BatteryInstantManager instance;
    /**
     * Used as a set of caller hash codes, with every value 1. Two callers with equal hash codes
     * share one entry, so the first stop by either removes both.
     */
    private ConcurrentHashMap<Integer, Integer> activeTokens = new ConcurrentHashMap<>();

    private BatteryInstantManager() {
    }

    public static BatteryInstantManager getInstance() {
        // Creation locks on the battery library's StatsLock class rather than on this class.
        synchronized (StatsLock.class) {
            if (instance == null) {
                instance = new BatteryInstantManager();
            }
        }

        return instance;
    }

    public void startRealTimeStats(Object caller) {
        int hashCode = caller.hashCode();

        if (!activeTokens.containsKey(hashCode))
            activeTokens.put(hashCode, 1);

        Logger.debug("BatteryInstantManager", "startRealTimeStats: " + activeTokens.size());

        // A size of 1 after inserting means this caller is the only one. For example, A starts
        // (size 1, stats start), then B starts (size 2, skipped). A repeated start by a lone
        // caller also passes this check and registers and starts again.
        if (activeTokens.size() <= 1) {
            PowerSaveManager powerSaveManager = PowerSaveManager.getInstance(ApplicationEx.getInstance().getApplicationContext());
            powerSaveManager.addRealTimeStatsListener(realTimeStatsListener);
            powerSaveManager.setBatteryUsageListener(batteryDrainListener);
            powerSaveManager.startRealTimeStats();

            Logger.debug("BatteryInstantManager", "startRealTimeStats internal start");
        }

    }

    public void stopRealTimeStats(Object caller) {
        int hashCode = caller.hashCode();

        if (activeTokens.containsKey(hashCode))
            activeTokens.remove(hashCode);

        Logger.debug("BatteryInstantManager", "stopRealTimeStats: " + activeTokens.size());

        // Stats stop once no callers remain; a stop with no earlier start also reaches this point
        // when the map is empty.
        if (activeTokens.size() <= 0) {
            PowerSaveManager powerSaveManager = PowerSaveManager.getInstance(ApplicationEx.getInstance().getApplicationContext());
            powerSaveManager.stopRealTimeStats();
            powerSaveManager.removeRealTimeStatsListener(realTimeStatsListener);

            Logger.debug("BatteryInstantManager", "stopRealTimeStats internal stop");
        }

    }

    /**
     * Turns each real-time session update into a ClientHolder event, so subscribers need no direct
     * link to PowerSaveManager.
     */
    private RealTimeStatsListener realTimeStatsListener = new RealTimeStatsListener() {
        @Override
        public void onRealTimeStatsDataUpdated(ClientSession clientSession) {
            for (AppPowerItem process : clientSession.appList) {
                Logger.debug("instant", process.packageName + ", " + process.power + ", " + process.power);
            }
            EventBus.getDefault().post(new ClientHolder(clientSession));
        }
    };

    private BatteryUsageListener batteryDrainListener = new BatteryUsageListener() {
        @Override
        public void onBatteryDrainFast(AppPowerItem mostBatteryHungryAppOverGoodChargeDrain) {
            Logger.debug("instant", "Drain Fast: " + mostBatteryHungryAppOverGoodChargeDrain.packageName);
            NotificationHelper.getInstance().sendBatteryDrainFastNotification(mostBatteryHungryAppOverGoodChargeDrain.packageName);

        }

    };
}
