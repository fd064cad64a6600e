/*
 * Caches the latest battery percentage, which it receives through EventBus, so other code can read
 * it without querying the system. The first getInstance call creates the single instance, which
 * reads the battery capacity once and registers for BatteryState events.
 */
package wolf.turbo.maxboost.security.booster.applock;

import com.battery.manager.StatsLock;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.holder.BatteryState;
import wolf.turbo.maxboost.security.booster.util.BatteryUtils;

public class BatteryMonitor {

    private static BatteryMonitor instance;
    private int batteryPercent;
    private double availableCharge;
    private static double batteryCapacity;

    private BatteryMonitor() {
        Logger.d("battery", "before init -----");
        // The capacity is read once into a static field, so later changes in what BatteryUtils
        // reports are not picked up.
        batteryCapacity = BatteryUtils.getBatteryCapacity(ApplicationEx.getInstance().getApplicationContext());
        EventBus.getDefault().register(this);
        Logger.d("battery", "init -----");
    }


    public static BatteryMonitor getInstance() {
        // Creation is guarded by the StatsLock class monitor, so concurrent first calls build only
        // one instance.
        synchronized (StatsLock.class) {
            if (null == instance) {
                instance = new BatteryMonitor();
            }
        }

        return instance;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * EventBus calls this off the main thread for each posted BatteryState. Example: 40 percent of
     * a 3000 capacity gives 1200.0 available.
     */
    public void onEventBackgroundThread(final BatteryState event) {

        this.batteryPercent = event.batteryPercent();
        this.availableCharge = (batteryPercent * batteryCapacity) / 100.0;
        Logger.d("battery", "avail: " + batteryPercent);
    }

    /**
     * Returns 0 until the first BatteryState event arrives, because the int field starts at 0.
     */
    public static int availBatteryPercent() {
        return getInstance().batteryPercent;
    }
}
