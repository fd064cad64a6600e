package wolf.turbo.maxboost.security.booster.password;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;
import thirdparty.locker.recovery.LockerPreferences;
import thirdparty.locker.view.PasswordDotText;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.model.holder.LockConfigChangedEvent;
import wolf.turbo.maxboost.security.booster.model.holder.LockSettingsChangedEvent;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;

/**
 * The app lock's password: whether one is stored, the panel that logs in with it or sets it (a
 * 4-digit PIN or a pattern, passwordType), and the unlock time.
 * <p>
 * Stored through LockerPreferences: the PIN under pref_key_password or the pattern under
 * pref_key_pattern (storing one clears the other, which gives the lock type), and the time of the
 * last correct entry under pref_key_powerclean_unlocktime, which the lock cover writes too. While
 * that time is set, LOG_IN is skipped; resetUnLockTime clears it (Home key, leaving the app).
 * <p>
 * Setting or changing takes the new password twice: the first entry is kept, the second must
 * match it, else both are asked for again.
 * <p>
 * The panel is built here and added to the parent of the activity's switch_input_panel_ripple,
 * just below it, so the switch button (switch_input_panel, inside the ripple) stays on top; the
 * button is shown only while setting or changing the password.
 */
public class UnlockTimer {

    public enum PasswordMode {
        LOG_IN, SET_PASSWORD, CHANGE_PASSWORD
    }

    public enum PasswordType {
        DIGITS4, PATTERN
    }

    public interface PasswordViewListener {
        void onPasswordViewHide();
    }

    public static PasswordType passwordType = storedType(new LockerPreferences(ApplicationEx.getInstance()));
    public static boolean passwordInputStarted = false;

    private final Activity activity;
    private final PasswordViewListener listener;
    private PasswordMode mode;
    private View panel;
    private TextView title;
    /**
     * The first entry while setting or changing, null until it is made.
     */
    private String firstInput;
    private PasswordDotText dotText;
    private PasswordView pinPad;
    private PatternView patternView;

