/*
 * Application singleton that does heavy setup only in the main process. It starts background tasks
 * and initialises the database, junk-cleaning, analytics and power-save libraries. Processes whose
 * name contains ':' skip that work, but attachBaseContext still hands every process a two-process
 * daemon configuration. It keeps a queue of close listeners that releaseResources notifies from
 * onTerminate. It also offers helpers that launch an installed app or open its store page.
 */
package wolf.turbo.maxboost.security.booster.app;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.battery.manager.PowerSaveManager;
import com.battery.manager.PowerSaveCallback;
import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.garbage.api.JunkCleanApi;
import com.garbage.api.JunkCleanManager;
import com.garbage.api.JunkScanManager;
import com.third.marsdaemon.DaemonClient;
import com.third.marsdaemon.DaemonConfigurations;

import java.util.concurrent.ConcurrentLinkedQueue;

import thirdparty.daemon.BaseRunReceiver;
import thirdparty.daemon.DaemonService;
import thirdparty.daemon.RemoteRunReceiver;
import thirdparty.daemon.RemoteService;

import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.task.action.ProblemCleanupAction;
import wolf.turbo.maxboost.security.booster.d.a.PackageFilter;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.log.RetentionReporter;
import wolf.turbo.maxboost.security.booster.applock.AppInfoManager;
import wolf.turbo.maxboost.security.booster.applock.AppListManager;
import wolf.turbo.maxboost.security.booster.applock.ForegroundAppMonitor;
import wolf.turbo.maxboost.security.booster.applock.JunkPreScanManager;
import wolf.turbo.maxboost.security.booster.applock.ReceiverRegistry;
import wolf.turbo.maxboost.security.booster.applock.ServiceStarter;
import wolf.turbo.maxboost.security.booster.applock.ServerConfigManager;
import wolf.turbo.maxboost.security.booster.applock.BatteryMonitor;
import wolf.turbo.maxboost.security.booster.util.Analytics;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;
import wolf.turbo.maxboost.security.booster.util.ProcessHelper;

public class ApplicationEx extends Application {
    /**
     * Captured when the object is constructed, which is before attachBaseContext and onCreate;
     * returned unchanged by getInitialTime.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * Null until onCreate assigns it, so getInstance callers depend on onCreate having already
     * run.
     */
    private static ApplicationEx instance;

    /**
     * A concurrent queue lets listeners register from any thread while releaseResources iterates
     * over it.
     */
    private ConcurrentLinkedQueue<AppCloseListener> activityListeners = new ConcurrentLinkedQueue<>();

    private DaemonClient daemonClient;

    /**
     * Launches the fixed package when it has a launcher intent; otherwise opens its store listing.
     */
    public void onClickCooler(Activity activity) {
        if (!openApp(activity, "com.ascal.phonecoolermaster.cpucooler")) {
            goToMarket(activity, "com.ascal.phonecoolermaster.cpucooler");
        }
    }

    /**
     * Returns false when no launch intent exists, for example the app is absent or has no launcher
     * entry, or when starting it throws ActivityNotFoundException.
     */
    public boolean openApp(Activity activity, String packageName) {
        boolean used;
        PackageManager pm = getPackageManager();
        try {
            Intent i = pm.getLaunchIntentForPackage(packageName);
            if (i != null) {
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK starts the target in its own task instead of stacking it on the
                // caller's.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
                used = true;
            } else used = false;
        } catch (ActivityNotFoundException e) {
            used = false;
        }
        return used;
    }

