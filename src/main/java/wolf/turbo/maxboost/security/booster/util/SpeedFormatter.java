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

	/**
	 * Rate in bytes per second, treating elapseTime as milliseconds: 5000 bytes over 2000 ms gives
	 * 2500. An elapseTime of 0 returns 0 instead of dividing by zero. Multiplying before dividing
	 * keeps precision but overflows once flushedBytes exceeds about 9.2e15.
	 */
	public static long bytesPerSecondSpeed(long flushedBytes, long elapseTime) {
		long result = 0L;
		if (elapseTime != 0L) {
			return 1000L * flushedBytes / elapseTime;
		}
		return result;
	}

	public static String speedToString(long flush) {
		String s = FormatUtils.formatFileSize(ApplicationEx.getInstance().getApplicationContext(), flush, "0B");
		return s + "/s";
	}

	public static String speedToStringCeil(long flush) {
		String s = FormatUtils.formatSizeByteNoPoint(ApplicationEx.getInstance().getApplicationContext(), flush, true);
		return s + "/s";
	}

	/**
	 * Builds str[0], a space, then str[1] with "/s", coloring only the second part with colorRes.
	 */
	public static SpannableStringBuilder speedToStringForColor(long flush, final int colorRes) {
		final Context context = ApplicationEx.getInstance().getApplicationContext();
		String[] str = FormatUtils.formatSizeByteToArray(context, flush, true);
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		str[1] += "/s";
		SpannableString ss1 = new SpannableString(str[1]);
		// A no-op ClickableSpan is used only to set the color and turn off the underline.
		ss1.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {

			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(context.getResources().getColor(colorRes));
				ds.setUnderlineText(false);
			}
		}, 0, ss1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		spannableStringBuilder.append(str[0] + " ").append(ss1);
		return spannableStringBuilder;
	}
}
