/*
 * Builds a four-row PIN pad in code and keeps the typed digits in a StringBuilder. Each click
 * edits that buffer first and then calls the Listener, so a callback reading getPassword sees the
 * new value. Long presses of OK and backspace have their own callbacks, and backspace's long press
 * wipes the buffer. The styling setters restyle the buttons after construction, and
 * setSwitchButtons rearranges the bottom row.
 */
package thirdparty.locker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * PIN pad: digits 1-9 in three rows, then OK, 0 and backspace (OK and backspace trade places with
 * setSwitchButtons(true)). The digits typed so far are kept here and handed to the Listener after
 * every key; the pad itself sets no length limit.
 */
public class PasswordView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    public interface Listener {
        void onStart();

        void onNumberButton(String textSoFar);

        void onOkButton();

        void onOkButtonLong();

        void onBackButton();

        void onBackButtonLong();
    }

    /**
     * Indexed by digit value, so digitButtons[7] shows "7"; the constructor fills all ten slots.
     */
    private final Button[] digitButtons = new Button[10];
    private Button okButton;
    private Button backButton;
    private LinearLayout bottomRow;

    private final StringBuilder password = new StringBuilder();
    private Listener listener;
    private boolean tactileFeedback = false;

    public PasswordView(Context context) {
        this(context, null);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int row = 0; row < 3; row++) {
            LinearLayout line = addRow();
            for (int col = 1; col <= 3; col++) {
                // Rows 0 to 2 give 1-3, 4-6 and 7-9; for example, row 2, column 3 gives 2 * 3 + 3
                // = 9.
                int digit = row * 3 + col;
                digitButtons[digit] = addButton(line, String.valueOf(digit));
            }
        }
        bottomRow = addRow();
        okButton = addButton(bottomRow, context.getString(android.R.string.ok));
        digitButtons[0] = addButton(bottomRow, "0");
        // Empty label: the backspace look comes only from setBackSpaceButtonBackground.
        backButton = addButton(bottomRow, "");
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        // Zero height with weight 1 splits the pad's height evenly over the four rows.
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        return row;
    }

    private Button addButton(LinearLayout row, String text) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(this);
        button.setOnLongClickListener(this);
        row.addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return button;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public String getPassword() {
        return password.toString();
    }

    /**
     * Replaces the digits kept, without telling the listener.
     */
    public void setPassword(String text) {
        password.setLength(0);
        password.append(text);
    }

    public void clearPassword() {
        password.setLength(0);
    }

    /**
     * The backspace button is left out, as it has no text.
     */
    public void setButtonTextColors(int colorRes) {
        int color = getResources().getColor(colorRes);
        for (Button button : digitButtons) {
            button.setTextColor(color);
        }
        okButton.setTextColor(color);
    }

    public void setButtonBackgrounds(int res) {
        for (Button button : digitButtons) {
            button.setBackgroundResource(res);
        }
        okButton.setBackgroundResource(res);
    }

    public void setBackSpaceButtonBackground(int drawableRes) {
        backButton.setBackgroundResource(drawableRes);
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    /**
     * true puts backspace on the left and OK on the right.
     */
    public void setSwitchButtons(boolean switched) {
        bottomRow.removeView(okButton);
        bottomRow.removeView(backButton);
        // Taking the "0" button's params keeps all three buttons at equal weight; both are removed
        // first because a view that still has a parent can't be added again.
        LayoutParams params = (LayoutParams) digitButtons[0].getLayoutParams();
        bottomRow.addView(switched ? backButton : okButton, 0, new LayoutParams(params));
        bottomRow.addView(switched ? okButton : backButton, new LayoutParams(params));
    }

    @Override
    public void onClick(View v) {
        if (tactileFeedback) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        // With no listener a click changes nothing, not even the buffer; only the haptic feedback
        // above still happens.
        if (listener == null) {
            return;
        }
        if (v == okButton) {
            listener.onOkButton();
        } else if (v == backButton) {
            // Backspace on an empty buffer leaves it empty but still calls onBackButton.
            if (password.length() > 0) {
                password.setLength(password.length() - 1);
            }
            listener.onBackButton();
        } else {
            // onStart comes before the first digit is stored: typing 4 on an empty pad calls
            // onStart, then onNumberButton("4").
            if (password.length() == 0) {
                listener.onStart();
            }
            password.append(((Button) v).getText());
            listener.onNumberButton(password.toString());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener == null) {
            return false;
        }
        if (v == okButton) {
            listener.onOkButtonLong();
            return true;
        } else if (v == backButton) {
            // Unlike a click, this clears the whole buffer before the callback.
            password.setLength(0);
            listener.onBackButtonLong();
            return true;
        }
        // Digit buttons return false here, so their long press is not consumed.
        return false;
    }
}