    public void goToMarket(Activity activity, String packageName) {
        try {
            // Tries the market: scheme first; if no activity handles it, the catch retries with
            // the web URL for the same package id.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static ApplicationEx getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // An empty process name counts as the main process; a name like "pkg:daemon" returns
        // early, while plain "pkg" runs initWork.
        String name = ProcessHelper.getCurrentProcessName(this);
        // Secondary processes skip the init work
        if (!TextUtils.isEmpty(name) && name.contains(":")) {
            Logger.d("app_init", "Application-jump-doInitWork");
            return;
        }
        initWork();
        Logger.d("app_init", "Application-doInitWork");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so the daemon client is configured in every
        // process, including those that skip initWork.
        daemonClient = new DaemonClient(buildDaemonConfig());
        daemonClient.onAttachBaseContext(base);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        releaseResources();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        PackageUtils.releaseIconCache();
    }

    private DaemonConfigurations buildDaemonConfig() {
        // Each entry pairs a process name with a service and a receiver class; the two entries
        // name the ":base" and ":daemon" processes, and the third argument is null.
        DaemonConfigurations.DaemonConfiguration configuration1 = new DaemonConfigurations.DaemonConfiguration(
                "wolf.turbo.maxboost.security.booster:base",
                RemoteService.class.getCanonicalName(),
                BaseRunReceiver.class.getCanonicalName());

        DaemonConfigurations.DaemonConfiguration configuration2 = new DaemonConfigurations.DaemonConfiguration(
                "wolf.turbo.maxboost.security.booster:daemon",
                DaemonService.class.getCanonicalName(),
                RemoteRunReceiver.class.getCanonicalName());

        return new DaemonConfigurations(configuration1, configuration2, null);
    }

    public void addListener(AppCloseListener listener) {
        // A listener already in the queue by equals() is not added again.
        if (!activityListeners.contains(listener)) {
            activityListeners.add(listener);
        }
    }

    private void initWork() {
        scheduleInitTasks();
        initLibraries();
    }

    private void scheduleInitTasks() {
        // A zero delay queues the work without waiting; the result listener ignores its argument.
        TaskScheduler.schedule(0, new Runnable() {
            @Override
            public void run() {
                AppListManager.getInstance().getShouldBoostAppList(false, new AppListManager.ResultListener() {
                    @Override
                    public void onResult(Object param) {
                    }
                });
                ServiceStarter.startAllServiceIfNeed(ApplicationEx.instance);
                RetentionReporter.reportRetention();

                JunkPreScanManager.getInstance().tryPreScanJunk();
            }
        });

        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                JunkCleanApi.getInstance(ApplicationEx.getInstance()).doInitWork();
                // The whitelist is the same PackageFilter.knownPackages list that initLibraries
                // passes first to PowerSaveManager.
                JunkCleanApi.getInstance(ApplicationEx.getInstance()).setWhiteList(PackageFilter.knownPackages);
            }
        });

        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                new ProblemCleanupAction().start();
                AppInfoManager.getInstance().getInstalledAppMap();
            }
        });
    }

    private void initLibraries() {
        Analytics.initStatisticSys();
        // ActiveAndroid must be initialised before any model access; this creates or opens
        // "power_antivirus.db" at schema version 2.
        Configuration conf = new Configuration.Builder(this)
                .setDatabaseName("power_antivirus.db")
                .setDatabaseVersion(2).create();
        ActiveAndroid.initialize(conf);

        // These getInstance calls create the singletons eagerly on the thread running onCreate,
        // instead of on first use.
        JunkScanManager.getInstance(getInstance());
        JunkCleanManager.getInstance(getInstance());
        JunkCleanApi.getInstance(getInstance());

        ServerConfigManager.getInstance();
        BatteryMonitor.getInstance();
        ReceiverRegistry.getInstance();

        PowerSaveManager.getInstance(getApplicationContext()).init(
                PackageFilter.knownPackages,
                PackageFilter.allPackages,
                new PowerSaveCallbackImpl());
    }

    public long getInitialTime() {
        return startTime;
    }

    private void releaseResources() {
        // Listeners are notified in registration order, before ActiveAndroid.dispose, so they can
        // still reach the database; the queue is cleared afterwards.
        for (AppCloseListener listener : activityListeners) {
            listener.onAppClose();
        }
        activityListeners.clear();
        ActiveAndroid.dispose();
    }

    public SharedPreferences getGlobalSettingPreference() {
        // A named private preferences file, separate from the preferences AppPrefs stores.
        return getSharedPreferences("com.mobilesecurity.antivirus_preferences", Context.MODE_PRIVATE);
    }

    public interface AppCloseListener {
        void onAppClose();
    }

    /**
     * Reports battery protection as always disabled to the power-save library and delegates
     * top-activity lookup to ForegroundAppMonitor.
     */
    private class PowerSaveCallbackImpl implements PowerSaveCallback {
        @Override
        public boolean isBatteryProtectEnable() {
            return false;
        }

        @Override
        public String getTopActivityWithoutCheckPermission(Context context) {
            return ForegroundAppMonitor.getTopActivityWithoutCheckPermission(context);
        }
    }
}
