/*
 * Shows the result of a junk clean: a status line built from the cleaned size in the intent, an
 * ad, and a FeatureFillView of recommended features inside ad_view. Two paths race to reveal
 * ad_view: JunkResultAdView.onAdShow and a delayed UI-thread task. adShown lets only the first of
 * them call animateFeatureIn, with showNow true from the ad (ad area shown) and false from the
 * timer (features shown unless featureCount is 0). Clicking the ad either arms pendingFeatureShow,
 * so onResume slides the ad out and the features in, or exits after a delay when there are no
 * features. The page subscribes to EventBus FlagLevel events and closes when the chosen feature
 * reports disabled.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.ads.AdViewConfig;
import wolf.turbo.maxboost.security.booster.ads.AdViewManager;
import wolf.turbo.maxboost.security.booster.applock.FontManager;
import wolf.turbo.maxboost.security.booster.applock.HotDotHelper;
import wolf.turbo.maxboost.security.booster.model.holder.FlagLevel;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.util.Analytics;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.view.FeatureFillView;

public class JunkCleanResultActivity extends BaseActivity {
    private Context context;
    private long cleanedSize;
    /**
     * Set by whichever runs first, the delayed task or onAdShow. The other then skips its
     * animateFeatureIn call.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);
    private AdViewManager adManager;
    /**
     * Set when the ad is clicked and features exist. onResume consumes it once to slide the ad
     * away and the features in.
     */
    private boolean pendingFeatureShow;
    /**
     * Number of feature cards that prepareContent filled. 0 makes the ad area show in place of the
     * features and makes an ad click exit the page.
     */
    private int featureCount;
    /**
     * The feature type picked in FeatureFillView, matched against FlagLevel.level events. It stays
     * 0 until a feature is chosen.
     */
    private int selectedFeature;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junk_clean_result);
        initViews();
        // 没有新任务标记了
        HotDotHelper.resetHotDotInfo(1);
        // Runs after initViews so featureCount is set before the timer can read it.
        scheduleDelayedAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingFeatureShow) {
            animateAdIn(true);
            pendingFeatureShow = false;
        }
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    @Override
    protected void logActivity() {
        // The event name matches the endTimedEvent call in exitPage.
        Analytics.logEvent("结果页停留时间", true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the guarded register in initViews, so no FlagLevel events arrive
        // after destroy.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        adManager = null;
    }

    private void initViews() {
        context = this;
        // A missing extra defaults to 0. Like any non-positive size, it shows the best-status text
        // instead of a size.
        cleanedSize = this.getIntent().getLongExtra("intent_data", 0L);
        setPageTitle(R.string.result_page_junk_clean);
        if (cleanedSize <= 0) {
            findViewById(TextView.class, R.id.tv_clean_result_status).setText(getResources().getString(R.string.junk_clean_result_status_best));
        } else {
            findViewById(TextView.class, R.id.tv_clean_result_status).setText(getResources().getString(R.string.cleaned) + ": " + FormatUtils.formatFileSize(this, cleanedSize, true, "0B"));
        }
        AdViewConfig configAd = new JunkResultAdView(getWindow().getDecorView(), "", "YOUR_JUNK_RESULT_AD_UNIT_ID", 2, "", false);
        adManager = new AdViewManager(configAd);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tv_clean_result_title});
        // 初始化可用功能推荐
        featureCount = findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareContent(this, 1, shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
            @Override
            public void onFeatureSelected(int featureType, Intent intent) {
                selectedFeature = featureType;
                intent.putExtra(FeatureFillView.EXTRA_FEATURE_TYPE, featureType);
                startActivity(intent);
                finish();
            }
        });
        // greenrobot EventBus throws when the same subscriber registers twice, so the check keeps
        // a repeated initViews from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void exitPage() {
        if (MainActivity.isAlive == false && shouldBackToMain()) {
            Intent backIntent = HotDotHelper.getBackDestIntent(this);
            startActivity(backIntent);
        }
        finish();
        Analytics.endTimedEvent("结果页停留时间");
    }
    /**
     * 1.5秒后若广告尚未显示，则直接展示功能推荐
     */
    private void scheduleDelayedAd() {
        TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable() {
            @Override
            public void run() {
                if (!adShown.get()) {
                    adShown.set(true);
                    // false means show the features, or the ad area when featureCount is 0.
                    animateFeatureIn(false);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
                }
            }
        });
    }

    private void animateAdIn(boolean immediate) {
        ValueAnimator valueAnimator;
        // Moves ad_view from where animateFeatureIn left it (its top margin already 16 dp below
        // layout_des, no translation) down by the screen height, off screen.
        valueAnimator = ValueAnimator.ofInt(0, ScreenUtils.getScreenHeight());
        valueAnimator.setDuration(1000L);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int value = (int) animation.getAnimatedValue();
                // A zero-duration view animation applies each sampled value at once, so the outer
                // ValueAnimator alone sets the pace: 1000 ms after a 100 ms start delay.
                findViewById(R.id.ad_view).animate().translationY(value).setDuration(0).start();
            }
        });

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // With immediate true, as when called from onResume, the features slide in once
                // the ad has left the screen.
                if (immediate) {
                    animateFeatureIn(false);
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

    private void animateFeatureIn(boolean showNow) {
        // Position the AD view below the description view
        RelativeLayout layoutAd = (RelativeLayout) findViewById(R.id.ad_view);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutAd.getLayoutParams();
        // getBottom and getHeight are 0 until layout_des has been laid out, so this depends on
        // running after the first layout pass. Both reveal paths start after onCreate has
        // returned.
        layoutParams.topMargin = findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16);
        layoutAd.setLayoutParams(layoutParams);
        // Example: a screen height of 1920, dp2Px(112) of 336 and a layout_des height of 400 give
        // view_ad 1920 - 336 - 400 = 1184.
        findViewById(R.id.view_ad).getLayoutParams().height = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(112) - findViewById(R.id.layout_des).getHeight();
        // Animate feature recommendation in
        ValueAnimator valueAnimator;
        // Slides ad_view up from one screen height below its place to its place, the reverse of
        // animateAdIn.
        valueAnimator = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);
        valueAnimator.setDuration(1000L);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int value = (int) animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate().translationY(value).setDuration(0).start();
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The choice is made when the animation starts, so only one of view_ad and the
                // features is visible during the slide.
                if (showNow || featureCount == 0) {
                    findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.GONE);
                } else {
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_ad).setVisibility(View.GONE);
                    Analytics.logEvent("导量-垃圾清理结果页显示");
                    if (findViewById(FeatureFillView.class, R.id.view_feature_fill_view).hasShowSmartLock()) {
                        Analytics.logEvent("显示SmartLock开启卡片");
                    }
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

    public void onEventMainThread(FlagLevel flagLevel) {
        // Level 0 is ignored, which also keeps the initial selectedFeature of 0 from ever
        // matching. Any other level closes the page only when it equals the chosen feature and
        // reports disabled.
        switch (flagLevel.level) {
            case 0:
                break;
            default: {
                if (selectedFeature == flagLevel.level) {
                    if (!this.isFinishing() && flagLevel.enabled == false) {
                        finish();
                    }
                }
            }
            break;
        }
    }

    private class JunkResultAdView extends AdViewConfig {
        public JunkResultAdView(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean banner) {
            super(containerView, fbKey, admobKey, admobType, placement, banner);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            if (!adShown.get()) {
                adShown.set(true);
                animateFeatureIn(true);
            }
        }

        @Override
        public int getAdmobHeight() {
            // The ad is sized to half the screen height.
            return ScreenUtils.getScreenHeight() / 2;
        }

        @Override
        public void onAdClicked(boolean isAdmob) {
            // With features, the click arms pendingFeatureShow so that returning swaps the ad for
            // the features. Without any, the page exits after a delay of 1000.
            if (featureCount > 0) {
                // 回到本页时再播放动画
                pendingFeatureShow = true;
                JunkCleanResultActivity.this.findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
            } else {
                TaskScheduler.scheduleTaskOnUiThread(1000L, new Runnable() {
                    @Override
                    public void run() {
                        exitPage();
                    }
                });
            }
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_result;
        }

        @Override
        public void onRefreshClicked() {
            // Forces a fresh load through the manager created in initViews.
            adManager.forceRefreshAD(true);
        }
    }
}
