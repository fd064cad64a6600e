/*
 * Draws a full-screen overlay window over any app whose package is in the locked-app list, and
 * removes it once the user enters the saved PIN or pattern. A single instance, registered with
 * EventBus, is driven by events: a KeyValue naming a package decides whether to add, keep or
 * remove the cover. The cover view is inflated on the first such event and reused, and
 * lockedPackage records which package is covered, with "" meaning none. Wrong entries are logged
 * and counted, and from the fourth failure on they trigger a countdown dialog. Password retrieval
 * either asks for an email address or posts a ViewHolder, which sends the secret by email and
 * shows a progress dialog that ConnectStatusHolder events then update.
 */
package wolf.turbo.maxboost.security.booster.applock;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;
import thirdparty.locker.recovery.EmailSender;
import thirdparty.locker.recovery.LockSettings;
import thirdparty.locker.recovery.LockerPreferences;
import thirdparty.locker.recovery.PatternEmailImage;
import thirdparty.locker.view.PasswordDotText;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.ads.AdViewConfig;
import wolf.turbo.maxboost.security.booster.ads.AdViewManager;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.model.dao.IllegalAccessDao;
import wolf.turbo.maxboost.security.booster.model.dao.LockerAppDao;
import wolf.turbo.maxboost.security.booster.model.holder.ConnectStatusHolder;
import wolf.turbo.maxboost.security.booster.model.holder.IgnoredLockEvent;
import wolf.turbo.maxboost.security.booster.model.holder.KeyValue;
import wolf.turbo.maxboost.security.booster.model.holder.LockSettingsChangedEvent;
import wolf.turbo.maxboost.security.booster.model.holder.ViewHolder;
import wolf.turbo.maxboost.security.booster.model.holder.LockerChangedEvent;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.util.MemoryUtils;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.util.StringUtils;
import wolf.turbo.maxboost.security.booster.view.ViewCache;
import wolf.turbo.maxboost.security.booster.view.dialog.CountdownDialog;
import wolf.turbo.maxboost.security.booster.view.dialog.LockerEmailDialog;
import wolf.turbo.maxboost.security.booster.view.dialog.LockerProgressDialog;

/**
 * Acts as the key listener of the cover view, so it can handle Back while the cover has focus.
 */
public class LockCoverManager implements OnKeyListener {

    private static LockCoverManager instance;

    /**
     * When true, KeyValue events are ignored entirely and no cover is shown.
     */
    private boolean disabled = false;

    /**
     * Counts wrong PIN or pattern entries since the cover was last dismissed. dismissCover resets
     * it to 0.
     */
    private int failedAttempts;
    private ApplicationEx application;
    private WindowManager windowManager;

    /**
     * Guards lockedApps, because onEventAsync replaces the list on a background thread while the
     * main thread reads it.
     */
    private Object lock = new Object();
    private List<String> lockedApps;

    private RelativeLayout coverView;
    private ViewGroup lockContainer;

    private WindowManager.LayoutParams coverLayoutParams;

    private LinearLayout appInfoLayout;
    private LinearLayout rootLayout;
    private LinearLayout footerLayout;

    private PasswordDotText passwordDots;
    private PatternView patternView;

    private LockSettings lockerSettings;
    private LockerPreferences preferences;
    /**
     * Screen sides in pixels, captured once in the constructor and used only for the landscape
     * sizing below.
     */
    private int shortSide;
    private int longSide;

    private LockerProgressDialog emailDialog;
    private AdViewManager adManager;
    /**
     * Set to the current wall-clock millis each time the cover is removed.
     */
    public long lastLockTime;

    private PasswordView passwordView;
    private boolean isPaused = false;

    /**
     * Package whose cover is currently attached, or "" when no cover is in the window manager. It
     * is the only record used to avoid adding or removing the view twice.
     */
    private String lockedPackage = "";

