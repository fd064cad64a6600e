/*
 * Keeps an ongoing, non-clearable foreground notification whose custom view shows memory boost,
 * CPU, storage clean, battery and network-speed status, rebuilt every 8 seconds. onCreate waits
 * 500 ms, then builds the notification, starts the repeating refresh and subscribes to EventBus,
 * where StartToolbarRefreshEvent and StopToolbarRefreshEvent resume or pause that refresh. Each
 * refresh runs buildRemoteViews, which reads live memory, storage, CPU and battery figures plus
 * timestamps saved in AppPrefs to choose normal or warning icons. It also draws the battery bar
 * and CPU ring from an off-screen layout into bitmaps. Each section sends its own broadcast action
 * when tapped.
 */
package wolf.turbo.maxboost.security.booster.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import de.greenrobot.event.EventBus;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.activity.MainActivity;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.BatteryMonitor;
import wolf.turbo.maxboost.security.booster.applock.CleanListManager;
import wolf.turbo.maxboost.security.booster.applock.MonitorManager;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.log.CallerInfo;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.home.clean.HomePage;
import wolf.turbo.maxboost.security.booster.model.event.StartToolbarRefreshEvent;
import wolf.turbo.maxboost.security.booster.model.event.StopToolbarRefreshEvent;
import wolf.turbo.maxboost.security.booster.util.BatteryUtils;
import wolf.turbo.maxboost.security.booster.util.DateUtils;
import wolf.turbo.maxboost.security.booster.util.DimenUtil;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.util.LanguageManager;
import wolf.turbo.maxboost.security.booster.util.MemoryUtil;
import wolf.turbo.maxboost.security.booster.util.ProcessHelper;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.view.CircleProgressBar;
import wolf.turbo.maxboost.security.booster.view.PowerBoostProgressBar;

public class ForegroundToolBarService extends Service {

    /**
     * Off-screen layout inflated on the first buildRemoteViews call and kept for the service's
     * life; createCpuCircle reads it, so it may only run after that inflation.
     */
    private View toolbarView;
    /**
     * Created in setForegroundMode; until then the refresh task skips its update.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Battery bar bitmap kept between refreshes and redrawn only when it is null or the percent
     * differs from lastBatteryPercent, which starts at 0.
     */
    private Bitmap batteryBitmap;
    private int lastBatteryPercent;
    private int storagePercent;
    private int memoryPercent;
    /**
     * CPU percent of the previous build; createCpuCircle invalidates the ring only when the new
     * value differs.
     */
    private int lastCpuPercent;
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    private final int boostIntervalMs = 12 * 60 * 60 * 1000;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms. This is the staleness limit for the boost, battery, CPU and
     * tap checks.
     */
    private final int checkIntervalMs = 30 * 60 * 1000;

    @Override
    public void onCreate() {
        super.onCreate();
        // Setup runs 500 ms after creation, in this order: the refresh task reuses the builder
        // made by setForegroundMode and skips its update while that builder is null.
        TaskScheduler.schedule(500, new Runnable() {
            @Override
            public void run() {
                setForegroundMode(true);
                startRefresh();
                EventBus.getDefault().register(ForegroundToolBarService.this);
            }
        });
        Logger.d("app_init", CallerInfo.getFileLineMethod(1));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind to this service.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        stopRefresh();
        // Unregisters from EventBus, stops the refresh and then starts a fresh instance, so
        // destroying this service leads straight to a restart.
        startService(new Intent(this, ForegroundToolBarService.class));
    }

    /**
     * Pauses the periodic rebuild; the notification keeps its last content until a refresh runs
     * again.
     */
    public void onEventMainThread(StopToolbarRefreshEvent event) {
        stopRefresh();
    }

    /**
     * Reschedules the same refresh task, which runs at once because its initial delay is 0.
     */
    public void onEventMainThread(StartToolbarRefreshEvent event) {
        startRefresh();
    }

