/*
 * Turns a byte count and an elapsed time into a bytes-per-second figure, and formats speeds as
 * text ending in "/s". The string forms come from FormatUtils, called with the application context
 * taken from ApplicationEx, so ApplicationEx.getInstance() must be available before any formatting
 * method is called.
 */
package wolf.turbo.maxboost.security.booster.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import wolf.turbo.maxboost.security.booster.app.ApplicationEx;

public class SpeedFormatter {

	public static long bytesPerSecondSpeed(long flushedBytes, long elapseTime) {
		if (elapseTime != 0L) {
			// The factor 1000 turns milliseconds into seconds: 5000 bytes over 2000 ms gives 1000
			// * 5000 / 2000 = 2500 B/s. An elapsed time of zero returns 0 and avoids a division by
			// zero.
			return 1000L * flushedBytes / elapseTime;
		}
		return 0L;
	}

	public static String speedToString(long flush) {
		String s = FormatUtils.formatFileSize(ApplicationEx.getInstance().getApplicationContext(), flush, "0B");
		return s + "/s";
	}

	public static String speedToStringCeil(long flush) {
		// Uses FormatUtils' no-decimal-point form with the flag set to true, while speedToString
		// uses formatFileSize with "0B" as its last argument.
		String s = FormatUtils.formatSizeByteNoPoint(ApplicationEx.getInstance().getApplicationContext(), flush, true);
		return s + "/s";
	}

	/**
	 * Builds the number, a space, then the unit with "/s", coloring only the second part with colorRes.
	 */
	public static SpannableStringBuilder speedToStringForColor(long flush, final int colorRes) {
		final Context context = ApplicationEx.getInstance().getApplicationContext();
		String[] numberAndUnit = FormatUtils.formatSizeByteToArray(context, flush, true);
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		// The suffix is appended before the span is built, so the colored range covers "/s" as
		// well as the unit.
		numberAndUnit[1] += "/s";
		SpannableString unitText = new SpannableString(numberAndUnit[1]);
		// The ClickableSpan is used only through updateDrawState, to set the color and drop the
		// underline; its onClick does nothing.
		unitText.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {

			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(context.getResources().getColor(colorRes));
				ds.setUnderlineText(false);
			}
		}, 0, unitText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		// The number and its space are appended as plain text, so they keep the view's default
		// color.
		spannableStringBuilder.append(numberAndUnit[0] + " ").append(unitText);
		return spannableStringBuilder;
	}
}
