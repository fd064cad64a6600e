/*
 * Builds and posts the app's status-bar alerts, one public sender per alert kind, each with a
 * custom RemoteViews layout and a one-shot PendingIntent. Most senders hand their work to
 * TaskScheduler.run; the Wi-Fi, one-tap battery and low-battery senders build and post on the
 * caller's thread. The private build*Views helpers fill a one- or two-line layout and return null
 * when there is nothing to show, and the caller then posts nothing and logs no analytics event.
 * Several senders throttle through AppPrefs, either with a per-day counter that resets when the
 * last send was not today or with a two-hour gap. Each kind posts under its own fixed notification
 * id, so a newer alert of one kind replaces the older one and leaves the other kinds in place.
 */
package wolf.turbo.maxboost.security.booster.applock;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat.Builder;
import android.text.Html;
import android.widget.RemoteViews;

import com.b.a.a.b_2;

import java.util.List;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.activity.BatteryInstantActivity;
import wolf.turbo.maxboost.security.booster.activity.BatterySaveActivity;
import wolf.turbo.maxboost.security.booster.activity.BoostResultActivity;
import wolf.turbo.maxboost.security.booster.activity.CoolerActivity;
import wolf.turbo.maxboost.security.booster.activity.CpuUsageListActivity;
import wolf.turbo.maxboost.security.booster.activity.JunkCleanActivity;
import wolf.turbo.maxboost.security.booster.activity.NetworkStatusActivity;
import wolf.turbo.maxboost.security.booster.activity.SecurityScanActivity;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.pojo.ProcessItem;
import wolf.turbo.maxboost.security.booster.util.Analytics;
import wolf.turbo.maxboost.security.booster.util.DateUtils;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.util.LanguageManager;
import wolf.turbo.maxboost.security.booster.util.MemoryUtils;
import wolf.turbo.maxboost.security.booster.util.NetworkUtils;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.StringUtils;
import wolf.turbo.maxboost.security.booster.util.ValidStringUtils;

/**
 * Process-wide singleton bound to the application context, so it can be called from anywhere
 * without an Activity.
 */