    /**
     * Only the true branch builds a notification; false leaves foreground state, and
     * stopForeground(true) also removes the notification.
     */
    private void setForegroundMode(boolean foregroundMode) {

        if (foregroundMode) {
            Resources res = ApplicationEx.getInstance().getResources();
            Intent intent = IntentUtils.createActivityStartIntent(this, MainActivity.class);
            // Request code 0 and no flags; tapping the notification body fires the intent made for
            // MainActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ico_notify_small)
                    .setLargeIcon(BitmapFactory.decodeResource(res,
                            R.drawable.ic_launcher))
                    .setContentTitle(res.getText(R.string.app_name))
                    .setContentIntent(pendingIntent);

            final RemoteViews views = buildRemoteViews();

            notificationBuilder.setContent(views);
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
            Notification notification = notificationBuilder.getNotification();
            // The ongoing and no-clear flags stop the user from swiping the notification away.
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            boolean isTurkish = LanguageManager.get().getLanguage().equals("tr");
            // The id is 2 when the language is "tr" and 1 otherwise; the refresh task uses the
            // same rule, and the ids must match for refreshes to replace this notification rather
            // than post a second one.
            startForeground(isTurkish ? 2 : 1, notification);
        } else {
            stopForeground(true);
        }
    }

    private Runnable refreshTask;

