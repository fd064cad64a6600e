/*
 * Tracks screen-lock and flip-cover state from system and device-maker broadcasts and, when the
 * screen turns off while charging, may open QuickChargingActivity. The one instance, built on
 * first getInstance call, registers a single receiver on the application context in its
 * constructor. That receiver writes screenLocked and coverOpen, which isScreenLocked and
 * isCoverOpen report, and on three of the four cover actions a closed cover broadcasts
 * "action_finish_quick_charging". The screen-off path consults isCalling, which is also public.
 */
package wolf.turbo.maxboost.security.booster.applock;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import wolf.turbo.maxboost.security.booster.activity.QuickChargingActivity;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.log.Logger;

public class BatteryChangeManager {
	private final BroadcastReceiver screenReceiver;
	private Context context;
	private static BatteryChangeManager instance = null;
	/**
	 * Starts true, so a device that never sends a cover broadcast counts as open and does not
	 * block the screen-off launch.
	 */
	private boolean coverOpen = true;
	/**
	 * Read on screen off; while true, the quick-charging screen is not launched.
	 */
	private boolean chargingSuppressed = false;
	/**
	 * Set true on screen off and false only on user present (unlock); screen on leaves it as is,
	 * so a lit lock screen still counts as locked.
	 */
	private boolean screenLocked = false;

	public static BatteryChangeManager getInstance() {
		// The first call builds the instance, which also registers the receiver; later calls
		// return the same object.
		return instance != null ? instance : (instance = new BatteryChangeManager());
	}

	private BatteryChangeManager() {
		coverOpen = true;
		chargingSuppressed = false;
		screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				ApplicationEx.getInstance();
				Logger.d("BatteryChangeManager", "screen off");

				if (Intent.ACTION_SCREEN_ON.equals(action)) {
					// 亮屏时不做处理
				}else if (Intent.ACTION_USER_PRESENT.equals(action)) {//屏幕解锁广播
					// Unlock clears the flag; screen-on alone does not.
					screenLocked = false;
				} else if (Intent.ACTION_SCREEN_OFF.equals(action)) { // 屏幕变为等待状态
					Logger.d("BatteryChangeManager", "screen off");
					screenLocked = true;
					// The screen-off launch needs all of these: charging, no call going on (a call app
					// in front below API 21), not suppressed, "quick_charging" on (default true), cover open,
					// and "quick_charging_enable" on (default false).
					if (!ChargingManager.getInstance().isCharging()) {
						Logger.d("BatteryChangeManager", "screen off111");
						return;
					}
					Logger.d("BatteryChangeManager", "screen off222");


					if (isCalling() || chargingSuppressed) {
						return;
					}
					Logger.d("BatteryChangeManager", "screen off333");

					if (!AppPrefs.getBoolean("quick_charging", true) || !coverOpen) {
						return;
					}
					Logger.d("BatteryChangeManager", "screen off444");
					try {
						if (AppPrefs.getBoolean("quick_charging_enable", false)) {
							Intent quickChargingIntent = new Intent();
							// The receiver context is not an activity, so starting an activity
							// from it needs FLAG_ACTIVITY_NEW_TASK.
							quickChargingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							quickChargingIntent.setClass(context, QuickChargingActivity.class);
							context.startActivity(quickChargingIntent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// 三星翻盖
				else if (action.equals("com.samsung.cover.OPEN")) {
					// A missing "coverOpen" extra reads as false, so it is taken as closed and the
					// quick-charging screen is told to finish.
					coverOpen = intent.getBooleanExtra("coverOpen", false);
					if (!coverOpen) {
						BatteryChangeManager.this.context.sendBroadcast(new Intent("action_finish_quick_charging"));
					}
				}

				else if (action.equals("com.samsung.ssrm.COVER_OPEN")) {
					coverOpen = intent.getBooleanExtra("coverOpen", false);

					if (!coverOpen) {
						BatteryChangeManager.this.context.sendBroadcast(new Intent("action_finish_quick_charging"));
					}
				}

				// 华为翻盖
				else if (action.equals("com.huawei.android.cover.STATE")) {
					coverOpen = intent.getBooleanExtra("coverOpen", false);
					if (!coverOpen) {
					}
				}

				// LG 翻盖
				else if (action.equals("com.lge.android.intent.action.ACCESSORY_COVER_EVENT")) {
					// Here the state is an int: 0 means open and any other value closed; e.g. 1
					// gives coverOpen false, and a missing extra defaults to 0, i.e. open.
					coverOpen = intent.getIntExtra("com.lge.intent.extra.ACCESSORY_COVER_STATE", 0) == 0;
					if (!coverOpen) {
						BatteryChangeManager.this.context.sendBroadcast(new Intent("action_finish_quick_charging"));
					}
				}
			}
		};

		// The receiver is registered on the application context, so it is tied to the process
		// rather than to any activity.
		context = ApplicationEx.getInstance();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction("com.samsung.cover.OPEN");
		filter.addAction("com.samsung.ssrm.COVER_OPEN");
		filter.addAction("com.huawei.android.cover.STATE");
		filter.addAction("com.lge.android.intent.action.ACCESSORY_COVER_EVENT");
		context.registerReceiver(screenReceiver, filter);
	}

	/**
	 * True during a call (ringing or off-hook) from API 21 on; below that, when the top task
	 * belongs to a package that resolves "android.intent.action.CALL".
	 */
	public boolean isCalling() {
		Intent intent = new Intent("android.intent.action.CALL");
		// Collects every package that can handle the CALL action; below API 21 these are matched
		// against the front task.
		List<ResolveInfo> infos = this.context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
		if (this.context == null || infos == null) {
			return false;
		}
		List<String> pkgNames = new ArrayList<String>();
		for (ResolveInfo info : infos) {
			pkgNames.add(info.activityInfo.packageName);
		}
		// From API 21 on, the call state is checked, as the running processes are only this app's;
		// below that, the top activity of getRunningTasks(1) is checked.
		if (Build.VERSION.SDK_INT > 20) {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() != TelephonyManager.CALL_STATE_IDLE;
		}
		// getRunningTasks(1) returns at most the front task.
		List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
		// False when there is no task or the front activity's package is not a call handler; e.g.
		// a dialer package on top returns true.
		if (tasks == null || tasks.size() == 0 || !pkgNames.contains(tasks.get(0).topActivity.getPackageName())) {
			return false;
		}
		return true;
	}

	public boolean isCoverOpen() {

		return coverOpen;
	}

	public boolean isScreenLocked() {

		return screenLocked;
	}
}
