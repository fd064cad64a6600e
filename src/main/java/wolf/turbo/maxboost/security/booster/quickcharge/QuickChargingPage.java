/*
 * Drives a full-screen charging page shown over the lock screen, with the time, date, battery
 * percent, estimated time to full, wave views and rising bubble animations. doInit reads the
 * battery level, looks up the views, starts the waves and bubbles, sets the window flags, creates
 * the ad manager and fills in the texts. BatteryState events then update batteryPercent and
 * charging, refresh the texts, and start or stop the bubbles. Pause and resume events stop and
 * restart both animations. The waveEnabled and bubbleShowing flags are re-checked by delayed
 * tasks, so an animation that was stopped while a task was pending stays stopped.
 */
package wolf.turbo.maxboost.security.booster.quickcharge;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.ads.AdViewConfig;
import wolf.turbo.maxboost.security.booster.ads.AdViewManager;
import wolf.turbo.maxboost.security.booster.applock.BatteryMonitor;
import wolf.turbo.maxboost.security.booster.applock.FontManager;
import wolf.turbo.maxboost.security.booster.model.holder.AnimationPauseEvent;
import wolf.turbo.maxboost.security.booster.model.holder.AnimationResumeEvent;
import wolf.turbo.maxboost.security.booster.model.holder.BatteryState;
import wolf.turbo.maxboost.security.booster.home.base.BasePage;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.util.BatteryUtils;
import wolf.turbo.maxboost.security.booster.util.DateUtils;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.view.dialog.QuickChargingDialog;
import wolf.turbo.maxboost.security.booster.view.wave.WaveView;

public class QuickChargingPage extends BasePage implements QuickChargingDialog.QuickChargingListener {
    /**
     * Created once in doInit and refreshed from pageOnResume once the page is initialised.
     */
    private AdViewManager adManager;
    /**
     * Comes from BatteryMonitor in doInit and from BatteryState events after that; 100 is treated
     * as a full battery.
     */
    private int batteryPercent;
    private TextView batteryPercentText;
    private WaveView backgroundWave;
    private TextView chargingTimeLeftText;
    /**
     * Starts true, so until a BatteryState event arrives the page shows the charging icon and
     * bubbles.
     */
    private boolean charging = true;
    private TextView dateText;
    /**
     * Percent at the last event-driven bubble restart; starts at 0, so the first charging event
     * with a different value restarts the bubbles.
     */
    private int lastBubblePercent;
    private RelativeLayout moreLayout;
    private WaveView foregroundWave;
    /**
     * Read by delayed bubble tasks and by animation end callbacks; setting it false stops both of
     * them.
     */
    private AtomicBoolean bubbleShowing = new AtomicBoolean(false);
    /**
     * True while the waves are meant to run; set only by enableWaveView.
     */
    private boolean waveEnabled;
    private TextView timeText;

    /**
     * Ad settings handed to AdViewManager: 24 dp side margins, charging-specific ad layouts and no
     * logging of click time.
     */
    private class AdHolder extends AdViewConfig {
        public AdHolder(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean banner) {
            super(containerView, fbKey, admobKey, admobType, placement, banner);
        }

        @Override
        public int getAdViewMarginLeft() {
            return ScreenUtils.dp2Px(24);
        }

        @Override
        public int getAdViewMarginRight() {
            return ScreenUtils.dp2Px(24);
        }

        @Override
        public int getAdmobViewRes(int defaultAdViewId, boolean isInstallApp) {
            // App-install ads and content ads each get their own charging layout.
            return isInstallApp ? R.layout.layout_admob_advanced_app_install_ad_for_charging : R.layout.layout_admob_advanced_content_ad_for_charging;
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_ad_for_quick_charging;
        }

        @Override
        public boolean shouldLogClickTime() {
            return false;
        }
    }

