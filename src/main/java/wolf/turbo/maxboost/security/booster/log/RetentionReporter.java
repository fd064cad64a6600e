/*
 * Sends a retention report and an activity report, each when the day stored in AppPrefs differs
 * from today's. Each report kind keeps its own sending flag, failure count and pending action. A
 * failed attempt schedules a retry whose delay grows by five minutes per failure, and success
 * clears the flag, the count and the action.
 */
package wolf.turbo.maxboost.security.booster.log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.task.action.Action;
import wolf.turbo.maxboost.security.booster.task.action.ActivityReportAction;
import wolf.turbo.maxboost.security.booster.task.action.RetentionReportAction;
import wolf.turbo.maxboost.security.booster.util.DateUtils;

public class RetentionReporter {

	private static Action retentionRequest;
	private static Action activityRequest;

	private static AtomicBoolean retentionSending = new AtomicBoolean(false);
	private static AtomicBoolean activitySending = new AtomicBoolean(false);
	private static AtomicInteger retentionFailCount = new AtomicInteger(0);
	private static AtomicInteger activityFailCount = new AtomicInteger(0);

	public static void reportRetention() {
		int lastRetentionDay = AppPrefs.getInt("retention_day", 0);

		// Runs once, on the first call: if a retention day was already stored,
		// quick_charging_enable is set true; the judged flag keeps this from running again.
		if (!AppPrefs.getBoolean("judged_charging_enable", false)) {
			if (lastRetentionDay != 0) {
				AppPrefs.setBoolean("quick_charging_enable", true);
			}
			AppPrefs.setBoolean("judged_charging_enable", true);
		}

		if (lastRetentionDay != DateUtils.getTodayDayInYear()) {
			sendRetentionRequest();
		}
	}

	public static void reportActivity() {
		int lastActivityDay = AppPrefs.getInt("activity_day", 0);
		if (lastActivityDay != DateUtils.getTodayDayInYear()) {
			sendActivityRequest();
		}
	}

	private static void sendRetentionRequest() {
		// The flag stays true through every retry and clears only on success, so calls made during
		// a retry sequence start no new request.
		if (!retentionSending.get()) {
			retentionSending.set(true);
			retentionRequest = new RetentionReportAction().setCallback(new RetentionReportAction.RetentionReportCallback() {

				@Override
				public void postFinish(boolean success) {
					Logger.d("RemoteLog", "sendRetentionRequest:" + success);
					if (success) {
						retentionSending.set(false);
						retentionFailCount.set(0);
						retentionRequest = null;
					} else {
						retentionFailCount.getAndIncrement();
						// Delay is 5 minutes after the first failure, 10 after the second, 15
						// after the third.
						retentionRequest.startDelay(retentionFailCount.get() * 5L * 60 * 1000);
					}

				}
			});
			// This line runs only when no sequence is active, and success resets the count, so the
			// first attempt starts with zero delay.
			retentionRequest.startDelay(retentionFailCount.get() * 5L * 60 * 1000);
		}
	}

	/**
	 * Same scheme as sendRetentionRequest with separate state, so the two reports retry
	 * independently.
	 */
	private static void sendActivityRequest() {
		if (!activitySending.get()) {
			activitySending.set(true);
			activityRequest = new ActivityReportAction().setCallback(new ActivityReportAction.ActivityReportCallback() {

				@Override
				public void postFinish(boolean success) {
					Logger.d("RemoteLog", "sendActivityRequest:" + success);
					if (success) {
						activitySending.set(false);
						activityFailCount.set(0);
						activityRequest = null;
					} else {
						activityFailCount.getAndIncrement();
						activityRequest.startDelay(activityFailCount.get() * 5L * 60 * 1000);
					}

				}
			});
			activityRequest.startDelay(activityFailCount.get() * 5L * 60 * 1000);
		}
	}
}
