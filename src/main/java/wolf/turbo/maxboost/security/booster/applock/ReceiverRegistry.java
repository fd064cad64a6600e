/*
 * Singleton whose first getInstance call registers five receivers on the application context. They
 * cover screen on/off, package added/removed, battery changes, connectivity changes and the home
 * watcher filter. It also adds itself as an app-close listener, and onAppClose unregisters all
 * five. The battery receiver is defined inline and turns each battery broadcast into a
 * BatteryState event on EventBus.
 */
package wolf.turbo.maxboost.security.booster.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.broadcast.HomeWatcherReceiver;
import wolf.turbo.maxboost.security.booster.broadcast.PackageChangeReceiver;
import wolf.turbo.maxboost.security.booster.broadcast.ScreenStatusReceiver;
import wolf.turbo.maxboost.security.booster.broadcast.WifiConnectionReceiver;
import wolf.turbo.maxboost.security.booster.model.holder.BatteryState;

/**
 * registers the app-wide broadcast receivers and unregisters them when the app closes
 */
public class ReceiverRegistry implements ApplicationEx.AppCloseListener {

    private static ReceiverRegistry instance = null;

    /**
     * Kept as fields because unregisterReceiver must receive the same instances that were
     * registered.
     */
    private ScreenStatusReceiver screenReceiver;
    private PackageChangeReceiver packageReceiver;
    private BroadcastReceiver batteryReceiver;
    private WifiConnectionReceiver connectivityReceiver;
    private HomeWatcherReceiver homeWatcherReceiver;

    private ReceiverRegistry() {
        // Both steps happen in the constructor, so creating the singleton is what turns the
        // receivers on; nothing is registered until getInstance is first called.
        ApplicationEx.getInstance().addListener(this);
        registerReceivers();
    }

    public static ReceiverRegistry getInstance() {
        if (instance == null) {
            synchronized (ReceiverRegistry.class) {
                if (instance == null) {
                    instance = new ReceiverRegistry();
                }
            }
        }
        return instance;
    }

    @Override
    public void onAppClose() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this holds up only when all five were registered and onAppClose runs
        // once.
        ApplicationEx.getInstance().unregisterReceiver(screenReceiver);
        ApplicationEx.getInstance().unregisterReceiver(packageReceiver);
        ApplicationEx.getInstance().unregisterReceiver(batteryReceiver);
        ApplicationEx.getInstance().unregisterReceiver(connectivityReceiver);
        ApplicationEx.getInstance().unregisterReceiver(homeWatcherReceiver);
    }

    private void registerReceivers() {
        screenReceiver = new ScreenStatusReceiver();
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.setPriority(90000);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        ApplicationEx.getInstance().registerReceiver(screenReceiver, screenFilter);

        packageReceiver = new PackageChangeReceiver();
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        packageFilter.addDataScheme("package");
        ApplicationEx.getInstance().registerReceiver(packageReceiver, packageFilter);

        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Missing extras default to 0 for voltage and level and to -1 for status, scale
                // and plug type, so listeners see -1 as "unknown".
                final int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // "Plugged" is derived from the charging status (charging or full), while
                // EXTRA_PLUGGED is passed on separately as plugType.
                boolean plugged = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
                int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                EventBus.getDefault().post(new BatteryState(level, plugged, plugType)
                        .setVoltage(voltage).setScale(scale));
            }
        };
        // Battery change is a sticky broadcast, so the current state is delivered right after
        // registration and a first BatteryState is posted without waiting for a change.
        ApplicationEx.getInstance().registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        connectivityReceiver = new WifiConnectionReceiver();
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ApplicationEx.getInstance().registerReceiver(connectivityReceiver, connectivityFilter);

        homeWatcherReceiver = new HomeWatcherReceiver();
        ApplicationEx.getInstance().registerReceiver(homeWatcherReceiver,
                HomeWatcherReceiver.getHomeWatcherFilter());
    }
}
