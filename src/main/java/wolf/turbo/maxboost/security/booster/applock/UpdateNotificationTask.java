/*
 * Posts the update-available notification for NotificationHelper.sendAppUpdateNotification, which
 * schedules this task through TaskScheduler. It stamps the check time in AppPrefs, then builds a
 * broadcast PendingIntent that carries the URL and isGooglePlay flag read from updateInfo. It
 * fills the one-line layout and posts through the helper's context and NotificationManager under
 * id 256.
 */
package wolf.turbo.maxboost.security.booster.applock;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat.Builder;
import android.widget.RemoteViews;

import com.b.a.a.b_2;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.util.Analytics;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;

/**
 * Holds the helper for its package-private context and notificationManager, plus the update
 * details to forward.
 */
class UpdateNotificationTask implements Runnable {
    final NotificationHelper helper;
    final b_2 updateInfo;

    UpdateNotificationTask(NotificationHelper notificationHelper, b_2 updateInfo) {
        this.helper = notificationHelper;
        this.updateInfo = updateInfo;
    }

    @Override
    public void run() {
        // Stamped first, before any view is built, so the time is recorded even if a later step
        // throws.
        AppPrefs.setLong("last_check_notify_time", System.currentTimeMillis());
        // A custom-action broadcast rather than an activity start. The receiver gets the URL and
        // isGooglePlay flag as extras.
        Intent intent = new Intent("wolf.turbo.maxboost.security.booster.action.update");
        String url = this.updateInfo.getUrl();
        intent.putExtra("isGooglePlay", this.updateInfo.isGooglePlay());
        intent.putExtra("updateUrl", url);
        // Same millisecond request-code and one-shot rule as the helper's activity intents, but
        // made with getBroadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.helper.context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
        remoteViews.setTextViewText(R.id.tv_notification_content, ResourceUtils.getString(R.string.notify_update_found_title));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notification_update));
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ic_security_center);
        Builder builder = new Builder(this.helper.context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
        Analytics.onStartSession(ApplicationEx.getInstance());
        Analytics.logEvent("\u5347\u7ea7\u63d0\u793a-\u901a\u77e5\u680f");
        Analytics.onEndSession(ApplicationEx.getInstance());
        // Id 256 is fixed, so a later update alert replaces an earlier one still shown.
        this.helper.notificationManager.notify(256, builder.build());
    }
}
