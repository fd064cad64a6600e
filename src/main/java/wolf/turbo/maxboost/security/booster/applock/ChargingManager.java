/*
 * Listens to battery broadcasts through a receiver that the constructor registers, and keeps the
 * charging state. When the battery enters charging or full after a stored not-charging state, it
 * may open QuickChargingActivity. That happens only if the home screen or lock screen shows, the
 * cover is open, and both quick-charging preferences are on. It also records the battery level and
 * the time at which a not-charging, AC-charging or USB/wireless-charging period began, resetting
 * each record to -1 when that period ends. isHome compares the foreground package with the
 * launcher packages found at the last charge start.
 */
package wolf.turbo.maxboost.security.booster.applock;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;

import wolf.turbo.maxboost.security.booster.activity.QuickChargingActivity;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.log.Logger;

/**
 * 监听手机充电的广播
 * 以根据不同的充电状态做对应的处理
 * <p>
 */
@SuppressLint("NewApi")
public class ChargingManager {

    /**
     * Log tag for this class's debug output.
     */
    public static String TAG = "BatteryChangeManager";
    private static ChargingManager instance = null;
    private final int threshold = 150 * 1000;
    /**
     * Each start level is a percentage from 0 to 100 and each start time is in epoch milliseconds;
     * -1 means that period is not in progress.
     */
    long acChargeStartLevel = -1;
    long dischargeStartLevel = -1;
    long usbChargeStartLevel = -1;
    long acChargeStartTime = -1;
    long dischargeStartTime = -1;
    long usbChargeStartTime = -1;
    private Context context;
    /**
     * 手机的默认桌面包名
     */
    private List<String> homePackages = null;
    /**
     * Updated on every battery broadcast; CHARGING and FULL count as charging.
     */
    private boolean charging = false;
    /**
     * Mirrors the lastChargeStatus preference: 1 after a charging or full broadcast, 0 otherwise.
     */
    private int lastChargeStatus = 0;
    private int voltage = 0;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

                // check charging status
                final ApplicationEx application = ApplicationEx.getInstance();
                // Read from preferences on every broadcast, so a charge session begun before a
                // process restart is not treated as a new one.
                lastChargeStatus = AppPrefs.getInt("lastChargeStatus", 0);
                final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                // EXTRA_VOLTAGE is in millivolts; 0 if the extra is absent.
                voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                // Every status other than CHARGING and FULL, including NOT_CHARGING and UNKNOWN,
                // falls to the not-charging branch.
                switch (status) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                    case BatteryManager.BATTERY_STATUS_FULL:
                        charging = true;
                        // Battery broadcasts repeat as the level changes, so this block runs only
                        // on the first charging broadcast after a not-charging one.
                        if (lastChargeStatus == 0) {
                            final boolean quickCharging = AppPrefs.getBoolean("quick_charging", true);
                                // Launcher packages are fetched here, so isHome stays false until
                                // a charge start has been seen.
                                homePackages = getHomePackages();
                                PackageManager pm = context.getPackageManager();
                                boolean isInstalled = false;
                                // getPackageInfo throws when the package is absent, and any
                                // exception is taken as not installed.
                                try {
                                    pm.getPackageInfo("com.lionmobi.battery", PackageManager.GET_ACTIVITIES);
                                    isInstalled = true;
                                } catch (Exception e) {
                                }

                                // A note is due only when the checked package is missing and the
                                // boost_charging_note preference is still false.
                                boolean shouldShowNote = !isInstalled && !AppPrefs.getBoolean("boost_charging_note", false);
                                Logger.debug(TAG, "shouldShowNote: " + shouldShowNote + " isHome:" + isHome() + " screenLocked:" + BatteryChangeManager.getInstance().isScreenLocked() + " isCoverOpen:" + BatteryChangeManager.getInstance().isCoverOpen());

                                // The activity opens only when quick_charging (default true) and
                                // quick_charging_enable (default false) are both true. For
                                // example, with quick_charging true and quick_charging_enable
                                // unset, nothing opens and no note is shown.
                                if ((isHome() || BatteryChangeManager.getInstance().isScreenLocked()) && BatteryChangeManager.getInstance().isCoverOpen()) {
                                    Logger.debug(TAG, "shouldShow: " + quickCharging);
                                    if (quickCharging) {
                                        try {
                                            if (AppPrefs.getBoolean("quick_charging_enable", false)) {
                                                Intent quickChargingIntent = new Intent();
                                                // FLAG_ACTIVITY_NEW_TASK is needed because the
                                                // activity is started from a receiver context, not
                                                // an activity.
                                                quickChargingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                quickChargingIntent.setClass(context, QuickChargingActivity.class);
                                                context.startActivity(quickChargingIntent);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if (shouldShowNote) {
                                        //弹出 提推荐的note
                                        showNote(application, context);
                                    }
                                } else if (!quickCharging && shouldShowNote) {
                                    //弹出 提推荐的note
                                    showNote(application, context);
                                }
                            
                        }
                        // Set to 1 even when nothing was launched, so later broadcasts in the same
                        // session skip the launch logic.
                        AppPrefs.setInt("lastChargeStatus", 1);
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    default:
                        charging = false;
                        AppPrefs.setInt("lastChargeStatus", 0);
                        break;
                }

                // check charging type
                boolean statusCharging = false;

                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                // The level is converted to a percent, multiplying before the integer division.
                // For example, level 150 on scale 200 gives 15000 / 200 = 75.
                int lvl = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) * 100 / scale;
                long timestamp = System.currentTimeMillis();

                // Only NOT_CHARGING starts the discharge record. CHARGING clears it, and
                // DISCHARGING, FULL and UNKNOWN clear all three records.
                switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        dischargeStartLevel = -1;
                        statusCharging = true;
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        acChargeStartLevel = -1;
                        // Only the first broadcast of a period sets the start, so later broadcasts
                        // in the same state keep the original level and time.
                        if (dischargeStartLevel == -1) {
                            dischargeStartLevel = lvl;
                            dischargeStartTime = timestamp;
                        }
                        usbChargeStartLevel = -1;
                        break;
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    case BatteryManager.BATTERY_STATUS_FULL:
                        acChargeStartLevel = -1;
                        dischargeStartLevel = -1;
                        usbChargeStartLevel = -1;
                        break;
                    default:
                        break;
                }

