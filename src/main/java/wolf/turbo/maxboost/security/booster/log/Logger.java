/*
 * Thin wrappers over android.util.Log that return early when the static enabled flag is false;
 * nothing in this class sets the flag away from true.
 */
package wolf.turbo.maxboost.security.booster.log;

import android.util.Log;

public class Logger {

	private static boolean enabled = true;

	public static void d(String tag, String msg) {
		if (!enabled) {
			return;
		}
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (!enabled) {
			return;
		}
		Log.e(tag, msg);
	}

	public static void error(Exception e) {
		if (!enabled) {
			return;
		}
		// Depth 2 skips getFileLineMethod and error, so the tag names the method that called
		// error.
		d("error", CallerInfo.getFileLineMethod(2) + e.getMessage());
	}

	public static void debug(String tag, String msg) {
		d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (!enabled) {
			return;
		}
		Log.i(tag, msg);
	}
}