    /**
     * Main-thread handler for the package in event.key. It builds the cover if needed, applies the
     * current lock type, and then adds, keeps or removes the overlay depending on whether the
     * package is locked.
     */
    public void onEventMainThread(final KeyValue event) {
        if (disabled) {
            return;
        }

        // Reloads the list from the DAO on each event, so the membership check below reads the
        // current contents.
        loadLockedApps();

        // The cover and its listeners are built only on the first event. Later events reuse the
        // same view. Any exception during setup is caught and dropped.
        if (null == coverView) {
            try {
                LayoutInflater inflater = (LayoutInflater) application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                coverView = (RelativeLayout) inflater.inflate(
                        R.layout.layout_app_lock_cover_view, null);
                coverView.setFocusableInTouchMode(true);
                AdView adView = (AdView) coverView.findViewById(R.id.bannerAdView);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

                adManager = new AdViewManager(new LockAdView(coverView, "",
                        "ca-app-pub-0000000000000000/0000000000",
                        2,
                        "", false));

                // 300000 ms is a five-minute ad refresh.
                adManager.setRefreshInterval(300000L);
                rootLayout = (LinearLayout) coverView
                        .findViewById(R.id.layout_root);
                footerLayout = (LinearLayout) coverView
                        .findViewById(R.id.lock_tv_footer_content1);
                appInfoLayout = (LinearLayout) coverView.findViewById(R.id.layout_app_info);

                coverView.findViewById(R.id.layout_app_lock_cover_more).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        findCoverView(R.id.layout_retrieve).setVisibility(View.VISIBLE);
                    }
                });

