/*
 * Checks three of the app's services by class name against the running-service list and starts any
 * that is not running. Ids 1 to 3 pick the service both in the name table and in the switch that
 * builds the start Intent, so the two must stay in step. Options are copied onto the Intent as
 * string extras.
 */
package wolf.turbo.maxboost.security.booster.applock;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import java.util.List;
import java.util.Map;

import thirdparty.daemon.RemoteService;

import wolf.turbo.maxboost.security.booster.service.ForegroundToolBarService;
import wolf.turbo.maxboost.security.booster.service.LionWorkService;

/**
 * helper class for start services
 */
public class ServiceStarter {
    private static SparseArray<String> serviceNames = new SparseArray<String>() {{
        put(1, LionWorkService.class.getName());
        put(2, ForegroundToolBarService.class.getName());
        put(3, RemoteService.class.getName());
    }};

    public static void startAllServiceIfNeed(Context context) {
        for (int i = 0; i < serviceNames.size(); i++) {
            // Uses null options and ignores each call's result.
            startServiceIfNeed(context, serviceNames.keyAt(i), null);
        }
    }

    public static boolean startServiceIfNeed(Context context, int serviceId, Map<String, String> options) {
        return startServiceIfNeed(context, serviceId, options, true);
    }

    public static boolean startServiceIfNeed(Context context, int serviceId, Map<String, String> options, boolean autoStart) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only services running in this app's own process are matched below, so the system's
        // own-services-only limit on newer Android does not affect this check.
        List<RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
        boolean running = false;
        // An unknown id yields an empty name that matches no service, so running stays false; with
        // no matching switch case, nothing is started either.
        String serviceName = serviceNames.get(serviceId, "");

        for (RunningServiceInfo si : list) {
            // A service whose process name differs from the package name, such as one declared
            // with its own process, never matches here.
            if (si.process.equals(context.getPackageName())) {
                if (si.service.getClassName().equals(serviceName)) {
                    running = true;
                    break;
                }
            }
        }

        if (!running && autoStart) {
            Intent intent = null;
            switch (serviceId) {
                case 1:
                    intent = new Intent(context, LionWorkService.class);
                    break;
                case 2:
                    intent = new Intent(context, ForegroundToolBarService.class);
                    break;
                case 3:
                    intent = new Intent(context, RemoteService.class);
                    break;
            }
            if (intent != null) {
                if (options != null) {
                    for (Map.Entry<String, String> entry : options.entrySet()) {
                        intent.putExtra(entry.getKey(), entry.getValue());
                    }
                }
                context.startService(intent);
            }
        }
        // Reports whether the service was already running, not whether a start was issued: false
        // means a start was attempted when autoStart is true, or skipped otherwise.
        return running;
    }
}
