/*
 * Drives the app's background notifications and checks from one lazily created singleton. The
 * constructor subscribes it to the default EventBus and as an app-close listener, then starts a
 * timer that posts RoutineCheckEvent back to itself. The onEventAsync handlers react to posted
 * events, each gated by timestamps in AppPrefs so a notice is not repeated too soon. The routine
 * check also picks a daily base time and from it sets up to three one-shot wakeup alarms that
 * share one broadcast action and differ by the alarm_type extra.
 */
package wolf.turbo.maxboost.security.booster.applock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.activity.MainActivity;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.log.RetentionReporter;
import wolf.turbo.maxboost.security.booster.model.holder.BatteryState;
import wolf.turbo.maxboost.security.booster.model.holder.ItemHolder;
import wolf.turbo.maxboost.security.booster.model.holder.LongHolder;
import wolf.turbo.maxboost.security.booster.model.holder.NameHolder;
import wolf.turbo.maxboost.security.booster.model.event.RoutineCheckEvent;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.util.DateUtils;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;

public class ActiveNotificationScheduler implements ApplicationEx.AppCloseListener {
	private static ActiveNotificationScheduler instance = null;
	private static Context appContext = ApplicationEx.getInstance();

	/**
	 * Creation happens under the class lock because a second instance would register again and
	 * start a second hourly timer, doubling every handler call.
	 */
	public static ActiveNotificationScheduler getInstance() {
		if (instance == null) {
			synchronized (ActiveNotificationScheduler.class) {
				if (instance == null) {
					instance = new ActiveNotificationScheduler();
					return instance;
				}
			}
		}
		return instance;
	}

	private ActiveNotificationScheduler() {
		// Subscribing before initialize means the first routine check, posted with zero delay,
		// already finds this subscriber.
		EventBus.getDefault().register(this);
		ApplicationEx.getInstance().addListener(this);
		initialize();
	}

	@Override
	public void onAppClose() {
		EventBus.getDefault().unregister(this);
	}