                findCoverView(R.id.layout_retrieve).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        findCoverView(R.id.layout_retrieve).setVisibility(View.GONE);
                        // With no saved address, a dialog collects one. Otherwise a ViewHolder is
                        // posted, and onEventMainThread(ViewHolder) sends the email.
                        if (StringUtils.isEmpty(preferences.getString(R.string.pref_key_lock_emailaddr))) {
                            LockerEmailDialog emailDialog = new LockerEmailDialog(application);
                            emailDialog.setMode(LockerEmailDialog.EmailMode.COVER_VIEW);
                            // TYPE_SYSTEM_ALERT lets the dialog appear above the overlay without
                            // an activity. Clearing the two flags lets it take focus and show the
                            // soft keyboard.
                            emailDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            emailDialog.setCanceledOnTouchOutside(true);
                            emailDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                            emailDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            emailDialog.show();
                        } else {
                            EventBus.getDefault().post(new ViewHolder(v));
                        }

                    }
                });

                // Tapping the cover background closes the retrieve panel if it is open.
                findCoverView(R.id.layout_coverView).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (findCoverView(R.id.layout_retrieve).getVisibility() == View.VISIBLE) {
                            findCoverView(R.id.layout_retrieve).setVisibility(View.GONE);
                        }
                    }
                });

                applyFonts();
            } catch (Exception ex) {
            }
        }

        // Runs on every event, including events for unlocked apps, so each one resets the input. A
        // lockType of 1 selects the number pad and 2 the pattern. Any other value leaves whichever
        // view was set up last.
        if (1 == lockerSettings.lockType) {
            showNumberLock();
        } else if (2 == lockerSettings.lockType) {
            showPatternLock();
        }

        // Built once and reused for every addView of the cover.
        if (null == coverLayoutParams) {
            coverLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_FULLSCREEN |
                            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, android.graphics.PixelFormat.TRANSLUCENT);

        }
        // 是否存于应用锁列表
        boolean inLockList = false;
        // Read under the same lock that loadLockedApps uses to replace the list.
        synchronized (lock) {
            inLockList = lockedApps.contains(event.key);
        }

        // Cases: locked and already covered, nothing happens. Locked and different, any existing
        // cover is removed and a new one is added. Not locked, any cover is removed. Example: with
        // A covered, a locked B first dismisses A and then shows B.
        boolean sameApp = lockedPackage.equals(event.key);

        boolean hasLockedApp = !lockedPackage.isEmpty();
        Log.d("locker", "inLockList = " + inLockList + ". event.packageName = " + event.key + ". hasLocked = " + sameApp);
        if (inLockList) {

            if (!sameApp) {
                if (hasLockedApp) {
                    dismissCover();
                }
                showAppInfo(event.key);
                // In landscape the footer and lock area each take half the long side, and the lock
                // area is 4/5 of the short side high. Example: on 1920x1080 that gives width 960,
                // height 864 and a dots width of 860.
                if (ScreenUtils.isScreenLandscap()) {
                    rootLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rootLayout.setGravity(Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams footerParams = (LinearLayout.LayoutParams) footerLayout
                            .getLayoutParams();
                    footerParams.width = (longSide / 2);
                    footerLayout.setLayoutParams(footerParams);
                    ViewGroup.LayoutParams lockParams = lockContainer.getLayoutParams();
                    lockParams.width = longSide / 2;
                    lockParams.height = shortSide * 4 / 5;
                    lockContainer.setLayoutParams(lockParams);
                    if (passwordDots != null) {
                        passwordDots.setWidth(footerParams.width - 100);
                    }
                } else {
                    // In portrait the footer and lock area fill the width, the lock area is 272dp
                    // tall and the dots are 200dp wide.
                    try {
                        rootLayout.setOrientation(LinearLayout.VERTICAL);
                        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                        LinearLayout.LayoutParams footerParams = (LinearLayout.LayoutParams) footerLayout
                                .getLayoutParams();
                        footerParams.width = (ViewGroup.LayoutParams.MATCH_PARENT);
                        footerParams.topMargin = 0;
                        footerLayout.setLayoutParams(footerParams);
                        ViewGroup.LayoutParams lockParams = lockContainer.getLayoutParams();
                        lockParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        lockParams.height = ScreenUtils.dp2Px(272);
                        lockContainer.setLayoutParams(lockParams);
                        if (passwordDots != null) {
                            passwordDots.setWidth(ScreenUtils.dp2Px(200));
                        }
                    } catch (Exception ex) {

                    }

                }
                ((TextView) findCoverView(R.id.tv_menu_findPassWord)).setText(ResourceUtils.getString(R.string.retrieve_password));

                // Adding only happens when lockedPackage differs, and any earlier cover was
                // dismissed just above, so the view is never added twice.
                windowManager.addView(coverView, coverLayoutParams);
                // Recording the package is what makes later events for the same app leave the
                // cover in place.
                lockedPackage = event.key;

            }
        } else {
            if (hasLockedApp) {
                dismissCover();
            }
        }
    }

    /**
     * Screen metrics are captured once here, so later display changes do not update shortSide and
     * longSide.
     */
    private LockCoverManager() {
        EventBus.getDefault().register(this);
        application = ApplicationEx.getInstance();

        windowManager = (WindowManager) application
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        lockerSettings = new LockSettings(application);
        preferences = new LockerPreferences(ApplicationEx.getInstance());
    }

    /**
     * Creates the instance on first call. Because the constructor registers with EventBus, no
     * events are handled before this is called.
     */
    public static LockCoverManager getInstance() {
        if (null == instance) {
            synchronized (LockCoverManager.class) {
                if (null == instance) {
                    instance = new LockCoverManager();
                }
            }
        }

        return instance;
    }

    private void loadLockedApps() {
        synchronized (lock) {
            lockedApps = LockerAppDao.getLockerAppList();
        }
    }

    /**
     * EventBus runs this on a separate thread, which is why loadLockedApps locks.
     */
    public void onEventAsync(final LockerChangedEvent event) {
        loadLockedApps();
    }

    /**
     * Replaces the settings object. The new lock type and secrets take effect on the next KeyValue
     * event.
     */
    public void onEventMainThread(LockSettingsChangedEvent event) {
        lockerSettings = new LockSettings(application);
    }

    public void onEventMainThread(final IgnoredLockEvent event) {
    }

    /**
     * Falls back to this app's launcher icon and name unless both an icon and a non-empty label
     * are found. The top and bottom info blocks always get the same values.
     */
    private void showAppInfo(String pkg) {
        Drawable icon = PackageUtils.getPackageIcon(pkg);
        String name = PackageUtils.getNameByPackage(pkg);
        if (icon != null && !StringUtils.isEmpty(name)) {

            ((ImageView) ViewCache.get(coverView, R.id.iv_app_icon))
                    .setImageDrawable(icon);
            ((ImageView) ViewCache.get(coverView, R.id.iv_app_icon_bottom))
                    .setImageDrawable(icon);
            ((TextView) ViewCache.get(coverView, R.id.tv_app_name))
                    .setText(name);
            ((TextView) ViewCache.get(coverView, R.id.tv_app_name_bottom))
                    .setText(name);
        } else {
            ((ImageView) ViewCache.get(coverView, R.id.iv_app_icon))
                    .setImageResource(R.drawable.ic_launcher);
            ((ImageView) ViewCache.get(coverView, R.id.iv_app_icon_bottom))
                    .setImageResource(R.drawable.ic_launcher);
            ((TextView) ViewCache.get(coverView, R.id.tv_app_name))
                    .setText(R.string.app_name);
            ((TextView) ViewCache.get(coverView, R.id.tv_app_name_bottom))
                    .setText(R.string.app_name);
        }
    }

    /**
     * Called after a correct entry. It removes the cover only when one is attached.
     */
    private void relockIfOpen() {
        if (!lockedPackage.isEmpty()) {
            dismissCover();
        }
    }

    /**
     * removeViewImmediate needs coverView to be attached, so callers first check that
     * lockedPackage is non-empty. Clearing lockedPackage lets the next event for the same app show
     * the cover again.
     */
    private void dismissCover() {
        windowManager.removeViewImmediate(coverView);
        if (failedAttempts > 3) {
        }

        lastLockTime = System.currentTimeMillis();
        if (passwordView != null) {
            passwordView.clearPassword();
        }
        lockedPackage = "";
        failedAttempts = 0;
    }

    private View findCoverView(int id) {
        return coverView.findViewById(id);
    }

    /**
     * Hides the PIN views and inflates the pattern layout into the container only once. On every
     * call it resets a 3x3 grid, attaches a new listener and clears the previous drawing.
     */
    private void showPatternLock() {
        lockContainer = (ViewGroup) findCoverView(R.id.lock_lionlockview);
        if (null == lockContainer) {
        }

        if (null != passwordDots) {
            passwordDots.setText("");
            passwordDots.clearAnimation();
            passwordDots.setVisibility(View.GONE);
        }

        if (null != passwordView) {
            passwordView.setVisibility(View.GONE);
        }

        if (null == patternView) {
            LayoutInflater.from(application).inflate(
                    R.layout.view_lock_pattern_applock, lockContainer, true);
            patternView = (PatternView) lockContainer
                    .findViewById(R.id.passwordPatternView);
        }
        patternView.setSize(3);

        patternView.setVisibility(View.VISIBLE);
        patternView.setOnPatternListener(new PatternListener());
        patternView.clearPattern();
        coverView.setOnKeyListener(this);
    }

    /**
     * Mirror of showPatternLock: it hides the pattern, inflates the number pad once, and applies
     * the current haptic and button-switch settings before clearing any typed digits.
     */
    private void showNumberLock() {
        if (null != patternView) {
            patternView.setVisibility(View.GONE);
        }

        lockContainer = (ViewGroup) findCoverView(R.id.lock_lionlockview);

        if (null == passwordView) {
            LayoutInflater.from(application).inflate(
                    R.layout.view_lock_number, lockContainer, true);
            passwordView = ((PasswordView) lockContainer
                    .findViewById(R.id.passwordView));
        }
        passwordView.setButtonTextColors(R.color.color_E0FFFFFF);
        passwordView.setButtonBackgrounds(R.color.color_transparent);
        passwordDots = (PasswordDotText) findCoverView(R.id.tv_password);
        passwordDots.setTextColor(application.getResources().getColor(
                R.color.white));
        passwordView.setTactileFeedbackEnabled(lockerSettings.enabledFlag);
        passwordView.setSwitchButtons(lockerSettings.switchButtons);
        passwordView
                .setBackSpaceButtonBackground(R.drawable.ic_arrow_back);
        passwordView.setVisibility(View.VISIBLE);

        // A new listener is attached on every call, replacing the previous one.
        passwordListener = new PasswordListener();
        passwordView.setListener(passwordListener);
        passwordView.setPassword("");

        passwordDots.setText("");
        passwordDots.setVisibility(View.VISIBLE);

        passwordView.clearPassword();
        coverView.setOnKeyListener(this);
    }

    private void onWrongPassword() {
        // The countdown starts from the fourth consecutive failure, since the count must exceed 3.
        failedAttempts++;

        if (failedAttempts > 3) {
            int delay = computeLockDelay();

            CountdownDialog countdownDialog = new CountdownDialog(application);
            countdownDialog.setTitle(application.getResources().getString(
                    R.string.illegal_access_warning));
            countdownDialog.setContent(String.format(
                    application.getResources().getString(
                            R.string.illegal_access_countdown_message),
                    failedAttempts, delay));
            countdownDialog.setCountdownTime(delay);
            countdownDialog.getWindow().setType(
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            countdownDialog.show();

            if (null != passwordView) {
                passwordView.setPassword("");
            }
        }
    }

    /**
     * Example: 4 failures give 5, 5 failures give 7, and 9 failures give 15. From the tenth on,
     * the value stays capped at 15.
     */
    private int computeLockDelay() {
        return Math.min(15, 3 + (failedAttempts - 3) * 2);
    }

    private void goHome() {
        MemoryUtils.goHomeLauncher();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (findCoverView(R.id.layout_retrieve).getVisibility() == View.VISIBLE) {
                        findCoverView(R.id.layout_retrieve).setVisibility(View.GONE);
                        result = false;
                    } else {
                        goHome();
                    }
                }
                break;
        }
        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        // Unregisters so EventBus drops its reference to this object.
        EventBus.getDefault().unregister(this);
        super.finalize();
    }

    private void applyFonts() {
        // Applies the custom typeface to the ad title, the call-to-action text and both app-name
        // labels.
        FontManager.setFontTypeTransation(coverView,
                new int[]{R.id.nativeAdTitle, R.id.nativeAdCallToAction,
                        R.id.tv_app_name_bottom, R.id.tv_app_name});
    }

    /**
     * Holds the listener most recently attached by showNumberLock.
     */
    private PasswordListener passwordListener;

    private class PasswordListener implements PasswordView.Listener {

        @Override
        public void onStart() {

        }

        @Override
        public void onNumberButton(String text) {
            // The text holds the digits entered so far. Verification fires exactly when four are
            // present.
            if (text.length() > 0) {
                showPasswordDots(text);
                passwordDots.setTextColor(application.getResources().getColor(R.color.text_first_level_color));
            }
            if (text.length() == 4) {
                verifyPassword();
            }
            // The posted refresh reads the pad's current password, so once verifyPassword clears
            // it the dots go blank.
            TaskScheduler.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showPasswordDots(passwordView.getPassword());
                }
            });

        }

        @Override
        public void onOkButton() {

        }

        @Override
        public void onOkButtonLong() {

        }

        /**
         * Both Back variants redraw the dots from the pad's current password after deletion.
         */
        @Override
        public void onBackButton() {
            showPasswordDots(passwordView.getPassword());
        }

        @Override
        public void onBackButtonLong() {
            showPasswordDots(passwordView.getPassword());
        }

    }

    private void showPasswordDots(String text) {
        // Shows at most four characters. Example: "12345" is shown as "1234".
        String temp = (text.length() > 4) ? text.substring(0, 4) : text;
        passwordDots.setText(temp);
    }

    private void verifyPassword() {
        // On a match, the unlock time is saved and the cover is removed. On a miss, the dots turn
        // red, a toast is shown, the attempt is logged against lockedPackage and counted.
        if (passwordView.getPassword().equals(lockerSettings.password)) {
            long currentTime = System.currentTimeMillis();
            LockerPreferences pref = new LockerPreferences(application);
            pref.put(R.string.pref_key_powerclean_unlocktime, currentTime);
            pref.apply();
            passwordView.clearPassword();
            relockIfOpen();
        } else {
            passwordDots.setTextColor(application.getResources().getColor(
                    R.color.patch_err));
            Toast.makeText(application, R.string.locker_invalid_password,
                    Toast.LENGTH_SHORT).show();
            passwordView.clearPassword();
            IllegalAccessDao.addIllegalAccessInfo(lockedPackage);
            onWrongPassword();
        }
    }

    private class PatternListener implements PatternView.OnPatternListener {

        @Override
        public void onPatternStart() {

        }

        @Override
        public void onPatternCleared() {

        }

        @Override
        public void onPatternCellAdded() {

        }

        @Override
        public void onPatternDetected() {
            verifyPattern();
        }

    }

    private void verifyPattern() {
        // Matching follows the same flow as verifyPassword. The difference is that on a wrong
        // pattern, input is disabled while the pattern is shown in the Wrong display mode.
        if (patternView.getPatternString().equals(lockerSettings.pattern)) {
            long currentTime = System.currentTimeMillis();
            LockerPreferences pref = new LockerPreferences(application);
            pref.put(R.string.pref_key_powerclean_unlocktime, currentTime);
            pref.apply();
            patternView.clearPattern();
            relockIfOpen();
        } else {
            patternView.disableInput();
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            patternView.invalidate();
            // The wrong pattern stays red for 1 s before it is cleared
            TaskScheduler.scheduleTaskOnUiThread(1000L, new Runnable() {
                @Override
                public void run() {
                    patternView.enableInput();
                    patternView.clearPattern();
                }
            });
            Toast.makeText(application, R.string.locker_invalid_password,
                    Toast.LENGTH_SHORT).show();

            IllegalAccessDao.addIllegalAccessInfo(lockedPackage);
            onWrongPassword();
        }
    }

    public void onEventMainThread(final ConnectStatusHolder event) {
        // Does nothing unless a progress dialog was created by the ViewHolder handler.
        if (null != emailDialog) {
            String emailAddr = preferences
                    .getString(R.string.pref_key_lock_emailaddr);
            String[] addrs = emailAddr.split("@");
            String content;
            // Masks the part before "@". If it is longer than 3 characters, the last two are
            // replaced by "***", so "abcdef" becomes "abcd***". Otherwise every character becomes
            // "*", so "abc" becomes "***".
            if (addrs[0].length() > 3) {
                content = addrs[0].substring(0, addrs[0].length() - 2)
                        + "***";
            } else {
                char[] asterisks = new char[addrs[0].length()];
                Arrays.fill(asterisks, '*');
                content = new String(asterisks);
            }
            content += "@" + addrs[1];
            emailDialog.setDialogEmail(String.format(ResourceUtils.getString(R.string.send_password_suc_tips), content));
            // Only SUCCCESS shows the success state. Every other status shows the fail state.
            if (ConnectStatusHolder.ConnectStatus.SUCCCESS == event.status) {
                emailDialog.showStatus(LockerProgressDialog.STATE_SUCCESS);
            } else if (ConnectStatusHolder.ConnectStatus.HANGON == event.status) {
                emailDialog.showStatus(LockerProgressDialog.STATE_FAIL);
            } else if (ConnectStatusHolder.ConnectStatus.UNCONNECTED == event.status) {
                emailDialog.showStatus(LockerProgressDialog.STATE_FAIL);
            } else {
                emailDialog.showStatus(LockerProgressDialog.STATE_FAIL);
            }
            // The dialog closes itself 3 s after the status is shown.
            TaskScheduler.scheduleTaskOnUiThread(3000L, new Runnable() {
                @Override
                public void run() {
                    if (null != emailDialog) {
                        emailDialog.dismiss();
                    }
                }
            });

        }
    }

    public void onEventMainThread(final ViewHolder viewHolder) {
        // The email is sent before the progress dialog exists. The dialog is then stored so the
        // ConnectStatusHolder handler can update it.
        new EmailClickListener().onClick(viewHolder.view);
        emailDialog = new LockerProgressDialog(application);
        emailDialog.getWindow().setType(
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        emailDialog.setCanceledOnTouchOutside(true);
        emailDialog.show();
    }

    private class EmailClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            String emailAddr = preferences.getString(R.string.pref_key_lock_emailaddr);

            // For a pattern lock, an image of the stored pattern is created and sent only if the
            // file exists. Otherwise the stored password is sent as is.
            if (2 == lockerSettings.lockType) {
                String pattern = lockerSettings.pattern;
                String imgPath = PatternEmailImage.createImageForEmail(
                        ApplicationEx.getInstance(), pattern.toCharArray(),
                        360);
                File file = new File(imgPath);
                if (file.exists() && file.isFile()) {
                    EmailSender.sendEmail(emailAddr, file);
                }
            } else {
                String password = lockerSettings.password;
                EmailSender.sendEmail(emailAddr, password);
            }
        }
    }

    /**
     * Ad layout for the cover with zero padding and margins. Refresh clicks force the manager to
     * reload.
     */
    private class LockAdView extends AdViewConfig {

        public LockAdView(View containerView, String fbKey, String admobKey,
                          int admobType, String placement,
                          boolean banner) {
            super(containerView, fbKey, admobKey, admobType, placement,
                    banner);
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return 0;
        }

        @Override
        public int getMediaViewPaddingRight() {
            return 0;
        }

        @Override
        public int getAdViewMarginRight() {
            return 0;
        }

        @Override
        public int getAdViewMarginLeft() {
            return 0;
        }

        @Override
        public int getAdViewPaddingLeft() {
            return 0;
        }

        @Override
        public int getAdViewPaddingRight() {
            return 0;
        }

        @Override
        public void onRefreshClicked() {
            adManager.forceRefreshAD(true);
        }

        /**
         * Once an ad shows, the app info moves from the top block to the bottom block.
         */
        @Override
        public void onAdShow() {
            super.onAdShow();

            findCoverView(R.id.layout_app_info).setVisibility(View.GONE);
            findCoverView(R.id.layout_app_info_bottom).setVisibility(
                    View.VISIBLE);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_locker;
        }

    }

}
