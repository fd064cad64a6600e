/*
 * Displays a PIN as dots without changing its text: a ReplacementTransformationMethod swaps each
 * digit for a dot only when drawn, so getText still returns the digits.
 */
package thirdparty.locker.view;

import android.content.Context;
import android.text.method.ReplacementTransformationMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the digits of a PIN typed so far as dots; setText takes the digits themselves.
 */
public class PasswordDotText extends TextView {

    /**
     * Paired by index with DOTS, so both arrays must keep the same length; any character not
     * listed here is shown unchanged.
     */
    private static final char[] DIGITS = "0123456789".toCharArray();
    private static final char[] DOTS = "\u25CF\u25CF\u25CF\u25CF\u25CF\u25CF\u25CF\u25CF\u25CF\u25CF".toCharArray();

    public PasswordDotText(Context context) {
        this(context, null);
    }

    public PasswordDotText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTransformationMethod(new ReplacementTransformationMethod() {
            @Override
            protected char[] getOriginal() {
                return DIGITS;
            }

            @Override
            protected char[] getReplacement() {
                return DOTS;
            }
        });
    }
}
