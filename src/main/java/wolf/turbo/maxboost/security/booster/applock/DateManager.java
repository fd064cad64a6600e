/*
 * Posts a NewDayEvent on EventBus whenever the day of the year changes. It checks once an hour
 * through TaskScheduler and stores the last day seen in the last_date_check preference, so a
 * change is noticed across restarts. onAppClose removes the scheduled check.
 */
package wolf.turbo.maxboost.security.booster.applock;

import android.app.AlarmManager;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.holder.NewDayEvent;
import wolf.turbo.maxboost.security.booster.util.DateUtils;

public class DateManager implements ApplicationEx.AppCloseListener {
    private static DateManager instance = null;

    public static DateManager getInstance() {
        if (null == instance) {
            synchronized (DateManager.class) {
                if (null == instance) {
                    instance = new DateManager();
                }
            }
        }
        return instance;
    }

    private int lastDay;

    private DateManager() {
        // -100 means nothing is stored yet; today is then used, so the first run ever posts no
        // event.
        lastDay = AppPrefs.getInt("last_date_check", -100);
        if (lastDay == -100) {
            lastDay = DateUtils.getTodayDayInYear();
        }
        // The check runs immediately and then every hour, so a new day may be noticed up to an
        // hour late.
        TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, AlarmManager.INTERVAL_HOUR, dayChangeTask);
    }

    private Runnable dayChangeTask = new Runnable() {
        @Override
        public void run() {
            int today = DateUtils.getTodayDayInYear();
            // Any difference counts, so the year-end rollover from day 365 to day 1 also posts an
            // event.
            if (today != lastDay) {
                EventBus.getDefault().post(new NewDayEvent());
                AppPrefs.setInt("last_date_check", today);
                lastDay = today;
                Logger.debug("DateManager", "OnNewDayComing: " + lastDay);
            }
        }
    };

    @Override
    public void onAppClose() {
        TaskScheduler.removeScheduledTask(dayChangeTask);
    }
}