    public QuickChargingPage(Activity activity, int pageType, boolean isScrollable) {
        super(activity, pageType, isScrollable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Alpha falls linearly as the swipe distance grows toward a third of the screen height. For a
     * height of 1920 the third is 640, so distance 0 gives 1.0, 320 gives 0.5 and 640 gives 0. The
     * height is divided by 3 as an int before the cast to float.
     */
    public void doUnlockAnimation(int distance) {
        float alpha = ((float) ((ScreenUtils.getScreenHeight() / 3) - distance)) * 1.0f / ((float) (ScreenUtils.getScreenHeight() / 3));
        this.timeText.setAlpha(alpha);
        this.dateText.setAlpha(alpha);
        this.batteryPercentText.setAlpha(alpha);
        findViewById(R.id.tv_battery_percent_unit).setAlpha(alpha);
        this.chargingTimeLeftText.setAlpha(alpha);
        findViewById(R.id.tv_left_time_desc).setAlpha(alpha);
        findViewById(R.id.iv_charging).setAlpha(alpha);
    }

    @Override
    protected void doInit() {
        // The battery percent must be read before initViews, which sets the wave progress
        // from it. initViews must run before initListeners, which uses moreLayout.
        initBatteryPercent();
        initViews();
        initListeners();
        // dismiss keyguard, show when locked, full screen
        this.activityRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        this.activityRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.activityRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The null check keeps one ad manager across repeated doInit calls.
        if (this.adManager == null) {
            this.adManager = new AdViewManager(new AdHolder(getView(), "", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 2, "", false));
        }
        // Runs last because it writes to the views that initViews looked up.
        updateInfo();
    }

    private void initViews() {
        // Every view used by updateInfo, showBubble and the listeners is looked up here, so none
        // of them may run before this method.
        this.foregroundWave = findViewById(WaveView.class, R.id.wave_foreground);
        this.backgroundWave = findViewById(WaveView.class, R.id.wave_background);
        this.timeText = findViewById(TextView.class, R.id.tv_time);
        this.dateText = findViewById(TextView.class, R.id.tv_date);
        this.batteryPercentText = findViewById(TextView.class, R.id.tv_battery_percent);
        this.chargingTimeLeftText = findViewById(TextView.class, R.id.tv_charging_time_left);
        this.moreLayout = findViewById(RelativeLayout.class, R.id.layout_quick_charging_more);
        // Both blocks are made exactly one screen tall.
        findViewById(R.id.layout_charging_view).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.getScreenHeight()));
        findViewById(R.id.tv_fill_content).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.getScreenHeight()));
        this.backgroundWave.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The wave never drops below 20 percent: a battery at 5 shows 20, while 80 shows 80.
        // Bubble heights are derived from this progress.
        this.backgroundWave.setProgress(Math.max(20, this.batteryPercent));
        FontManager.setFontTypeTransation(getView(), new int[]{R.id.tv_time, R.id.tv_date, R.id.tv_battery_percent, R.id.tv_battery_percent_unit, R.id.tv_left_time_desc, R.id.tv_charging_time_left, R.id.tv_title_security, R.id.tv_title_power});
        // Bubbles start here only while charging is true, which is its initial value.
        enableWaveView(true);
        showBubble(true);
    }

    private void initBatteryPercent() {
        BatteryMonitor.getInstance();
        this.batteryPercent = BatteryMonitor.availBatteryPercent();
    }

    private void initListeners() {
        // Tapping the more area reveals the disable menu; the back key or a tap on the menu hides
        // it again.
        this.moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuickChargingPage.this.findViewById(R.id.layout_menu_quick_charging_disable).setVisibility(View.VISIBLE);
            }
        });
        // The menu hides itself and, unless the activity is finishing, opens a confirmation dialog
        // whose OK and cancel come back to onOK and onCancel.
        findViewById(R.id.layout_menu_quick_charging_disable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuickChargingPage.this.findViewById(R.id.layout_menu_quick_charging_disable).setVisibility(View.GONE);
                Activity activity = QuickChargingPage.this.activityRef.get();
                if (!activity.isFinishing()) {
                    QuickChargingDialog dialog = new QuickChargingDialog(activity);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setListener(QuickChargingPage.this);
                    dialog.show();
                }
            }
        });
    }

    /**
     * Reports whether the disable menu opened by the more area is currently visible.
     */
    public boolean isMenuShowed() {
        return findViewById(R.id.layout_menu_quick_charging_disable).getVisibility() == View.VISIBLE;
    }

    public void hideMenu() {
        findViewById(R.id.layout_menu_quick_charging_disable).setVisibility(View.GONE);
    }

    /**
     * waveEnabled is written before anything else so that a back-wave start already pending from
     * an earlier call sees the newest value. Disabling stops both waves at once.
     */
    public void enableWaveView(boolean enable) {
        this.waveEnabled = enable;
        if (enable) {
            // The back wave is started one second after the front one, unless the waves were
            // stopped in between.
            this.foregroundWave.onVisibleChanged(View.VISIBLE);
            TaskScheduler.scheduleTaskOnUiThread(1000L, new Runnable() {
                @Override
                public void run() {
                    if (QuickChargingPage.this.waveEnabled) {
                        QuickChargingPage.this.backgroundWave.onVisibleChanged(View.VISIBLE);
                    }
                }
            });
            return;
        }
        this.foregroundWave.onVisibleChanged(View.GONE);
        this.backgroundWave.onVisibleChanged(View.GONE);
    }

    /**
     * Refreshes all texts and visibility from batteryPercent and charging; needs the views looked
     * up in initViews.
     */
    private void updateInfo() {
        int visibility;
        long now = System.currentTimeMillis();
        // Time is shown in 24-hour form, for example 07:05.
        this.timeText.setText(DateUtils.formatTimeWithStyle(now, "HH:mm"));
        String week = DateUtils.getWeekString();
        String month = DateUtils.getMonthString();
        // Day of month followed by a localised unit string; the date line becomes "week , month
        // day".
        String day = "" + DateUtils.getDayInMonth(now) + ResourceUtils.getString(R.string.date_unit);
        this.dateText.setText(week + " , " + month + " " + day);
        this.batteryPercentText.setText("" + this.batteryPercent);
        this.backgroundWave.setProgress(Math.max(this.batteryPercent, 20));
        findViewById(TextView.class, R.id.tv_left_time_desc).setText(R.string.charging_time_consuming);
        String hh = "";
        String mm = "";
        if (this.batteryPercent == 100) {
            this.chargingTimeLeftText.setText(R.string.charging_finish);
            findViewById(R.id.tv_left_time_desc).setVisibility(View.GONE);
        } else {
            // Remaining time is the per-percent charging time for the current charging state
            // multiplied by the percent still missing; at 60 percent the multiplier is 40.
            long[] chargingTimeHMLeft = DateUtils.getHMStringByTime(BatteryUtils.getChargingTimeForOnePercent(this.charging) * (100 - this.batteryPercent));
            // If the helper does not return exactly hours and minutes, hh and mm stay empty and
            // the text becomes a single space.
            if (chargingTimeHMLeft.length == 2) {
                String twoDigits;
                // Values below 10 get a leading zero: {1, 7} gives "01" plus the hour unit and
                // "07" plus the minute unit.
                if (chargingTimeHMLeft[0] < 10) {
                    twoDigits = "0" + chargingTimeHMLeft[0];
                } else {
                    twoDigits = "" + chargingTimeHMLeft[0];
                }
                hh = twoDigits + ResourceUtils.getString(R.string.hour);
                if (chargingTimeHMLeft[1] < 10) {
                    twoDigits = "0" + chargingTimeHMLeft[1];
                } else {
                    twoDigits = "" + chargingTimeHMLeft[1];
                }
                mm = twoDigits + ResourceUtils.getString(R.string.minute);
            }
            this.chargingTimeLeftText.setText(hh + " " + mm);
            findViewById(R.id.tv_left_time_desc).setVisibility(View.VISIBLE);
        }
        // INVISIBLE rather than GONE keeps the layout in place when charging stops.
        findViewById(R.id.iv_charging).setVisibility(this.charging ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.tv_charging_time_left).setVisibility(this.charging ? View.VISIBLE : View.INVISIBLE);
        View leftTimeDesc = findViewById(R.id.tv_left_time_desc);
        if (this.charging) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }
        // A full battery keeps the description hidden (GONE above).
        leftTimeDesc.setVisibility(this.batteryPercent == 100 ? View.GONE : visibility);
    }

    /**
     * Showing needs charging to be true; otherwise nothing happens and bubbleShowing keeps its old
     * value. The three bubbles start after 1, 3 and 6 seconds. Hiding clears the flag before
     * clearing the animations, so pending start tasks and end callbacks stop too.
     */
    public void showBubble(boolean show) {
        View ivBubble1 = findViewById(ImageView.class, R.id.img_bubble1);
        View ivBubble2 = findViewById(ImageView.class, R.id.img_bubble2);
        View ivBubble3 = findViewById(ImageView.class, R.id.img_bubble3);
        if (show) {
            if (this.charging) {
                this.bubbleShowing.set(true);
                showBubbleAnim(ivBubble1, 1000);
                showBubbleAnim(ivBubble2, 3000);
                showBubbleAnim(ivBubble3, 6000);
                return;
            }
            return;
        }
        this.bubbleShowing.set(false);
        ivBubble1.clearAnimation();
        ivBubble2.clearAnimation();
        ivBubble3.clearAnimation();
    }

    /**
     * Any running animation on the bubble is cleared right away. The new one starts only after the
     * delay, and only if bubbleShowing is still set at that moment.
     */
    public void showBubbleAnim(final View bubble, int delayTime) {
        bubble.clearAnimation();
        TaskScheduler.scheduleTaskOnUiThread(delayTime, new Runnable() {
            @Override
            public void run() {
                // Bubbles stopped before the delay ran stay stopped.
                if (!QuickChargingPage.this.bubbleShowing.get()) {
                    return;
                }
                // Rise height follows the wave level. For a screen 1920 high with progress 60 this
                // is 1152, so the bubble moves up 1112 px, stopping 40 px short, over 15 seconds.
                float progressHeight = ScreenUtils.getScreenHeight() * QuickChargingPage.this.backgroundWave.getProgress() / 100;
                Animation an = new TranslateAnimation(0.0f, 0.0f, 0.0f, -progressHeight + 40.0f);
                an.setDuration(15000);
                an.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The same animation is restarted on end while charging and not stopped
                        // (clearing it also ends it), so its height stays the one computed when
                        // it was scheduled; only a new showBubble call recomputes it.
                        if (QuickChargingPage.this.charging && QuickChargingPage.this.bubbleShowing.get()) {
                            bubble.startAnimation(animation);
                        } else {
                            bubble.clearAnimation();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                bubble.startAnimation(an);
            }
        });
    }

    /**
     * The fields are updated even before init. doInit later overwrites batteryPercent from
     * BatteryMonitor but keeps charging as it stands. After init, bubbles stop when charging ends.
     * They restart when none are running or when the percent differs from the last restart, for
     * example 55 then 56, so their height tracks the new wave level.
     */
    public void onEventMainThread(BatteryState batteryState) {
        this.batteryPercent = batteryState.batteryPercent();
        this.charging = batteryState.charging;
        if (didInit()) {
            updateInfo();
            if (!this.charging) {
                showBubble(false);
            } else if (!this.bubbleShowing.get() || this.lastBubblePercent != this.batteryPercent) {
                this.lastBubblePercent = this.batteryPercent;
                showBubble(true);
            }
        }
    }

    /**
     * Events that arrive before init are ignored; both animations stop together.
     */
    public void onEventMainThread(AnimationPauseEvent event) {
        if (didInit()) {
            enableWaveView(false);
            showBubble(false);
        }
    }

    /**
     * Bubbles come back only if charging is true, while the waves always restart.
     */
    public void onEventMainThread(AnimationResumeEvent event) {
        if (didInit()) {
            enableWaveView(true);
            showBubble(true);
        }
    }

    @Override
    public void becomeVisible() {
        super.becomeVisible();
    }

    @Override
    public void pageOnResume() {
        super.pageOnResume();
        // Before init the refresh waits one second and checks didInit again. If init is still not
        // done, nothing happens and no ad refresh is made.
        TaskScheduler.scheduleTaskOnUiThread(didInit() ? 0L : 1000L, new Runnable() {
            @Override
            public void run() {
                if (QuickChargingPage.this.didInit()) {
                    QuickChargingPage.this.updateInfo();
                    QuickChargingPage.this.adManager.refreshAD();
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Closes the disable menu if it is open and always returns false, also when it closed the
        // menu.
        if (findViewById(R.id.layout_menu_quick_charging_disable).getVisibility() == View.VISIBLE) {
            findViewById(R.id.layout_menu_quick_charging_disable).setVisibility(View.GONE);
        }
        return false;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onOK() {
        // After the user confirms, the more area is hidden, so the disable menu cannot be opened
        // again from this page.
        this.moreLayout.setVisibility(View.GONE);
    }
}