    public UnlockTimer(Activity activity, PasswordViewListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public static boolean isPasswordStored(Context context) {
        return new LockerPreferences(context).getCurrentLockTypeInt() != 0;
    }

    public static void resetUnLockTime() {
        new LockerPreferences(ApplicationEx.getInstance()).put(R.string.pref_key_powerclean_unlocktime, 0L);
    }

    private static PasswordType storedType(LockerPreferences prefs) {
        return 2 == prefs.getCurrentLockTypeInt() ? PasswordType.PATTERN : PasswordType.DIGITS4;
    }

    /**
     * null while no panel is shown.
     */
    public PasswordMode currentMode() {
        return mode;
    }

    /**
     * Shows the panel for mode, replacing one already shown. Returns false, showing nothing, for
     * LOG_IN while still unlocked. LOG_IN uses the stored type; the other modes use passwordType.
     */
    public boolean showPasswordView(PasswordMode mode) {
        LockerPreferences prefs = new LockerPreferences(activity);
        if (PasswordMode.LOG_IN == mode) {
            if (prefs.getLong(R.string.pref_key_powerclean_unlocktime) > 0) {
                return false;
            }
            passwordType = storedType(prefs);
        }
        hidePasswordView();
        this.mode = mode;
        firstInput = null;
        panel = buildPanel();
        View ripple = activity.findViewById(R.id.switch_input_panel_ripple);
        ViewGroup host = (ViewGroup) ripple.getParent();
        host.addView(panel, host.indexOfChild(ripple),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setSwitchVisibility(PasswordMode.LOG_IN == mode ? View.GONE : View.VISIBLE);
        return true;
    }

    public void hidePasswordView() {
        if (panel != null) {
            ((ViewGroup) panel.getParent()).removeView(panel);
            panel = null;
        }
        mode = null;
        setSwitchVisibility(View.GONE);
    }

    private void setSwitchVisibility(int visibility) {
        activity.findViewById(R.id.switch_input_panel_ripple).setVisibility(visibility);
        activity.findViewById(R.id.switch_input_panel).setVisibility(visibility);
    }

    private int dp(int dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density);
    }

    private View buildPanel() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(dp(16), dp(64), dp(16), dp(16));
        layout.setBackgroundColor(activity.getResources().getColor(R.color.main_green));
        // the list below must not get the touches
        layout.setClickable(true);

        title = new TextView(activity);
        title.setTextColor(activity.getResources().getColor(R.color.white));
        title.setTextSize(18);
        title.setText(PasswordType.DIGITS4 == passwordType
                ? R.string.lock_dialog_item_number_pw_4 : R.string.lock_dialog_item_pattern_pw);
        layout.addView(title);

        if (PasswordType.DIGITS4 == passwordType) {
            dotText = new PasswordDotText(activity);
            dotText.setTextColor(activity.getResources().getColor(R.color.white));
            dotText.setTextSize(28);
            dotText.setGravity(Gravity.CENTER);
            layout.addView(dotText, new LinearLayout.LayoutParams(dp(200), dp(56)));
            pinPad = new PasswordView(activity);
            pinPad.setButtonTextColors(R.color.white);
            pinPad.setButtonBackgrounds(R.color.color_transparent);
            pinPad.setBackSpaceButtonBackground(R.drawable.ic_arrow_back);
            pinPad.setListener(new PinListener());
            layout.addView(pinPad, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(272)));
        } else {
            patternView = new PatternView(activity);
            patternView.setSize(3);
            patternView.setOnPatternListener(new PatternListener());
            layout.addView(patternView, new LinearLayout.LayoutParams(dp(280), dp(280)));
        }
        return layout;
    }

    /**
     * LOG_IN checks the input against the stored password; the other modes store it.
     */
    private void onInputDone(String input) {
        LockerPreferences prefs = new LockerPreferences(activity);
        if (PasswordMode.LOG_IN == mode) {
            String stored = prefs.getString(PasswordType.DIGITS4 == passwordType
                    ? R.string.pref_key_password : R.string.pref_key_pattern);
            if (!input.equals(stored)) {
                onWrongInput();
                return;
            }
        } else if (null == firstInput) {
            firstInput = input;
            title.setText(R.string.lock_password_confirm);
            clearInput();
            return;
        } else if (!input.equals(firstInput)) {
            firstInput = null;
            title.setText(PasswordType.DIGITS4 == passwordType
                    ? R.string.lock_dialog_item_number_pw_4 : R.string.lock_dialog_item_pattern_pw);
            Toast.makeText(activity, R.string.lock_password_mismatch, Toast.LENGTH_SHORT).show();
            clearInput();
            return;
        } else {
            boolean digits = PasswordType.DIGITS4 == passwordType;
            prefs.putString(R.string.pref_key_password, digits ? input : "");
            prefs.putString(R.string.pref_key_pattern, digits ? "" : input);
            prefs.apply();
            EventBus.getDefault().post(new LockSettingsChangedEvent());
            EventBus.getDefault().post(new LockConfigChangedEvent());
        }
        prefs.put(R.string.pref_key_powerclean_unlocktime, System.currentTimeMillis());
        prefs.apply();
        hidePasswordView();
        listener.onPasswordViewHide();
    }

    private void clearInput() {
        if (PasswordType.DIGITS4 == passwordType) {
            pinPad.clearPassword();
            dotText.setText("");
        } else {
            patternView.clearPattern();
        }
    }

    private void onWrongInput() {
        Toast.makeText(activity, R.string.locker_invalid_password, Toast.LENGTH_SHORT).show();
        if (PasswordType.DIGITS4 == passwordType) {
            pinPad.clearPassword();
            dotText.setText("");
        } else {
            // the wrong pattern stays red for a second, then the grid takes input again
            final PatternView wrongView = patternView;
            wrongView.disableInput();
            wrongView.setDisplayMode(PatternView.DisplayMode.Wrong);
            TaskScheduler.scheduleTaskOnUiThread(1000L, new Runnable() {
                @Override
                public void run() {
                    wrongView.clearPattern();
                    wrongView.enableInput();
                }
            });
        }
    }

    private class PinListener implements PasswordView.Listener {
        @Override
        public void onStart() {
            passwordInputStarted = true;
        }

        @Override
        public void onNumberButton(String textSoFar) {
            dotText.setText(textSoFar);
            if (textSoFar.length() == 4) {
                onInputDone(textSoFar);
            }
        }

        @Override
        public void onOkButton() {
        }

        @Override
        public void onOkButtonLong() {
        }

        @Override
        public void onBackButton() {
            dotText.setText(pinPad.getPassword());
        }

        @Override
        public void onBackButtonLong() {
            dotText.setText(pinPad.getPassword());
        }
    }

    private class PatternListener implements PatternView.OnPatternListener {
        @Override
        public void onPatternStart() {
            passwordInputStarted = true;
        }

        @Override
        public void onPatternCleared() {
        }

        @Override
        public void onPatternCellAdded() {
        }

        @Override
        public void onPatternDetected() {
            onInputDone(patternView.getPatternString());
        }
    }
}
