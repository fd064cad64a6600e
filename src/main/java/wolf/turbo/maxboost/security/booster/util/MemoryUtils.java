package wolf.turbo.maxboost.security.booster.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.log.Logger;

public class MemoryUtils {

    /**
     * Memory (total PSS) of one process in bytes; 0 when the system reports none.
     */
    public static long getMemorySizebyPid(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[]{pid});
        if (infos == null || infos.length == 0 || infos[0] == null) {
            return 0;
        }
        return infos[0].getTotalPss() * 1024L;
    }

    /**
     * Collapses the notification shade after a toolbar button opened a screen. Since Android 12
     * the system refuses this to ordinary apps, which then only logs.
     */
    public static void dismissSystemBar() {
        try {
            ApplicationEx.getInstance().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (SecurityException e) {
            Logger.error(e);
        }
    }

    public static void goHomeLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationEx.getInstance().startActivity(intent);
    }

    /**
     * Hides the PIN in the recovery request. Reversible (Base64 of the UTF-8 bytes), as the
     * recovery server has to mail the PIN back.
     */
    public static String encrypt(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