public class NotificationHelper {
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile NotificationHelper instance = null;
    /**
     * Fetched once in the constructor and left package-private so UpdateNotificationTask can post
     * through it.
     */
    NotificationManager notificationManager;
    /**
     * Always the application instance, so the PendingIntents and RemoteViews built here are never
     * tied to a short-lived Activity.
     */
    Context context;

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static NotificationHelper getInstance() {
        if (instance == null) {
            synchronized (ReceiverRegistry.class) {
                if (instance == null) {
                    instance = new NotificationHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Both fields come from ApplicationEx.getInstance(), so construction depends on that
     * application instance already being available.
     */
    public NotificationHelper() {
        this.context = ApplicationEx.getInstance();
        this.notificationManager = (NotificationManager) ApplicationEx.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The AppPrefs write, building and posting all happen later on the scheduled
     * UpdateNotificationTask, not on the caller's thread.
     */
    public void sendAppUpdateNotification(b_2 updateInfo) {
        TaskScheduler.run(new UpdateNotificationTask(this, updateInfo));
    }

    public void sendInstalledAppSecurityCheckNotification(final String packageName) {
        TaskScheduler.run(new Runnable() {
            public void run() {
                // scan_type 16 separates this new-app entry into SecurityScanActivity from the
                // Wi-Fi path, which passes 1. package_name travels with it.
                Intent intent = IntentUtils.createActivityStartIntent(NotificationHelper.this.context, SecurityScanActivity.class);
                intent.putExtra("scan_type", 16);
                intent.putExtra("package_name", packageName);
                intent.putExtra("parent_type", "\u5b89\u5168\u626b\u63cf-\u65b0\u88c5APP\u901a\u77e5\u70b9\u51fb");
                intent.putExtra("back_to_main", true);
                // The request code is the low 32 bits of the current time in milliseconds. Calls
                // in different milliseconds therefore get distinct PendingIntents, and
                // FLAG_UPDATE_CURRENT cannot overwrite the extras of one still shown.
                // FLAG_ONE_SHOT lets each intent fire only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(NotificationHelper.this.context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                RemoteViews remoteViews = NotificationHelper.this.buildAppCheckViews(packageName);
                // buildAppCheckViews returns null when the package has no label, for example one
                // already removed. Nothing is then logged or posted.
                if (remoteViews != null) {
                    Builder builder = new Builder(NotificationHelper.this.context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
                    // Each analytics event is wrapped in its own start/end session pair and sent
                    // only when a notification is about to be posted.
                    Analytics.onStartSession(ApplicationEx.getInstance());
                    Analytics.logEvent("\u901a\u77e5\u680f\u663e\u793a-\u65b0\u88c5APP\u5b89\u5168\u626b\u63cf");
                    Analytics.onEndSession(ApplicationEx.getInstance());
                    // Id 2048 is shared by every new-app alert, so a second install replaces the
                    // first alert rather than stacking.
                    NotificationHelper.this.notificationManager.notify(2048, builder.build());
                }
            }
        });
    }

    /**
     * size goes straight to buildJunkCleanViews, so zero or a negative value posts nothing.
     */
    public void sendJunkCleanNotification(final long size) {
        TaskScheduler.run(new Runnable() {
            public void run() {
                Intent intent = IntentUtils.createActivityStartIntent(NotificationHelper.this.context, JunkCleanActivity.class);
                intent.putExtra("parent_type", "\u5783\u573e\u6e05\u7406-\u9884\u626b\u63cf\u901a\u77e5\u70b9\u51fb");
                intent.putExtra("back_to_main", true);
                PendingIntent pendingIntent = PendingIntent.getActivity(NotificationHelper.this.context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                RemoteViews remoteViews = NotificationHelper.this.buildJunkCleanViews(size);
                if (remoteViews != null) {
                    Builder builder = new Builder(NotificationHelper.this.context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
                    Analytics.onStartSession(ApplicationEx.getInstance());
                    Analytics.logEvent("\u901a\u77e5\u680f\u663e\u793a-\u9884\u626b\u63cf\u901a\u77e5");
                    Analytics.onEndSession(ApplicationEx.getInstance());
                    // The junk alert posts under id 8192.
                    NotificationHelper.this.notificationManager.notify(8192, builder.build());
                }
            }
        });
    }

    public void sendBoostNotification() {
        TaskScheduler.run(new Runnable() {
            public void run() {
                Intent intent = IntentUtils.createActivityStartIntent(NotificationHelper.this.context, BoostResultActivity.class);
                intent.putExtra("parent_type", "\u52a0\u901f\u9875\u9762-\u901a\u77e5\u680f");
                intent.putExtra("back_to_main", true);
                PendingIntent pendingIntent = PendingIntent.getActivity(NotificationHelper.this.context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                // The locale is refreshed before any ResourceUtils string is read, so the texts
                // below come out in the app's chosen language.
                LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
                RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
                remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_boost);
                remoteViews.setTextViewText(R.id.tv_title, ResourceUtils.getString(R.string.notify_boost_title));
                remoteViews.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
                // Shows at least 5. Three cleanable processes display as 5, while twelve display
                // as 12.
                int count = Math.max(5, MemoryCleaner.getInstance().getCanCleanList(true, true).size());
                // The formatted resource is passed through Html.fromHtml, so any markup in the
                // string renders as styled text in the TextView.
                remoteViews.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_boost_content), FormatUtils.formatLocaleInteger(count))));
                NotificationHelper.this.setButtonBackground(remoteViews, R.id.tv_action, R.drawable.btn_red_selector_round100dp);
                remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.boost_do_boost));
                Builder builder = new Builder(NotificationHelper.this.context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
                Analytics.onStartSession(ApplicationEx.getInstance());
                Analytics.logEvent("\u901a\u77e5\u680f\u663e\u793a-\u52a0\u901f");
                Analytics.onEndSession(ApplicationEx.getInstance());
                // No throttle or null check applies here, so every call posts. Id 16 means a
                // repeat simply replaces the shown alert.
                NotificationHelper.this.notificationManager.notify(16, builder.build());
            }
        });
    }

    /**
     * Runs entirely on the caller's thread, including the AppPrefs read-modify-write of the daily
     * counter.
     */
    public void sendWifiSecurityCheckNotification(String ssid) {
        // With the default 0, or any time stamped on an earlier day, the counter drops back to 0
        // before it is read. This is what makes the cap per day.
        if (!DateUtils.isToday(AppPrefs.getLong("last_notification_wifi_check_time", 0))) {
            AppPrefs.setInt("notification_wifi_check_count", 0);
        }
        int count = AppPrefs.getInt("notification_wifi_check_count", 0);
        // at most three notifications per day
        if (count <= 2) {
            // The count and timestamp are stored before the notification is built, so this call is
            // charged against today's quota up front.
            AppPrefs.setInt("notification_wifi_check_count", count + 1);
            AppPrefs.setLong("last_notification_wifi_check_time", System.currentTimeMillis());
            Logger.d("wifi", "send notify now ...");
            Intent intent = IntentUtils.createActivityStartIntent(this.context, SecurityScanActivity.class);
            intent.putExtra("scan_type", 1);
            intent.putExtra("parent_type", "\u5b89\u5168\u626b\u63cf-WIFI\u63a5\u5165\u901a\u77e5\u70b9\u51fb");
            intent.putExtra("back_to_main", true);
            RemoteViews remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.layout_notify_common_two_line);
            remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_wifi);
            // The raw SSID is passed through ValidStringUtils.convertValidString before it is
            // measured and shown.
            String name = ValidStringUtils.convertValidString(ssid);
            // Long names are cut to fit the title. A 25-character name becomes its first 20
            // characters plus "...", 23 characters in total.
            if (name.length() > 20) {
                name = name.substring(0, 20) + "...";
            }
            remoteViews.setTextViewText(R.id.tv_title, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_wifi_check_title), name)));
            remoteViews.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
            remoteViews.setTextViewText(R.id.tv_content, ResourceUtils.getString(R.string.notify_wifi_check_content));
            remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notify_wifi_check));
            setButtonBackground(remoteViews, R.id.tv_action, R.drawable.btn_red_selector_round100dp);
            PendingIntent pendingIntent = PendingIntent.getActivity(this.context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            Builder builder = new Builder(this.context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
            Analytics.onStartSession(ApplicationEx.getInstance());
            Analytics.logEvent("\u901a\u77e5\u680f\u663e\u793a-WIFI\u5b89\u5168\u626b\u63cf");
            Analytics.onEndSession(ApplicationEx.getInstance());
            // Wi-Fi alerts share id 8 and replace each other.
            this.notificationManager.notify(8, builder.build());
        }
    }

    public void sendHighTemperatureNotification(final int temperature) {
        TaskScheduler.run(new Runnable() {
            public void run() {
                // at most once every two hours
                if (System.currentTimeMillis() - AppPrefs.getLong("high_temperature_time", 0) > 7200000) {
                    Intent intent = IntentUtils.createActivityStartIntent(NotificationHelper.this.context, CoolerActivity.class);
                    intent.putExtra("parent_type", "\u964d\u6e29\u9801\u9762-\u901a\u77e5\u680f");
                    intent.putExtra("back_to_main", true);
                    PendingIntent pendingIntent = PendingIntent.getActivity(NotificationHelper.this.context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                    LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
                    RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
                    remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_temperature);
                    remoteViews.setTextViewText(R.id.tv_notification_content, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_cooler_content), FormatUtils.formatLocaleInteger(temperature))));
                    remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notify_cooler_action));
                    Builder builder = new Builder(NotificationHelper.this.context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
                    Analytics.onStartSession(ApplicationEx.getInstance());
                    Analytics.logEvent("\u901a\u77e5\u680f\u663e\u793a-\u964d\u6e29\u901a\u77e5");
                    Analytics.onEndSession(ApplicationEx.getInstance());
                    NotificationHelper.this.notificationManager.notify(64, builder.build());
                    // The time is stored only after posting, so the two-hour gap runs from the
                    // last alert actually shown.
                    AppPrefs.setLong("high_temperature_time", System.currentTimeMillis());
                }
            }
        });
    }

    /**
     * No throttle and no scheduler are used; the notification is built and posted synchronously on
     * each call.
     */
    public void sendOneTapSaveBattery() {
        Intent intent = IntentUtils.createActivityStartIntent(this.context, BatterySaveActivity.class);
        intent.putExtra("parent_type", "\u7701\u7535\u9875\u9762-\u901a\u77e5\u680f-\u4e00\u952e\u7701\u7535");
        intent.putExtra("back_to_main", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
        remoteViews.setTextViewText(R.id.tv_notification_content, ResourceUtils.getString(R.string.notify_save_battery_content));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notify_save_battery_action));
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_battery);
        Builder builder = new Builder(this.context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
        Analytics.onStartSession(ApplicationEx.getInstance());
        Analytics.logEvent("\u901a\u77e5\u680f\u663e\u793a-\u4e00\u952e\u7701\u7535");
        Analytics.onEndSession(ApplicationEx.getInstance());
        // Uses id 32, apart from the low-battery alert's 128, so both can be visible at once even
        // though both open BatterySaveActivity.
        this.notificationManager.notify(32, builder.build());
    }

    /**
     * Same one-line layout and target as sendOneTapSaveBattery, but with its own texts,
     * parent_type and analytics event.
     */
    public void sendBatteryLowPowerNotification() {
        Intent intent = IntentUtils.createActivityStartIntent(this.context, BatterySaveActivity.class);
        intent.putExtra("parent_type", "\u7701\u7535\u9875\u9762-\u901a\u77e5\u680f-\u4f4e\u7535\u91cf\u901a\u77e5");
        intent.putExtra("back_to_main", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
        remoteViews.setTextViewText(R.id.tv_notification_content, ResourceUtils.getString(R.string.notify_low_battery_content));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notify_low_battery_action));
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_battery);
        Builder builder = new Builder(this.context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
        Analytics.onStartSession(ApplicationEx.getInstance());
        Analytics.logEvent("\u901a\u77e5\u680f\u663e\u793a-\u4f4e\u7535\u91cf\u901a\u77e5");
        Analytics.onEndSession(ApplicationEx.getInstance());
        // Low-battery alerts replace each other under id 128.
        this.notificationManager.notify(128, builder.build());
    }

    public void sendBatteryDrainFastNotification(final String packageName) {
        // Same per-day reset as the Wi-Fi alert, kept under separate AppPrefs keys so each kind
        // has its own quota.
        if (!DateUtils.isToday(AppPrefs.getLong("last_notification_battery_drain_time", 0))) {
            AppPrefs.setInt("notification_battery_drain_count", 0);
        }
        int count = AppPrefs.getInt("notification_battery_drain_count", 0);
        // at most three notifications per day
        if (count <= 2) {
            // The quota is charged here, before the task runs. If buildBatteryDrainViews later
            // returns null for an unlabeled package, that slot is still used for the day.
            AppPrefs.setInt("notification_battery_drain_count", count + 1);
            AppPrefs.setLong("last_notification_battery_drain_time", System.currentTimeMillis());
            TaskScheduler.run(new Runnable() {
                public void run() {
                    Intent intent = IntentUtils.createActivityStartIntent(NotificationHelper.this.context, BatteryInstantActivity.class);
                    intent.putExtra("parent_type", "\u5b9e\u65f6\u8017\u7535-\u5feb\u901f\u8017\u7535\u901a\u77e5\u70b9\u51fb");
                    intent.putExtra("back_to_main", true);
                    PendingIntent pendingIntent = PendingIntent.getActivity(NotificationHelper.this.context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                    // Besides building the views, this call records the package and time in
                    // AppPrefs, but only when the package has a label.
                    RemoteViews remoteViews = NotificationHelper.this.buildBatteryDrainViews(packageName);
                    if (remoteViews != null) {
                        Builder builder = new Builder(NotificationHelper.this.context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
                        Analytics.onStartSession(ApplicationEx.getInstance());
                        Analytics.logEvent("\u901a\u77e5\u680f\u663e\u793a-\u5feb\u901f\u8017\u7535\u901a\u77e5");
                        Analytics.onEndSession(ApplicationEx.getInstance());
                        // Fast-drain alerts share id 512.
                        NotificationHelper.this.notificationManager.notify(512, builder.build());
                    }
                }
            });
        }
    }

    public void sendNetWorkOccupantNotification(final String packageName) {
        // Per-day reset as above, under the network-specific keys.
        if (!DateUtils.isToday(AppPrefs.getLong("last_notification_network_high_time", 0))) {
            AppPrefs.setInt("notification_network_high_count", 0);
        }
        int count = AppPrefs.getInt("notification_network_high_count", 0);
        // at most three notifications per day
        if (count <= 2) {
            // As with the drain alert, the quota is charged before the task runs, so a later null
            // from buildNetworkViews still consumes a slot.
            AppPrefs.setInt("notification_network_high_count", count + 1);
            AppPrefs.setLong("last_notification_network_high_time", System.currentTimeMillis());
            TaskScheduler.run(new Runnable() {
                public void run() {
                    Intent intent = IntentUtils.createActivityStartIntent(NotificationHelper.this.context, NetworkStatusActivity.class);
                    intent.putExtra("parent_type", "\u5b9e\u65f6\u7f51\u901f-\u6d88\u8017\u7f51\u7edc\u5e26\u5bbd\u901a\u77e5\u70b9\u51fb");
                    // The network name is read when the task runs, not when the sender was called.
                    intent.putExtra("network_currnet_status", NetworkUtils.getNetworkName(NotificationHelper.this.context));
                    intent.putExtra("back_to_main", true);
                    // These prefs are written before the label check below, so they change even
                    // when no notification ends up posted.
                    AppPrefs.setString("network_high_use_package_name", packageName);
                    AppPrefs.setLong("last_high_network_use_time", System.currentTimeMillis());
                    PendingIntent pendingIntent = PendingIntent.getActivity(NotificationHelper.this.context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                    RemoteViews remoteViews = NotificationHelper.this.buildNetworkViews(packageName);
                    if (remoteViews == null) {
                        return;
                    }
                    Builder builder = new Builder(NotificationHelper.this.context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
                    Analytics.onStartSession(ApplicationEx.getInstance());
                    Analytics.logEvent("\u901a\u77e5\u680f\u663e\u793a-\u6d88\u8017\u7f51\u7edc\u5e26\u5bbd\u901a\u77e5");
                    Analytics.onEndSession(ApplicationEx.getInstance());
                    // Network-usage alerts share id 1024.
                    NotificationHelper.this.notificationManager.notify(1024, builder.build());
                }
            });
        }
    }

    /**
     * No quota or time gap is enforced here. Each call posts again if a suitable process is found.
     */
    public void responseHighCpuAlarm() {
        TaskScheduler.run(new Runnable() {
            public void run() {
                long mem = 0;
                String packageName = "";
                // Each call asks MemoryCleaner for a fresh list.
                List<ProcessItem> list = MemoryCleaner.getInstance().getCanCleanList(true, true);
                if (list.size() != 0) {
                    // pick the non-system process using the most memory
                    for (ProcessItem item : list) {
                        if (!PackageUtils.isSystemApp(item.name)) {
                            // The measured size is written back onto the list item itself. Only
                            // non-system processes are measured.
                            item.memory = MemoryUtils.getMemorySizebyPid(ApplicationEx.getInstance(), item.pid);
                            // Strict > means a process reading 0 is never picked and ties keep the
                            // earlier one. With sizes 40, 90, 90 the first 90 wins.
                            if (item.memory > mem) {
                                packageName = item.name;
                                mem = item.memory;
                            }
                        }
                    }
                    // packageName stays empty when every candidate is a system app or reads zero
                    // memory. No alert is posted then.
                    if (!StringUtils.isEmpty(packageName)) {
                        Intent intent = IntentUtils.createActivityStartIntent(NotificationHelper.this.context, CpuUsageListActivity.class);
                        intent.putExtra("parent_type", "\u5b9e\u65f6cpu-cpu\u9ad8\u8017\u901a\u77e5\u70b9\u51fb");
                        intent.putExtra("back_to_main", true);
                        PendingIntent pendingIntent = PendingIntent.getActivity(NotificationHelper.this.context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                        RemoteViews remoteViews = NotificationHelper.this.buildCpuViews(packageName);
                        if (remoteViews == null) {
                            return;
                        }
                        Builder builder = new Builder(NotificationHelper.this.context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
                        Analytics.onStartSession(ApplicationEx.getInstance());
                        Analytics.logEvent("\u901a\u77e5\u680f\u663e\u793a-cpu\u9ad8\u8017\u901a\u77e5");
                        Analytics.onEndSession(ApplicationEx.getInstance());
                        // The CPU alert posts under id 16384.
                        NotificationHelper.this.notificationManager.notify(16384, builder.build());
                        // The time and package are stored only after posting, unlike the network
                        // alert, which writes its prefs before its null check.
                        AppPrefs.setLong("last_cpu_much_usage_time", System.currentTimeMillis());
                        AppPrefs.setString("cpu_high_use_package_name", packageName);
                    }
                }
            }
        });
    }

    /**
     * Returns null when the package has no label, which cancels the alert. Otherwise the app's own
     * icon bitmap is shown with a red stop button.
     */
    private RemoteViews buildNetworkViews(String packageName) {
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        String appLabel = PackageUtils.getNameByPackage(packageName, false);
        if (StringUtils.isEmpty(appLabel)) {
            return null;
        }
        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
        remoteViews.setTextViewText(R.id.tv_title, ResourceUtils.getString(R.string.notify_network_harmful_title));
        remoteViews.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
        remoteViews.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_network_harmful_app_tips), appLabel)));
        remoteViews.setTextColor(R.id.tv_content, ResourceUtils.getColor(R.color.color_8F4E586A));
        remoteViews.setImageViewBitmap(R.id.iv_icon, PackageUtils.getPackageBitmapIcon(packageName));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.stop));
        remoteViews.setInt(R.id.tv_action, "setBackgroundResource", R.drawable.btn_red_selector_round100dp);
        return remoteViews;
    }

    /**
     * Same two-line layout and null rule as buildNetworkViews, but with a fixed CPU drawable in
     * place of the app's icon.
     */
    private RemoteViews buildCpuViews(String packageName) {
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        String appLabel = PackageUtils.getNameByPackage(packageName, false);
        if (StringUtils.isEmpty(appLabel)) {
            return null;
        }
        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
        remoteViews.setTextViewText(R.id.tv_title, ResourceUtils.getString(R.string.notify_cpu_harmful_title));
        remoteViews.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
        remoteViews.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_cpu_harmful_app_tips), appLabel)));
        remoteViews.setTextColor(R.id.tv_content, ResourceUtils.getColor(R.color.color_8F4E586A));
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_cpu);
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.stop));
        remoteViews.setInt(R.id.tv_action, "setBackgroundResource", R.drawable.btn_red_selector_round100dp);
        return remoteViews;
    }

    /**
     * Same null rule as the other per-app builders. Its AppPrefs writes happen only after a label
     * is found, so the stored package always names an app that was shown.
     */
    private RemoteViews buildBatteryDrainViews(String packageName) {
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        String appLabel = PackageUtils.getNameByPackage(packageName, false);
        if (StringUtils.isEmpty(appLabel)) {
            return null;
        }
        AppPrefs.setString("draining_fast_package_name", packageName);
        AppPrefs.setLong("last_drain_fast_time", System.currentTimeMillis());
        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
        remoteViews.setTextViewText(R.id.tv_title, ResourceUtils.getString(R.string.notify_battery_harmful_title));
        remoteViews.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
        remoteViews.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notification_battery_harmful_app_tips), appLabel)));
        remoteViews.setTextColor(R.id.tv_content, ResourceUtils.getColor(R.color.color_8F4E586A));
        remoteViews.setImageViewBitmap(R.id.iv_icon, PackageUtils.getPackageBitmapIcon(packageName));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.stop));
        setButtonBackground(remoteViews, R.id.tv_action, R.drawable.btn_red_selector_round100dp);
        return remoteViews;
    }

    /**
     * A size of 0 or less returns null at once, before the locale is refreshed or any view is
     * built.
     */
    private RemoteViews buildJunkCleanViews(long junksize) {
        if (junksize <= 0) {
            return null;
        }
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
        remoteViews.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_cleaner);
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.clean));
        // Green background for the clean button, where the warning alerts use red.
        setButtonBackground(remoteViews, R.id.tv_action, R.drawable.btn_green_selector_round100dp);
        // The size, formatted by FormatUtils.formatFileSize, is placed in the title, not the
        // content line.
        remoteViews.setTextViewText(R.id.tv_title, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_junk_pre_scan), FormatUtils.formatFileSize(this.context, junksize, true))));
        remoteViews.setTextColor(R.id.tv_content, ResourceUtils.getColor(R.color.color_8F4E586A));
        remoteViews.setTextViewText(R.id.tv_content, ResourceUtils.getString(R.string.notify_junk_pre_scan_content));
        return remoteViews;
    }

    /**
     * Returns null for a package without a label. Unlike the other builders, it does not refresh
     * the locale itself.
     */
    private RemoteViews buildAppCheckViews(String packageName) {
        String appLabel = PackageUtils.getNameByPackage(packageName, false);
        if (StringUtils.isEmpty(appLabel)) {
            return null;
        }
        RemoteViews remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.layout_notify_common_two_line);
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_security);
        remoteViews.setTextViewText(R.id.tv_title, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_app_check_title), appLabel)));
        remoteViews.setTextViewText(R.id.tv_content, ResourceUtils.getString(R.string.notify_app_check_content));
        remoteViews.setTextColor(R.id.tv_content, ResourceUtils.getColor(R.color.color_8F4E586A));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notify_security_check));
        // RemoteViews applies its actions in order, so this bitmap replaces the security drawable
        // set above and the app's own icon is what shows.
        remoteViews.setImageViewBitmap(R.id.iv_icon, PackageUtils.getPackageBitmapIcon(packageName));
        return remoteViews;
    }

    /**
     * RemoteViews cannot take a Drawable directly, so the background is set by naming the view's
     * setBackgroundResource method and passing the resource id.
     */
    private void setButtonBackground(RemoteViews remoteViews, int id, int drawable) {
        remoteViews.setInt(id, "setBackgroundResource", drawable);
    }
}