                // the plug type only counts while the battery is charging
                if (statusCharging) {
                    // A missing plug extra counts as AC. USB and wireless share the usb fields,
                    // and any other plug value clears all three records.
                    switch (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)) {
                        case BatteryManager.BATTERY_PLUGGED_AC:
                            if (acChargeStartLevel == -1) {
                                acChargeStartLevel = lvl;
                                acChargeStartTime = timestamp;
                            }
                            dischargeStartLevel = -1;
                            usbChargeStartLevel = -1;
                            break;
                        case BatteryManager.BATTERY_PLUGGED_USB:
                        case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                            acChargeStartLevel = -1;
                            dischargeStartLevel = -1;
                            if (usbChargeStartLevel == -1) {
                                usbChargeStartLevel = lvl;
                                usbChargeStartTime = timestamp;
                            }
                            break;
                        default:
                            acChargeStartLevel = -1;
                            dischargeStartLevel = -1;
                            usbChargeStartLevel = -1;
                            break;
                    }
                }

            } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null && reason.equals("homekey")) {
                }
            }
        }
    };

    private void showNote(ApplicationEx application, Context context) {
    }

    /**
     * The first call creates the instance, whose constructor registers the battery receiver; later
     * calls return the same instance.
     */
    public static ChargingManager getInstance() {

        if (instance == null) {
            instance = new ChargingManager();
            return instance;
        } else {
            return instance;
        }

    }

    private ChargingManager() {

        // The application context lets the receiver outlive any single screen.
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state as soon
        // as it is registered.
        context = ApplicationEx.getInstance();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(batteryReceiver, intentFilter);

    }

    public boolean isCharging() {
        return charging;
    }

    /**
     * Returns every package with an activity answering MAIN with CATEGORY_HOME, which can be
     * several when more than one launcher is installed.
     */
    private List<String> getHomePackages() {


        List<String> names = new ArrayList<String>();

        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolve : resolveInfo) {
            names.add(resolve.activityInfo.packageName);
        }
        return names;
    }

    public boolean isHome() {
        if (context == null || homePackages == null) {
            return false;
        }

        boolean isLauncher = false;
        // From API 21 onward, the app last used per usage stats is used instead of getRunningTasks(),
        // as the running processes are only this app's.
        if (android.os.Build.VERSION.SDK_INT > 20) {
            String top = ForegroundAppMonitor.getTopActivityWithoutCheckPermission(context);

            // null means the last-used app has moved to the background, and an empty string means
            // no usage was found; a launcher is matched in neither case.
            if (top == null) {
                isLauncher = false;
            } else
                isLauncher = homePackages.contains(top);
        } else {
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            // getRunningTasks(1) returns at most the top task, whose top activity gives the
            // foreground package.
            List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
            if (rti == null) {
                isLauncher = false;
            } else
                isLauncher = homePackages.contains((rti.get(0).topActivity.getPackageName()));
        }
        return isLauncher;
    }
}
