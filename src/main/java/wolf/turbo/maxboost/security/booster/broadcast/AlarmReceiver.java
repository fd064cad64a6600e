/*
 * Dispatches the app's own alarm broadcasts by their integer "alarm_type" extra. The battery,
 * boost and high-CPU types each read a stored timestamp from AppPrefs and queue their notification
 * through TaskScheduler only when that time does not fall on today. Type 256 queues a scan-result
 * upload with no date check, type 128 runs a job on ActiveNotificationScheduler at once, and any
 * other value is logged as an error.
 */
package wolf.turbo.maxboost.security.booster.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.NotificationHelper;
import wolf.turbo.maxboost.security.booster.applock.UploadScanResultManager;
import wolf.turbo.maxboost.security.booster.applock.ActiveNotificationScheduler;
import wolf.turbo.maxboost.security.booster.util.DateUtils;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.log.Logger;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is compared with a fixed string, so a broadcast with any other action is
        // ignored.
        if (intent.getAction().equals("wolf.turbo.maxboost.security.booster.action.alarm")) {
            // A missing extra reads as 0, which matches no case and so ends up logged by the
            // default branch.
            int type = intent.getIntExtra("alarm_type", 0);
            switch (type) {
                case 32:
                    // The default 0 is the epoch, which is never today, so on first run with no
                    // stored time the notification is queued.
                    if (!DateUtils.isToday(AppPrefs.getLong("last_battery_save", 0))) {
                        // The notification call runs inside a Runnable handed to TaskScheduler
                        // with 0 as its first argument, not directly in onReceive.
                        TaskScheduler.schedule(0, new Runnable() {
                            @Override
                            public void run() {
                                NotificationHelper.getInstance().sendOneTapSaveBattery();
                            }
                        });
                    }
                    break;
                case 16:
                    if (!DateUtils.isToday(AppPrefs.getLong("last_boost_time", 0))) {
                        TaskScheduler.schedule(0, new Runnable() {
                            @Override
                            public void run() {
                                NotificationHelper.getInstance().sendBoostNotification();
                            }
                        });
                    }
                    break;
                case 64:

                    if (!DateUtils.isToday(AppPrefs.getLong("last_cpu_much_usage_time", 0))) {
                        TaskScheduler.schedule(0, new Runnable() {
                            @Override
                            public void run() {
                                NotificationHelper.getInstance().responseHighCpuAlarm();
                            }
                        });
                    }

                    break;
                // No date check here, so every alarm of this type queues another upload.
                case 256: {
                    TaskScheduler.schedule(0, new Runnable() {
                        @Override
                        public void run() {
                            UploadScanResultManager.initAndUpLoad();
                        }
                    });
                }
                break;
                case 128: {
                    // Unlike the other cases, this job is called directly on the receiving thread
                    // rather than through TaskScheduler.
                    ActiveNotificationScheduler.getInstance().doSecondPassiveActiveJob();
                }

                break;
                default:
                    Logger.error(new Exception("unrecognized alarm type:" + type));
            }
        }
    }
}
