/*
 * Static entry points for events, timed events and sessions; every method body is empty, so each
 * call returns at once with no effect.
 */
package wolf.turbo.maxboost.security.booster.util;

import android.content.Context;

import java.util.Map;

public class Analytics {
    public static void initStatisticSys() {
    }

    public static void logEvent(String eventId) {
    }

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String event, boolean timed) {
    }

    public static void endTimedEvent(String event) {
    }

    public static void logEvent(String eventId, Map keyValues) {
    }
}
