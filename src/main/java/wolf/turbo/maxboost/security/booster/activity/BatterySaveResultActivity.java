/*
 * Shows the result screen after a battery-saving run: an extra-minutes estimate taken from the
 * launch intent, and a bottom panel that slides up holding either an ad or a grid of feature
 * cards. Two paths race to reveal that panel, the ad callback's onAdShow and a 1.5 s UI-thread
 * timer, and the shared adShown flag lets only the first call showFeatureCard. Clicking the ad
 * either swaps the panel to feature cards on return (via adClicked and onResume) or closes the
 * screen. Choosing a card launches it and finishes, and FlagLevel events from EventBus can also
 * close the screen.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.battery.manager.BatteryTimeEstimator;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.ads.AdViewConfig;
import wolf.turbo.maxboost.security.booster.ads.AdViewManager;
import wolf.turbo.maxboost.security.booster.applock.HotDotHelper;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.model.holder.FlagLevel;
import wolf.turbo.maxboost.security.booster.util.Analytics;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.view.FeatureFillView;

public class BatterySaveResultActivity extends BaseActivity {
    /**
     * Raw "intent_data" long extra; 0 means none was passed and a generic message is shown instead
     * of minutes.
     */
    private long intentData;
    private TextView extendValueView;
    private TextView extendByView;
    private AdViewManager adManager;
    /**
     * Set by whichever of the timer or onAdShow reveals the panel first, so the later one does
     * nothing.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);
    /**
     * Card count reported by prepareContent; 0 makes onAdClicked close the screen and makes
     * showFeatureCard show the ad area instead of cards.
     */
    private int featureCount;
    /**
     * Id of the card last chosen, matched against FlagLevel.level in onEventMainThread.
     */
    private int selectedFeature;
    /**
     * Set in onAdClicked when cards exist and consumed once in onResume.
     */
    private boolean adClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_result);
        // Views and featureCount are set up before the ad load and the timer start, since both
        // reveal paths read them.
        initViews();
        setupAd();
        scheduleAutoShow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from an ad click: slide the ad out, then cards in; clearing the flag keeps later
        // resumes from repeating it.
        if (adClicked) {
            slideAdIn(true);
            adClicked = false;
        }
    }

    private void initViews() {
        setPageTitle(R.string.result_page_battery_save);
        extendValueView = (TextView) findViewById(R.id.tv_extend_value);
        extendByView = (TextView) findViewById(R.id.tv_extend_by);
        intentData = getIntent().getLongExtra("intent_data", 0);
        if (intentData == 0) {
            extendByView.setVisibility(View.GONE);
            extendValueView.setText(R.string.battery_result_good_promotion);
        } else {
            // The long extra is truncated to int and the estimate divided by 10 with integer
            // division; e.g. an estimate of 125 gives 12, plus a bonus of 3 shows 15 minutes.
            int availableTime = BatteryTimeEstimator.availBatteryTime(this, (int) intentData) / 10;
            // Math.random() * 3 + 2 lies in [2, 5), so the cast yields 2, 3 or 4.
            int randomBonus = (int) (Math.random() * 3 + 2);
            availableTime += randomBonus;
            extendValueView.setText(FormatUtils.formatLocaleInteger(availableTime) + ResourceUtils.getString(R.string.minute));
        }
        // The listener records the chosen id, tags the intent with it, starts that screen and
        // closes this one.
        featureCount = findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareContent(this, 8, shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
            @Override
            public void onFeatureSelected(int id, Intent intent) {
                selectedFeature = id;
                intent.putExtra(FeatureFillView.EXTRA_FEATURE_ID, id);
                startActivity(intent);
                finish();
            }
        });
        // The guard avoids a second registration; onDestroy unregisters with the same check, and
        // registration is what delivers FlagLevel to onEventMainThread.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void setupAd() {
        adManager = new AdViewManager(new AdCallback(getWindow().getDecorView(), "", "ca-app-pub-0000000000000000/0000000000", 2, "", false));
        adManager.setRefreshWhenClicked(false);
        // Load results arrive through AdCallback, which may trigger the reveal before the timer
        // does.
        adManager.refreshAD();
    }

    @Override
    public void onBackPressed() {
        onFinish();
    }


    public void onFinish() {
        // When the main screen is not alive and shouldBackToMain allows it, the back-destination
        // intent is opened before finishing so leaving this screen does not leave the app empty.
        if (!MainActivity.isAlive) {
            if (shouldBackToMain()) {
                startActivity(HotDotHelper.getBackDestIntent(this));
            }
        }
        finish();
        // Ends the timed event that logActivity starts under the same name.
        Analytics.endTimedEvent("\u7ed3\u679c\u9875\u505c\u7559\u65f6\u95f4");
    }

    @Override
    protected void logActivity() {
        Analytics.logEvent("\u7ed3\u679c\u9875\u505c\u7559\u65f6\u95f4", true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        adManager = null;
    }

    private void scheduleAutoShow() {
        TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable() {
            @Override
            public void run() {
                // Fallback when no ad has shown within 1500 ms: reveal the panel with cards (or
                // the ad area if there are none).
                if (!adShown.get()) {
                    adShown.set(true);
                    showFeatureCard(false);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
                }
            }
        });
    }

    private void slideAdIn(final boolean onFinish) {
        // Runs from the panel's top offset (layout_des bottom plus 16 dp, the same margin
        // showFeatureCard sets) up to the screen height, so the panel ends below the visible area.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16), ScreenUtils.getScreenHeight());
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int value = (Integer) animation.getAnimatedValue();
                // A zero-duration view animation applies each frame's value at once, so the
                // ValueAnimator alone drives the motion.
                findViewById(R.id.ad_view).animate().translationY(value).setDuration(0).start();
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After sliding out, showFeatureCard(false) brings the panel back from below with
                // the cards.
                if (onFinish) {
                    showFeatureCard(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.setStartDelay(100);
        valueAnimator.start();
    }

    /**
     * Inner class, so it reads and changes the activity's adShown, adClicked and featureCount
     * directly.
     */
    private class AdCallback extends AdViewConfig {

        public AdCallback(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean banner) {
            super(containerView, fbKey, admobKey, admobType, placement, banner);
        }

        @Override
        public void onRefreshClicked() {
            adManager.forceRefreshAD(true);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // Same first-wins check as the timer, passing true so the ad area is kept visible.
            if (!adShown.get()) {
                adShown.set(true);
                showFeatureCard(true);
            }
        }

        @Override
        public int getAdmobHeight() {
            // AdMob view is sized to half the screen height.
            return ScreenUtils.getScreenHeight() / 2;
        }

        @Override
        public void onAdClicked(boolean isAdmob) {
            // With cards available, the click is remembered so returning swaps to them; with none,
            // the screen closes after 1 s.
            if (featureCount > 0) {
                adClicked = true;
                findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
            } else {
                TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                    @Override
                    public void run() {
                        onFinish();
                    }
                });
            }
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_result;
        }
    }

    // showAd is true when an ad has loaded; otherwise the feature card is shown if there is one
    private void showFeatureCard(final boolean showAd) {
        RelativeLayout adView = (RelativeLayout) findViewById(R.id.ad_view);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
        // Pins the panel 16 dp below layout_des; slideAdIn starts from this same offset.
        layoutParams.topMargin = findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16);
        adView.setLayoutParams(layoutParams);

        // Ad area fills the rest of the screen; e.g. a 1920 px screen, layout_des 400 px high and
        // dp2Px(112) of 336 px leave 1184 px.
        findViewById(R.id.view_ad).getLayoutParams().height = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(112) - findViewById(R.id.layout_des).getHeight();
        // Translation falls from the screen height to 0, sliding the panel up from below into
        // place.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int value = (Integer) animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate().translationY(value).setDuration(0).start();
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Cards are shown only on the non-ad path when some exist; otherwise the ad area
                // is shown, even from the timer path.
                if (!showAd && featureCount != 0) {
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_ad).setVisibility(View.GONE);
                    Analytics.logEvent("\u5bfc\u91cf-\u7701\u7535\u7ed3\u679c\u9875\u663e\u793a");
                    if (findViewById(FeatureFillView.class, R.id.view_feature_fill_view).hasShowSmartLock()) {
                        Analytics.logEvent("\u663e\u793aSmartLock\u5f00\u542f\u5361\u7247");
                    }
                } else {
                    findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.setStartDelay(100);
        valueAnimator.start();
    }

    public void onEventMainThread(FlagLevel flag) {
        // Closes only when the event's non-zero level matches the chosen card, the screen is not
        // already finishing, and the flag reports disabled.
        if (flag.level != 0 && selectedFeature == flag.level && !isFinishing()) {
            if (!flag.enabled) {
                finish();
            }
        }
    }
}