	private void initialize() {
		// The routine check runs at once and then every hour.
		TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, AlarmManager.INTERVAL_HOUR, new Runnable() {
			@Override
			public void run() {
				EventBus.getDefault().post(new RoutineCheckEvent());
			}
		});
	}

	/**
	 * True when more than 30 minutes have passed since last_battery_save; a missing value reads as
	 * 0, so a device with no recorded save qualifies.
	 */
	public boolean canBatterySave() {
		long battery_save_interval = System.currentTimeMillis()
		        - AppPrefs.getLong("last_battery_save", 0);
		return (battery_save_interval > AlarmManager.INTERVAL_HALF_HOUR);
	}

	/**
	 * EventBus runs onEventAsync handlers on a background thread, so these scan and network steps
	 * stay off the main thread; the boost app list result is ignored.
	 */
	public void onEventAsync(RoutineCheckEvent event) {
		RetentionReporter.reportRetention();
		JunkPreScanManager.getInstance().tryPreScanJunk();
		initPassiveBaseTime();
		updateHotDot();
		ServerConfigManager.getInstance().tryRefreshServerConfig();
		AppListManager.getInstance().getShouldBoostAppList(false, new AppListManager.ResultListener() {

			@Override
			public void onResult(Object o) {
			}
		});
	}

	public void onEventAsync(NameHolder event) {
		if (!event.name.equals(ApplicationEx.getInstance().getPackageName())) {
			if (!PackageUtils.isSystemApp(event.name)) {
				NotificationHelper.getInstance().sendInstalledAppSecurityCheckNotification(event.name);
			}
		}
	}

	/**
	 * The daily stamp is written before last_junk_clean is checked, so a day with a clean already
	 * done still uses up that day's single notification chance.
	 */
	public void onEventAsync(LongHolder event) {
		if (!MainActivity.isAlive) {
			long last_time = AppPrefs.getLong("last_pre_scan_junk_notify_time", 0);
			if (!DateUtils.isToday(last_time)) {
				AppPrefs.setLong("last_pre_scan_junk_notify_time", System.currentTimeMillis());
				long lastClean = AppPrefs.getLong("last_junk_clean", 0);
				if (!DateUtils.isToday(lastClean)) {
					NotificationHelper.getInstance().sendJunkCleanNotification(event.value);
				}
			}
		}
	}

	/**
	 * Needs 30% or less, over two hours (7,200,000 ms) since the last low-power notice, and
	 * canBatterySave; the stamp moves only when a notice is sent, so 25% at 10:00 after a 09:00
	 * notice does nothing.
	 */
	public void onEventAsync(BatteryState event) {
		if (event.batteryPercent() <= 30) {
			if (System.currentTimeMillis()
			        - AppPrefs.getLong("notification_time_low_power", 0) > 1000 * 60 * 60 * 2) {
				if (canBatterySave()) {
					AppPrefs.setLong("notification_time_low_power", System.currentTimeMillis());
					NotificationHelper.getInstance().sendBatteryLowPowerNotification();
				}
			}
		}
	}

	public void onEventAsync(ItemHolder event) {
		NotificationHelper.getInstance().sendNetWorkOccupantNotification(event.item.packageName);
	}

	/**
	 * Sets today's base time inside a 9:00 to 21:00 window from getTodayZeroTime. At 07:30 it
	 * lands in 9:00–12:00; at 14:00 in 14:00–15:00. After 21:00 the current time is stored and no
	 * alarm is set.
	 */
	private void initPassiveBaseTime() {
		long lastTime = AppPrefs.getLong("passive_base_time", 0);
		if (!DateUtils.isToday(lastTime)) {
			long earliestTime = DateUtils.getTodayZeroTime() + (1000 * 60 * 60 * 9);
			long latestTime = DateUtils.getTodayZeroTime() + (1000 * 60 * 60 * 21);
			long nowTime = System.currentTimeMillis();
			if (nowTime > latestTime) {
				AppPrefs.setLong("passive_base_time", nowTime);
			} else {
				long passiveBaseTime = 0;
				if (nowTime < earliestTime) {
					passiveBaseTime = earliestTime + (long) (Math.random() * 3 * 60 * 60 * 1000);
				} else {
					passiveBaseTime = nowTime + (long) (Math.random() * 60 * 60 * 1000);
				}
				AppPrefs.setLong("passive_base_time", passiveBaseTime);
				Logger.d("active_notification",
				        "passive active base time: " + DateUtils.getTimeString(passiveBaseTime));
	
				scheduleBoostAlarm();
				scheduleBatterySaveAlarm();
				scheduleHighCpuAlarm();
			}
		}
	}

	private void updateHotDot() {
		if (!MainActivity.isAlive) {
			if (HotDotHelper.shouldShowHotDot()) {
				int feature = HotDotHelper.getHotDotFeature();
				if (feature != 0) {
					HotDotHelper.setLastHotDotInfo(feature);
				}
			}
		}
	}

	/**
	 * Uses the current moment as base, ignoring the 9:00 to 21:00 window.
	 */
	public void doSecondPassiveActiveJob() {
		long passiveBaseTime = System.currentTimeMillis();
		AppPrefs.setLong("passive_base_time", passiveBaseTime);
		Logger.d("active_notification",
		        "second passive active base time: " + DateUtils.getTimeString(passiveBaseTime));

		scheduleBoostAlarm();
		scheduleBatterySaveAlarm();
		scheduleHighCpuAlarm();
	}

	/**
	 * Fires one to two hours after the base time, e.g. base 10:00 gives 11:00–12:00. Code 16 is
	 * both request code and alarm_type; AlarmManager replaces an alarm with a matching
	 * PendingIntent, so a later call moves this alarm instead of adding one.
	 */
	private void scheduleBoostAlarm() {
		long boostTime = AppPrefs.getLong("passive_base_time", 0)
		        + (long) ((1 + Math.random()) * 60 * 60 * 1000);
		String time_string = DateUtils.getTimeString(boostTime);
		AlarmManager am = (AlarmManager) ApplicationEx.getInstance()
		        .getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("wolf.turbo.maxboost.security.booster.action.alarm");
		intent.putExtra("alarm_type", 16);
		PendingIntent boostIntent = PendingIntent
		        .getBroadcast(ApplicationEx.getInstance(), 16, intent,
		                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, boostTime, boostIntent);
		AppPrefs.setLong("notification_time_boost", boostTime);
		Logger.d("active_notification", "send boost alarm: " + time_string);
	}

	/**
	 * Skipped when last_battery_save falls on today; otherwise fires two to three hours after the
	 * base (10:00 gives 12:00–13:00) under code 32, so it never replaces the boost alarm.
	 */
	private void scheduleBatterySaveAlarm() {
		long lastTime = AppPrefs.getLong("last_battery_save", 0);
		if (!DateUtils.isToday(lastTime)) {
			long batterySaveTime = AppPrefs.getLong("passive_base_time", 0)
			        + (long) ((2 + Math.random()) * 60 * 60 * 1000);
			String time_string = DateUtils.getTimeString(batterySaveTime);
			AlarmManager am = (AlarmManager) ApplicationEx.getInstance()
			        .getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent("wolf.turbo.maxboost.security.booster.action.alarm");
			intent.putExtra("alarm_type", 32);
			PendingIntent batterySaveIntent = PendingIntent
			        .getBroadcast(ApplicationEx.getInstance(), 32, intent,
			                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			am.set(AlarmManager.RTC_WAKEUP, batterySaveTime, batterySaveIntent);
			AppPrefs.setLong("one_tap_save_battery_time", batterySaveTime);
			Logger.d("active_notification", "send OneTapSaveBattery: " + time_string);
		}
	}

	/**
	 * Skipped when high CPU use was stamped today; fires four to five hours after the base (10:00
	 * gives 14:00–15:00) under code 64.
	 */
	private void scheduleHighCpuAlarm() {
		long lastTime = AppPrefs.getLong("last_cpu_much_usage_time", 0);
		if (!DateUtils.isToday(lastTime)) {
			long cpuBusyTime = AppPrefs.getLong("passive_base_time", 0)
			        + (long) ((4 + Math.random()) * 60 * 60 * 1000);
			String time_string = DateUtils.getTimeString(cpuBusyTime);
			AlarmManager am = (AlarmManager) ApplicationEx.getInstance()
			        .getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent("wolf.turbo.maxboost.security.booster.action.alarm");
			intent.putExtra("alarm_type", 64);
			PendingIntent cpuIntent = PendingIntent.getBroadcast(ApplicationEx.getInstance(),
			        64, intent,
			        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

			am.set(AlarmManager.RTC_WAKEUP, cpuBusyTime, cpuIntent);
			AppPrefs.setLong("notification_time_cpu_busy", cpuBusyTime);
			Logger.d("active_notification", "send high cpu alarm: " + time_string);
		}
	}
}
