/*
 * Shows the security scan result screen and decides what fills its lower panel by racing an ad
 * load against a 1.5 second timer. initViews starts the ad request and builds the feature cards.
 * Whichever of onAdShow or the timer comes first sets adShown and calls revealResultCards, which
 * shows the ad or the feature cards. Clicking the ad either queues a slide-out for onResume, which
 * then brings the feature cards up, or leaves the screen a second later. A FlagLevel event that
 * disables the chosen feature also closes the screen.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.ads.AdViewConfig;
import wolf.turbo.maxboost.security.booster.ads.AdViewManager;
import wolf.turbo.maxboost.security.booster.applock.FontManager;
import wolf.turbo.maxboost.security.booster.applock.HotDotHelper;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.model.holder.FlagLevel;
import wolf.turbo.maxboost.security.booster.util.Analytics;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.view.FeatureFillView;

public class SecurityResultAdActivity extends BaseActivity {


    private AdViewManager adManager;
    private View adView;
    /**
     * Number of cards returned by prepareContent. Zero makes every reveal show the ad panel, and
     * makes an ad click leave the screen.
     */
    private int featureCount;
    /**
     * Set when the ad is clicked while cards exist, so the slide-out runs once the user comes back
     * to this screen.
     */
    private boolean pendingAdClick;
    /**
     * Id of the tapped card, matched against FlagLevel.level in onEventMainThread.
     */
    private int selectedFeature;
    /**
     * Read by both the timer and onAdShow; the first of them to find it false sets it, so the
     * cards are revealed by one path only.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_ad_result);
        // Sets featureCount and starts the ad load before the timer is scheduled, so an ad has the
        // full 1.5 seconds to arrive.
        initViews();

        HotDotHelper.resetHotDotInfo(16);
        scheduleAdReveal();
    }


    @Override
    protected void logActivity() {
        Analytics.logEvent("结果页停留时间", true);
    }


    @Override
    public void onBackPressed() {
        // Routing back through goBack lets the main screen be relaunched when needed and ends the
        // timed analytics event.
        goBack();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Cleared right after the slide starts so a later resume does not slide the ad again.
        if (pendingAdClick) {
            slideAdIn(true);
            pendingAdClick = false;
        }
    }

    private void initViews() {
        setPageTitle(R.string.result_page_security);
        adView = findViewById(R.id.ad_view);
        adManager = new AdViewManager(new ResultAdListener(getWindow().getDecorView(), "",
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 2,
                "", false));
        adManager.setRefreshWhenClicked(false);
        // Starts loading at once; a shown ad reaches ResultAdListener.onAdShow.
        adManager.refreshAD();
        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tv_secure});
        featureCount = findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareContent(this, shouldBackToMain(),
                new FeatureFillView.FeatureSelectListener() {
                    @Override
                    public void onFeatureSelected(int featureId, Intent intent) {
                        // Kept so a matching FlagLevel event can finish this screen; the activity
                        // also finishes here once the feature is started.
                        selectedFeature = featureId;
                        intent.putExtra(FeatureFillView.EXTRA_FEATURE, featureId);
                        startActivity(intent);
                        finish();
                    }
                });
        // Guarded so the activity is not registered twice; onDestroy unregisters with the same
        // check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    private void goBack() {
        // A new destination is started only when MainActivity is not alive and shouldBackToMain
        // allows it; otherwise finishing simply returns to the screen below.
        if (!MainActivity.isAlive && shouldBackToMain()) {
            startActivity(HotDotHelper.getBackDestIntent(this));
        }
        finish();
        Analytics.endTimedEvent("结果页停留时间");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        adManager = null;
    }

    // Shows the result cards if no ad has been shown within the delay
    private void scheduleAdReveal() {
        TaskScheduler.scheduleTaskOnUiThread(1500L, new Runnable() {
            @Override
            public void run() {
                // Does nothing if onAdShow already ran; otherwise shows the feature cards and lets
                // the feature view prepare its ad view.
                if( ! adShown.get()) {
                    adShown.set(true);
                    revealResultCards(false);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
                }
            }
        });

    }

    private void slideAdIn(final boolean reveal) {
        // The value runs from 16 dp below layout_des down to the screen height, pushing the ad
        // container out of view over one second after a 100 ms delay. With layout_des ending at
        // 600 px and 16 dp as 48 px, y runs from 648 to the screen height.
        final int startY = findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16);

        ValueAnimator valueAnimator = ValueAnimator.ofInt(startY, ScreenUtils.getScreenHeight());
        valueAnimator.setDuration(1000L);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame makes the view visible and applies the value through a zero-duration
                // view animation.
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int y = (Integer) animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate().translationY(y).setDuration(0L).start();
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // With reveal true, the container comes back up with fromAd false, so the feature
                // cards take the ad's place.
                if( reveal ) {
                    revealResultCards(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        valueAnimator.setStartDelay(100L);
        valueAnimator.start();
    }


    private void revealResultCards(final boolean fromAd) {
        final RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.ad_view);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adContainer.getLayoutParams();
        // Places the container 16 dp below layout_des; the translation below moves it relative to
        // this spot.
        layoutParams.topMargin = findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16);
        adContainer.setLayoutParams(layoutParams);


        ViewGroup.LayoutParams params = findViewById(R.id.view_ad).getLayoutParams();

        // Fills the rest of the screen after 112 dp and the layout_des height. For a 1920 px
        // screen, 112 dp as 336 px and layout_des 300 px tall, view_ad gets 1284 px.
        params.height = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(16 + 48 * 2) - findViewById(R.id.layout_des).getHeight();


        // translationY falls from one screen height to 0, so the container rises from the bottom
        // into place.
        final int startY = ScreenUtils.getScreenHeight();
        final int endY = 0;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startY, endY);
        valueAnimator.setDuration(1000L);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int y = (Integer) animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate().translationY(y).setDuration(0L).start();
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // A shown ad gets view_ad. The timer or slide path shows the feature cards, except
                // when there are none, where view_ad is used instead. Only the card branch logs
                // the display events.
                if (fromAd || featureCount == 0) {
                    findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.GONE);
                } else {
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_ad).setVisibility(View.GONE);
                    Analytics.logEvent("导量-安全扫描结果页显示");
                    if (findViewById(FeatureFillView.class, R.id.view_feature_fill_view).hasShowSmartLock()) {
                        Analytics.logEvent("显示SmartLock开启卡片");
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        valueAnimator.setStartDelay(100L);
        valueAnimator.start();
    }

    public void onEventMainThread(FlagLevel event) {
        // Level 0 never matches. A disabled event for the tapped feature finishes the screen
        // unless it is already finishing.
        if (event.level != 0 && selectedFeature == event.level &&
                !isFinishing()) {
            if (!event.enabled) {
                finish();
            }
        }
    }

    /**
     * Ad callbacks that read and change the outer activity's adManager, adShown and featureCount.
     */
    private class ResultAdListener extends AdViewConfig {

        public ResultAdListener(View containerView, String fbKey, String admobKey, int admobType, String placement,
                                boolean banner) {
            super(containerView, fbKey, admobKey, admobType, placement, banner);
        }

        @Override
        public void onRefreshClicked() {
            // The refresh button forces a new load rather than reusing the current ad.
            adManager.forceRefreshAD(true);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // Same check as the timer; if the ad arrives first, the ad panel is revealed.
            if( ! adShown.get()) {
                adShown.set(true);
                revealResultCards(true);
            }

        }

        @Override
        public int getAdmobHeight() {
            // The AdMob view is given half the screen height.
            return     (ScreenUtils.getScreenHeight() / 2);
        }

        @Override
        public void onAdClicked(boolean isAdmob) {
            // When cards exist, the feature view prepares its ad view and onResume runs the
            // slide-out once the user comes back.
            if (featureCount > 0) {
                pendingAdClick = true;
                findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
            } else {
                // With no cards to fall back on, goBack runs one second after the click.
                TaskScheduler.scheduleTaskOnUiThread(1000L, new Runnable() {
                    @Override
                    public void run() {
                        goBack();
                    }
                });
            }
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_result;
        }
    }
}
