/*
 * Tests ActiveNotificationScheduler's reminders end to end in a fresh process from
 * FreshProcess.start. Creating the scheduler stores passive_base_time in AppPrefs and arms
 * RTC_WAKEUP alarms. Each alarm's PendingIntent carries the alarm action with an alarm_type extra,
 * and the receiver uses that extra to pick which notification to post. The tests fire alarms
 * through the alarm helper, which sends the broadcast and idles the main looper. Work finished off
 * the main thread is waited for with FreshProcess.await. In these tests the notification ids match
 * the alarm types: 16 opens the boost result and 32 the battery screen.
 */
package wolf.turbo.maxboost.security.booster.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import wolf.turbo.maxboost.security.booster.FreshProcess;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.activity.BatterySaveActivity;
import wolf.turbo.maxboost.security.booster.activity.BoostResultActivity;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;

/** The reminders: the routine check arms the alarms, AlarmReceiver posts the notifications, a tap opens the screen. */
@RunWith(RobolectricTestRunner.class)
public class ActiveNotificationSchedulerTest {
    /**
     * One hour in milliseconds; the first test checks every alarm against windows measured in
     * whole hours from the base time.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private ApplicationEx app;

    @Before
    public void setUp() {
        app = FreshProcess.start();
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    /**
     * Sends the broadcast a fired alarm would send, then idles the main looper so the receiver has
     * run before the caller asserts.
     */
    private void alarm(int type) {
        app.sendBroadcast(new Intent("wolf.turbo.maxboost.security.booster.action.alarm").putExtra("alarm_type", type));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The intent saved in the PendingIntent is what a tap on the notification would start.
     */
    private Intent tapTarget(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void routineCheckArmsTheRemindersThatOpenTheirScreens() throws Exception {
        long start = System.currentTimeMillis();
        ActiveNotificationScheduler.getInstance();
        FreshProcess.await(() -> AppPrefs.getLong("passive_base_time", 0) != 0);
        long base = AppPrefs.getLong("passive_base_time", 0);
        // The scheduler behaves differently from hour 21 on, and the test cannot set the clock, so
        // it branches on the real hour.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 21) {
            // late in the day the base time is now and nothing is armed
            assertTrue(base >= start);
            assertTrue(alarms().isEmpty());
            alarm(128); // the second run arms them from now
            base = AppPrefs.getLong("passive_base_time", 0);
        } else {
            FreshProcess.await(() -> alarms().size() == 3);
            assertTrue(base >= start);
        }
        List<ScheduledAlarm> armed = alarms();
        assertEquals(3, armed.size());
        // Earliest trigger for each type: 16 from base+1h, 32 from base+2h, and any other type (64
        // here) from base+4h. Each alarm may land up to an hour after that; for example, with a
        // base of 10:00, type 32 must fire between 12:00 and 13:00.
        long[] from = {base + HOUR, base + 2 * HOUR, base + 4 * HOUR};
        for (ScheduledAlarm alarm : armed) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            int type = shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarm_type", 0);
            long earliest = from[type == 16 ? 0 : type == 32 ? 1 : 2];
            assertTrue(type + " at " + alarm.triggerAtTime,
                    alarm.triggerAtTime >= earliest && alarm.triggerAtTime <= earliest + HOUR);
        }

        // Sending every armed PendingIntent fires all three reminders at once; the notifications
        // are posted asynchronously, hence the await.
        for (ScheduledAlarm alarm : armed) {
            alarm.operation.send();
        }
        FreshProcess.await(() -> notification(16) != null && notification(32) != null);
        Notification boost = notification(16);
        assertEquals(BoostResultActivity.class.getName(), tapTarget(boost).getComponent().getClassName());
        assertTrue(tapTarget(boost).getBooleanExtra("back_to_main", false));
        // contentView is a RemoteViews, and apply inflates it into a real view so the shown text
        // can be read.
        View view = boost.contentView.apply(app, new FrameLayout(app));
        // no cleanable process is running: the count shown is the floor of 5
        assertTrue(((TextView) view.findViewById(R.id.tv_content)).getText().toString().contains("5"));
        assertEquals(BatterySaveActivity.class.getName(), tapTarget(notification(32)).getComponent().getClassName());
        // with no cleanable process the CPU reminder has nothing to name
        assertNull(notification(16384));
        // The skipped CPU reminder also leaves last_cpu_much_usage_time unset.
        assertEquals(0, AppPrefs.getLong("last_cpu_much_usage_time", 0));
    }

    @Test
    public void remindersSkipWhatWasDoneToday() throws Exception {
        // Marks boost and battery saving as done just now, before alarm type 128 re-arms the
        // reminders.
        AppPrefs.setLong("last_boost_time", System.currentTimeMillis());
        AppPrefs.setLong("last_battery_save", System.currentTimeMillis());
        alarm(128);
        // the battery was saved today, so its reminder is not armed
        Set<Integer> types = new HashSet<>();
        for (ScheduledAlarm alarm : alarms()) {
            types.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarm_type", 0));
        }
        // Only types 16 and 64 are armed; 32 is missing because of last_battery_save.
        assertEquals(new HashSet<>(Arrays.asList(16, 64)), types);

        // and a reminder that fires anyway is not shown for what was done today
        alarm(16);
        alarm(32);
        alarm(3); // unknown: only logged
        // An absence cannot be awaited, so a fixed pause gives background work time to post before
        // the looper is idled and the count read.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void lowBatteryNotifiesAtMostEveryTwoHours() throws Exception {
        // The scheduler must exist before the battery broadcast so that it is listening when the
        // level arrives.
        ActiveNotificationScheduler.getInstance();
        // A level of 25 out of 100 triggers low-battery notification 128.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 25).putExtra(BatteryManager.EXTRA_SCALE, 100));
        FreshProcess.await(() -> notification(128) != null);
        assertEquals(BatterySaveActivity.class.getName(), tapTarget(notification(128)).getComponent().getClassName());

        // Clearing the shown notification makes the later null check prove that nothing was
        // reposted, even though the level dropped to 24 within two hours.
        notifications().cancelAll();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 24).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notification(128));
    }
}
