/*
 * Long-lived background service that, when created, hands a batch of singleton startups to
 * TaskScheduler and then listens on the default EventBus for screen, touch and guide-dialog
 * events. Screen-on and screen-off events switch PowerSaveManager out of and into power-save mode
 * and start or stop MonitorManager. Screen-on also triggers an update check at most once per day.
 * The service cannot be bound, and it starts itself again when destroyed.
 */
package wolf.turbo.maxboost.security.booster.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

import com.battery.manager.PowerSaveManager;

import de.greenrobot.event.EventBus;

import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.password.UnlockTimer;
import wolf.turbo.maxboost.security.booster.log.CallerInfo;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.applock.ActiveNotificationScheduler;
import wolf.turbo.maxboost.security.booster.applock.LockCoverManager;
import wolf.turbo.maxboost.security.booster.applock.ChargingManager;
import wolf.turbo.maxboost.security.booster.applock.DateManager;
import wolf.turbo.maxboost.security.booster.applock.AppListManager;
import wolf.turbo.maxboost.security.booster.applock.ForegroundAppMonitor;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.MemoryCleaner;
import wolf.turbo.maxboost.security.booster.applock.MonitorManager;
import wolf.turbo.maxboost.security.booster.applock.BatteryChangeManager;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.util.LanguageManager;
import wolf.turbo.maxboost.security.booster.util.UpdateChecker;
import wolf.turbo.maxboost.security.booster.util.DateUtils;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.model.holder.ScreenOnEvent;
import wolf.turbo.maxboost.security.booster.model.holder.IgnoredEvent;
import wolf.turbo.maxboost.security.booster.model.holder.ShowGuideDialogEvent;
import wolf.turbo.maxboost.security.booster.model.holder.TouchState;
import wolf.turbo.maxboost.security.booster.model.holder.ScreenOffEvent;
import wolf.turbo.maxboost.security.booster.view.dialog.AuthorityGuideDialog;

public class LionWorkService extends Service {
    public LionWorkService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // initWork is queued before EventBus registration, so no screen or touch event reaches
        // this service before the background startup has been handed off.
        initWork();
        EventBus.getDefault().register(this);
        Logger.d("app_init", CallerInfo.getFileLineMethod(1));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns Service's default value, so the platform's default restart policy applies.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering before the restart stops the dying instance from receiving events
        // alongside the new one.
        EventBus.getDefault().unregister(this);
        // Starting a fresh instance from onDestroy brings the service back each time onDestroy
        // runs.
        startService(new Intent(this, LionWorkService.class));
    }

    /**
     * 初始化一些东西
     */
    private void initWork() {
        startBackgroundTasks();
        onInitDone();
    }

    private void startBackgroundTasks() {
        // Each getInstance call is made to create its singleton. All of them run in the order
        // written, inside the single Runnable passed to TaskScheduler.run.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                MemoryCleaner.getInstance();
                ActiveNotificationScheduler.getInstance();
                LockCoverManager.getInstance();
                startPowerMonitoring();
                ForegroundAppMonitor.getInstance();
                DateManager.getInstance();

                ChargingManager.getInstance();
                BatteryChangeManager.getInstance();
                AppListManager.getInstance();
                // Monitoring starts here only if the screen is already on; otherwise it waits for
                // the next ScreenOnEvent.
                if (ScreenUtils.isScreenOn()) {
                    MonitorManager.instance().startMonitor();
                }
            }
        });
    }

    private void startPowerMonitoring() {
        PowerSaveManager.getInstance(ApplicationEx.getInstance()).startStats();

        // Stats start either way, but power-save mode is entered at startup only when the screen
        // is off, matching the state a ScreenOffEvent would set.
        if (!ScreenUtils.isScreenOn()) {
            PowerSaveManager.getInstance(getApplicationContext()).enterPowerSaveStatus();
        }
    }

    private void onInitDone() {
    }

    /**
     * Under EventBus's onEventAsync convention this runs on a background thread, not the posting
     * thread. It reverses the screen-off handler: it leaves power save, may check for updates and
     * resumes monitoring.
     */
    public void onEventAsync(ScreenOnEvent event) {
        PowerSaveManager.getInstance(getApplicationContext()).exitPowerSaveStatus();
        checkUpdateIfNeeded();
        MonitorManager.instance().startMonitor();
    }

    public void onEventAsync(ScreenOffEvent event) {
        PowerSaveManager.getInstance(getApplicationContext()).enterPowerSaveStatus();
        MonitorManager.instance().stopMonitor();
    }

    public void onEventAsync(IgnoredEvent event) {
    }

    /**
     * onEventMainThread handlers run on the main thread, and each touch resets the unlock timer,
     * so the timer measures time since the last touch.
     */
    public void onEventMainThread(TouchState event) {
        //检测用户的解锁操作
        UnlockTimer.resetUnLockTime();
    }

    public void onEventMainThread(ShowGuideDialogEvent event) {
        // The locale is refreshed first so the dialog is built in the current language setting.
        LanguageManager.updateLocaleIfNeed(this);
        AuthorityGuideDialog dialog = new AuthorityGuideDialog(this);
        // A Service has no activity window, so the dialog gets the system-alert window type to be
        // shown from here; touches outside it do not dismiss it.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void checkUpdateIfNeeded() {
        long lastCheckDialogTime = AppPrefs.getLong("last_check_dialog_time", 0);
        long lastCheckNotifyTime = AppPrefs.getLong("last_check_notify_time", 0);
        // The check runs only when neither stored timestamp falls on today. The default 0 is never
        // today, so with no stored values the check runs. The call is posted to the UI thread
        // because this method is reached from the async screen-on handler.
        if (!DateUtils.isToday(lastCheckDialogTime) && !DateUtils.isToday(lastCheckNotifyTime)) {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UpdateChecker.getsInstance().checkUpdate(LionWorkService.this);
                }
            });
        }
    }

}
