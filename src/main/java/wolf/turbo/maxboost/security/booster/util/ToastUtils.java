/*
 * Shows toasts from any thread, using the application context. On the main thread the toast is
 * shown at once; on any other thread it is posted to the UI thread through TaskScheduler.
 */
package wolf.turbo.maxboost.security.booster.util;

import android.widget.Toast;

import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;

/**
 * Role: toast工具类.<br/>
 * <p>
 */
public class ToastUtils {
    public static void showToast(final int msgId, final int duration) {
        if (TaskScheduler.isMainThread()) {
            Toast.makeText(ApplicationEx.getInstance(), ResourceUtils.getString(msgId), duration).show();
        } else {
            // The resource lookup happens inside the posted task, so the text is resolved on the
            // UI thread as well.
            TaskScheduler.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(ApplicationEx.getInstance(), ResourceUtils.getString(msgId), duration).show();
                }
            });
        }
    }

    public static void showToast(final String message, final int duration) {
        if (TaskScheduler.isMainThread()) {
            Toast.makeText(ApplicationEx.getInstance(), message, duration).show();
        } else {
            TaskScheduler.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(ApplicationEx.getInstance(), message, duration).show();
                }
            });
        }
    }
}