    private void startRefresh() {
        // The task is made once and reused so stopRefresh can remove the same instance by
        // reference.
        if (refreshTask == null) {
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    RemoteViews views = buildRemoteViews();
                    // Calling startForeground again with the same id and a fresh content view
                    // updates the notification already shown.
                    if (notificationBuilder != null) {
                        notificationBuilder.setContent(views);
                        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
                        Notification notification = notificationBuilder.getNotification();
                        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                        boolean isTurkish = LanguageManager.get().getLanguage().equals("tr");
                        startForeground(isTurkish ? 2 : 1, notification);
                    }
                }
            };
        }
        // Runs with an initial delay of 0 and a period of 8000 ms.
        TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 8000, refreshTask);
    }

    private void stopRefresh() {
        // Removes the task by the reference created in startRefresh.
        TaskScheduler.removeScheduledTask(refreshTask);
    }

    /**
     * Draws the CPU ring for cpuPercent off-screen and returns it as a bitmap, using one color
     * pair when cpuNormal is true and another when it is false.
     */
    private Bitmap createCpuCircle(int cpuPercent, boolean cpuNormal, final boolean needDraw) {
        CircleProgressBar circleProgressBar = (CircleProgressBar) toolbarView.findViewById(R.id.tv_cpu_usage_progress);

        int lineColor = cpuNormal ?
                ResourceUtils.getColor(R.color.color_FF00C8C3) :
                ResourceUtils.getColor(R.color.color_FFFD5B5B);
        circleProgressBar.setCirclePaintColor(lineColor);
        circleProgressBar.setCircleProgressBgColor(cpuNormal ?
                ResourceUtils.getColor(R.color.color_3D56B2BA) :
                ResourceUtils.getColor(R.color.color_3DE5466C));
        circleProgressBar.setProgress(cpuPercent);
        circleProgressBar.setCircleWidth(ScreenUtils.dp2Px(4));
        // The ring is never attached to a window, so it is laid out by hand: 67 dp wide and 58 dp
        // tall, from top -4 dp to bottom 54 dp, converted to pixels. Without this it has no size
        // and the drawing cache has nothing to hold.
        circleProgressBar.layout(0, DimenUtil.dpToPx(-4, getResources()), DimenUtil.dpToPx(67, getResources()), DimenUtil.dpToPx(54, getResources()));
        circleProgressBar.setDrawingCacheEnabled(true);
        // needDraw is true only when the percent changed since the last build, which forces the
        // ring to redraw.
        if (needDraw) {
            circleProgressBar.invalidate();
        }
        // The bitmap is taken from the drawing cache before the cache is destroyed and turned off,
        // leaving the view ready for the next call.
        Bitmap bitmap = Bitmap.createBitmap(circleProgressBar.getDrawingCache(true));
        circleProgressBar.destroyDrawingCache();
        circleProgressBar.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Builds a fresh RemoteViews for the whole toolbar on every call, picks normal or warning
     * icons for each section, renders the battery and CPU bitmaps and wires six tap broadcasts. As
     * side effects it updates memoryPercent, storagePercent, lastBatteryPercent, lastCpuPercent
     * and batteryBitmap.
     */
    private RemoteViews buildRemoteViews() {
        // Runs first so the strings fetched below come out in the current language.
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.layout_foreground_tool_circle_bar_black);
        if (toolbarView == null) {
            toolbarView = LayoutInflater.from(this).inflate(R.layout.layout_notify_inflate_view, null);
        }

        boolean boostIsOk = true;
        long total = MemoryUtil.total();
        long used = total - MemoryUtil.available();
        int memoryPercent = 0;
        int keepBoostPromotion = AppPrefs.getKeepBoostPromotion();
        // Guards the division, so a total of 0 leaves the percent at 0. Example: total 4000 and
        // available 1000 give used 3000 and 75%, and a nonzero promotion cap of 60 lowers that to
        // 60.
        if (total != 0) {
            memoryPercent = (int) (used * 100 / total);
            if (keepBoostPromotion != 0) {
                memoryPercent = Math.min(memoryPercent, keepBoostPromotion);
                memoryPercent += (int) (Math.random() * 1.0);
            }
        }
        // Boost turns red only when memory is at or above HomePage.boostThreshold and
        // last_boost_time is at least 30 minutes old. A missing time reads as 0, which always
        // counts as old enough.
        if (memoryPercent >= HomePage.boostThreshold) {
            long boostTimeDiff = System.currentTimeMillis() - AppPrefs.getLong("last_boost_time", 0);
            if (boostTimeDiff >= checkIntervalMs) {
                boostIsOk = false;
            }
        }
        long lastBoostActionTime = AppPrefs.getLong("toolbar_boost_action_time", 0L);
        // When DateUtils.isToday accepts the saved toolbar boost tap time, the icon goes back to
        // normal whatever the memory reading.
        if (DateUtils.isToday(lastBoostActionTime)) {
            boostIsOk = true;
        }

        rv.setImageViewResource(R.id.iv_toolbar_boost,
                boostIsOk ? R.drawable.ico_toolbar_boost_normal : R.drawable.ico_toolbar_boost_red);
        // Resource id 0 leaves the warning badge without an image.
        rv.setImageViewResource(R.id.iv_toolbar_boost_warn,
                boostIsOk ? 0 : R.drawable.ico_toolbar_warn);

        this.memoryPercent = memoryPercent;
        boolean batteryIsOk = true;
        int ignoredAppCount = CleanListManager.ignoredApps.size();
        if (ignoredAppCount != 0) {
            long batterySaveTimeDiff = System.currentTimeMillis() - AppPrefs.getLong("last_battery_save", 0L);
            if (batterySaveTimeDiff >= checkIntervalMs) {
                batteryIsOk = false;
            }
        }
        boolean boostTimeNormal = true;
        long lastBoostTime = AppPrefs.getLong("toolbar_boost_action_time", 0);
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastBoostTime > checkIntervalMs) {
            boostTimeNormal = false;
        }
        // the battery warning is only kept while the boost item is fine and was not tapped recently
        if (batteryIsOk == false && !(boostIsOk == true && boostTimeNormal == false)) {
            batteryIsOk = true;
        }
        long lastBatteryActionTimestamp = AppPrefs.getLong("toolbar_battery_action_time", 0L);
        if (DateUtils.isToday(lastBatteryActionTimestamp)) {
            batteryIsOk = true;
        }
        Bitmap batteryBitmap = this.batteryBitmap;
        int batteryPercent = BatteryMonitor.availBatteryPercent();
        // Redraws only when the percent changed or nothing is cached yet. At 29% the bar and
        // toolbar icon get the warning variants; at 30% they get the normal ones.
        if (lastBatteryPercent != batteryPercent || batteryBitmap == null) {
            View view = toolbarView.findViewById(R.id.rel_battery_view);
            PowerBoostProgressBar powerBoostProgressBar = (PowerBoostProgressBar) view.findViewById(R.id.battery_progress);
            powerBoostProgressBar.setMaxProgress(100);
            if (batteryPercent < 30) {
                powerBoostProgressBar.setProgressColor(ResourceUtils.getColor(R.color.color_7AFD5B5B));
                rv.setImageViewResource(R.id.iv_toolbar_battery, R.drawable.ico_toolbar_battery_red);
            } else {
                powerBoostProgressBar.setProgressColor(ResourceUtils.getColor(R.color.color_7A00C858));
                rv.setImageViewResource(R.id.iv_toolbar_battery, R.drawable.ico_toolbar_battery_normal);
            }
            powerBoostProgressBar.setProgress(batteryPercent);
            // UNSPECIFIED specs let the detached view take the size it asks for, and layout then
            // applies that size so buildDrawingCache has bounds to draw into.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.invalidate();
            view.buildDrawingCache();
            // The cache bitmap is stored in the field and sent again on later builds until the
            // percent changes.
            batteryBitmap = view.getDrawingCache();
            this.batteryBitmap = batteryBitmap;
        }
        lastBatteryPercent = batteryPercent;
        if (batteryBitmap != null) {
            rv.setImageViewBitmap(R.id.iv_battery_progress, batteryBitmap);
        }

        boolean cleanIsOk = true;
        int usedStoragePercent = (int) ScreenUtils.storagePercent();

        // Clean turns red when storage use is at least 30% and last_junk_clean is 7,200,000 ms (2
        // hours) or more ago. For example, 45% used with a clean 3 hours earlier (10,800,000 ms)
        // gives a warning.
        if (!(ScreenUtils.storagePercent() < 30)) {
            long lastJunkCleanActionTimestamp = AppPrefs.getLong("last_junk_clean", 0L);
            if (System.currentTimeMillis() - lastJunkCleanActionTimestamp >= 7200000) {
                cleanIsOk = false;
            }
        }

        long boostActionTimeDiff = System.currentTimeMillis() - AppPrefs.getLong("toolbar_boost_action_time", 0L);
        boolean boostActionLongAgo;
        if (boostActionTimeDiff > checkIntervalMs) {
            boostActionLongAgo = true;
        } else {
            boostActionLongAgo = false;
        }

        // the clean warning is only kept while the boost item is fine and was not tapped recently
        if (!cleanIsOk && !(boostIsOk && boostActionLongAgo)) {
            cleanIsOk = true;
        }

        // A clean tap accepted by DateUtils.isToday overrides both checks above.
        long lastCleanActionTime = AppPrefs.getLong("toolbar_clean_action_time", 0L);
        if (DateUtils.isToday(lastCleanActionTime)) {
            cleanIsOk = true;
        }
        rv.setImageViewResource(R.id.iv_toolbar_clean,
                cleanIsOk ? R.drawable.ico_toolbar_clean_normal : R.drawable.ico_toolbar_clean_red);
        rv.setImageViewResource(R.id.iv_toolbar_clean_warn,
                cleanIsOk ? 0 : R.drawable.ico_toolbar_warn);

        storagePercent = usedStoragePercent;
        // CPU counts as high at 70% or more, but a last_cpu_much_usage_time under 30 minutes old
        // shows it as normal. For example, 85% with that time set 10 minutes (600,000 ms) ago
        // stays normal, while one set 60 minutes ago turns red.
        int cpuPercentage = ProcessHelper.getRealTimeCpuInfoWithFilter();
        boolean cpuNormal = cpuPercentage < 70;
        if (!cpuNormal) {
            long lastCpuHighTime = AppPrefs.getLong("last_cpu_much_usage_time", 0L);
            if (System.currentTimeMillis() - lastCpuHighTime >= checkIntervalMs) {
                cpuNormal = false;
            } else {
                cpuNormal = true;
            }
        }

        // Passing whether the value changed lets createCpuCircle skip invalidation when the ring
        // shows the same percent.
        Bitmap cpuBitmap = createCpuCircle(cpuPercentage, cpuNormal, lastCpuPercent != cpuPercentage);
        rv.setImageViewBitmap(R.id.iv_toolbar_cpu_circle, cpuBitmap);
        boolean isTurkish = LanguageManager.get().getLanguage().equals("tr");
        rv.setTextViewText(R.id.tv_cpu_percent, FormatUtils.formatLocaleInteger(cpuPercentage));
        rv.setTextColor(R.id.tv_cpu_percent, getResources().getColor(cpuNormal
                ? R.color.color_FF00C8C3
                : R.color.color_FFFD5B5B));
        rv.setImageViewResource(R.id.iv_toolbar_cpu_warn, cpuNormal
                ? 0
                : R.drawable.ico_toolbar_warn);
        // Exactly one of the two unit views gets the percent sign, chosen by whether the language
        // is "tr"; the other gets null text.
        rv.setTextViewText(R.id.tv_precent_unit_language_tr, isTurkish ? "%" : null);
        rv.setTextViewText(R.id.tv_precent_unit_language_others, isTurkish ? null : "%");
        rv.setTextColor(R.id.tv_precent_unit_language_tr, getResources().getColor(cpuNormal
                ? R.color.color_FF00C8C3
                : R.color.color_FFFD5B5B));
        rv.setTextColor(R.id.tv_precent_unit_language_others, getResources().getColor(cpuNormal
                ? R.color.color_FF00C8C3
                : R.color.color_FFFD5B5B));
        lastCpuPercent = cpuPercentage;
        // Index 0 is shown as the download speed and index 1 as the upload speed.
        String[] speeds = MonitorManager.instance().getTotalNetworkSpeedString();
        rv.setTextViewText(R.id.tv_toolbar_down_speed, speeds[0]);
        rv.setTextViewText(R.id.tv_toolbar_up_speed, speeds[1]);
        // Labels are set on every build so they follow the locale applied at the start of the
        // method.
        rv.setTextViewText(R.id.tv_boost, ResourceUtils.getString(R.string.toolbar_boost));
        rv.setTextViewText(R.id.tv_cpu, ResourceUtils.getString(R.string.toolbar_cpu));
        rv.setTextViewText(R.id.tv_clean, ResourceUtils.getString(R.string.toolbar_clean));
        rv.setTextViewText(R.id.tv_battery, ResourceUtils.getString(R.string.toolbar_battery));

        // Each section broadcasts its own action with a distinct request code from 1 to 6.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // CPU temperature extra below is refreshed on every build.
        rv.setOnClickPendingIntent(R.id.layout_boost, PendingIntent.getBroadcast(this, 1, new Intent("wolf.turbo.maxboost.security.booster.action.BOOST"), PendingIntent.FLAG_UPDATE_CURRENT));

        int cpuTemp = BatteryUtils.getDeviceTemperature(this);
        Intent cpuIntent = new Intent("wolf.turbo.maxboost.security.booster.action.CPU");
        // The tap carries the temperature read during the last build, not the value at tap time.
        cpuIntent.putExtra("org_temperature", cpuTemp);
        rv.setOnClickPendingIntent(R.id.layout_cpu, PendingIntent.getBroadcast(this, 2, cpuIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        rv.setOnClickPendingIntent(R.id.layout_clean, PendingIntent.getBroadcast(this, 3, new Intent("wolf.turbo.maxboost.security.booster.action.CLEAN"), PendingIntent.FLAG_UPDATE_CURRENT));

        rv.setOnClickPendingIntent(R.id.layout_security, PendingIntent.getBroadcast(this, 4, new Intent("wolf.turbo.maxboost.security.booster.action.SECURITY_SCAN"), PendingIntent.FLAG_UPDATE_CURRENT));

        rv.setOnClickPendingIntent(R.id.layout_battery, PendingIntent.getBroadcast(this, 5, new Intent("wolf.turbo.maxboost.security.booster.action.BATTERY"), PendingIntent.FLAG_UPDATE_CURRENT));

        rv.setOnClickPendingIntent(R.id.layout_network, PendingIntent.getBroadcast(this, 6, new Intent("wolf.turbo.maxboost.security.booster.action.NETWORK"), PendingIntent.FLAG_UPDATE_CURRENT));
        return rv;
    }


}
