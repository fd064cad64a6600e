/*
 * Result page after cooling. It shows the degrees dropped, or an "optimal" text at zero, then
 * slides a panel up holding either an ad or feature cards. resultShown makes that reveal happen
 * once. The winner is the ad's onAdShow, which reveals the ad, or a 1.5 s timer, which reveals the
 * cards unless there are none. An ad click while cards exist sets adClickPending, so on the return
 * to the page onResume slides the ad off and back with the cards. With no cards, the click leaves
 * the page after 1 s. The page also listens on EventBus for FlagLevel and closes when the feature
 * card it launched is turned off.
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

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.ads.AdViewConfig;
import wolf.turbo.maxboost.security.booster.ads.AdViewManager;
import wolf.turbo.maxboost.security.booster.applock.HotDotHelper;
import wolf.turbo.maxboost.security.booster.model.holder.FlagLevel;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.util.Analytics;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.view.FeatureFillView;

/**
 * 手机降温结果页
 *
 */
public class CoolerResultActivity extends BaseActivity {
    /**
     * Degrees dropped, read from the "intent_data" extra. It is 0 when the extra is missing.
     */
    private long temperature;
    private TextView titleView;
    private TextView descView;
    private Context context;
    /**
     * Shared by the 1.5 s timer and onAdShow, so whichever runs first triggers revealAd and the
     * other does nothing.
     */
    private AtomicBoolean resultShown = new AtomicBoolean(false);
    private AdViewManager adLoader;
    private View adView;
    /**
     * Number of cards FeatureFillView prepared. At 0, revealAd always shows the ad view instead of
     * the cards.
     */
    private int featureCount;
    /**
     * Index of the last tapped card, compared with FlagLevel.level. It stays 0 until a card is
     * tapped.
     */
    private int selectedFeature;
    /**
     * Set by an ad click that happens while cards exist, and consumed on the next onResume.
     */
    private boolean adClickPending;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cooler_result);
        initViews();
        // initViews must run before the timer is scheduled, because the timer's revealAd reads the
        // views and featureCount that initViews sets.
        setupEmpty();
        scheduleAdPrepare();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adClickPending) {
            hideAdThenReveal(true);
            // Cleared after use so that later resumes do not replay the slide.
            adClickPending = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in initViews, so the bus stops delivering to a
        // destroyed page.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        adLoader = null;
    }

    @Override
    public void onBackPressed() {
        // Back goes through exitToMain so that the main page is restored when needed and the timed
        // analytics event is ended.
        exitToMain();
    }

    @Override
    protected void logActivity() {
        Analytics.logEvent("结果页停留时间", true);
    }

    /**
     * Shows the degrees dropped, then sets up the ad and the feature cards.
     */
    private void initViews() {
        context = this;
        temperature = getIntent().getLongExtra("intent_data", 0);
        adView = findViewById(R.id.ad_view);
        titleView = (TextView) findViewById(R.id.tv_result_title);
        descView = (TextView) findViewById(R.id.tv_result_des);

        // A positive value gives, for example, 3 → "3℃". A zero value is replaced by the optimal
        // text just below. A negative value leaves the title empty but still shows the
        // description.
        titleView.setText(temperature > 0 ? String.format(Locale.getDefault(), "%d", temperature) + "℃" : "");
        if (temperature == 0) {
            titleView.setText(ResourceUtils.getString(R.string.optimal_upper));
            descView.setVisibility(View.GONE);
        } else {
            descView.setVisibility(View.VISIBLE);
            descView.setText(ResourceUtils.getString(R.string.cooler_result_reduce));
        }
        setPageTitle(R.string.result_page_cooler);

        // The ad config is built with an empty Facebook key and placement, ad type 2, and no
        // banner.
        adLoader = new AdViewManager(new ResultAdView(getWindow().getDecorView(

        ), "", "ca-app-pub-0000000000000000/0000000000", 2, "",
                false));
        // Refreshes the ad every 5 × 60 × 1000 = 300000 ms. A click does not force a refresh.
        adLoader.setRefreshInterval(5 * 60 * 1000L);
        adLoader.setRefreshWhenClicked(false);

        adLoader.refreshAD();

        findViewById(R.id.ad_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adLoader.performClick()) {
                }
            }
        });

        // The returned count is the number of cards prepared. A card tap records its index, tags
        // the launched intent with that index, and finishes this page. selectedFeature is later
        // matched against FlagLevel events.
        featureCount = findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareContent(this, 16,
                shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
                    @Override
                    public void onFeatureSelected(int index, Intent intent) {
                        selectedFeature = index;
                        intent.putExtra(FeatureFillView.EXTRA_FEATURE_INDEX, index);
                        startActivity(intent);
                        finish();
                    }
                });

        // Registering the same subscriber twice makes EventBus throw, so registration is guarded.
        // onDestroy undoes it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void setupEmpty() {

    }

    private void exitToMain() {
        // Starts the back destination only when the main activity is not alive and
        // shouldBackToMain() allows it. Otherwise the page just closes.
        if (!MainActivity.isAlive && shouldBackToMain()) {
            startActivity(HotDotHelper.getBackDestIntent(this));
        }
        finish();
        // Closes the timed event that logActivity opened with its true flag.
        Analytics.endTimedEvent("结果页停留时间");
    }

    private void scheduleAdPrepare() {
        // 1.5s 后广告仍未展示时直接展开结果区域
        TaskScheduler.scheduleTaskOnUiThread(1500L, new Runnable() {
            @Override
            public void run() {
                // If the ad has not shown within 1500 ms, the flag is claimed here and the panel
                // is revealed with isClick false. The cards then appear, unless featureCount is 0,
                // in which case the ad view is shown anyway.
                if (!resultShown.get()) {
                    resultShown.set(true);
                    revealAd(false);
                    CoolerResultActivity.this.findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
                }
            }
        });
    }

    /**
     * Slides ad_view down over 1 s, after a 100 ms delay. translationY runs from just below
     * layout_des (its bottom plus 16 dp) to the screen height. Example: with a bottom of 400 px
     * and dp2Px(16) of 48 px, it goes from 448 to the screen height. When isClicked is true, the
     * end of the slide calls revealAd(false) to bring the panel back with the cards.
     */
    private void hideAdThenReveal(final boolean isClicked) {
        ValueAnimator va = ValueAnimator.ofInt(findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16), ScreenUtils.getScreenHeight());
        va.setDuration(1000);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {

                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int value = (Integer) animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate().translationY(value).setDuration(0).start();
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (isClicked) {
                    revealAd(false);
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        va.setStartDelay(100);
        va.start();
    }

    /**
     * Places ad_view 16 dp below layout_des. view_ad gets the screen height minus 112 dp minus the
     * height of layout_des. Example: 1920 − 336 − 500 = 1084 px with dp2Px(112) at 336 px. The
     * panel then slides up from translationY equal to the screen height to 0 over 1 s.
     */
    private void revealAd(final boolean isClick) {
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.ad_view).getLayoutParams();
        params.topMargin = findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16);
        findViewById(R.id.ad_view).setLayoutParams(params);
        findViewById(R.id.view_ad).getLayoutParams().height = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(112)
                - findViewById(R.id.layout_des).getHeight();

        ValueAnimator va = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);
        va.setDuration(1000);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int value = (Integer) animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate().translationY(value).setDuration(0).start();
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The choice is made at the start of the animation, so the right content is
                // already visible while the panel slides. The ad is shown when reveal came from
                // the ad or when there are no cards. Otherwise the cards are shown and the display
                // events are logged.
                if (isClick || featureCount == 0) {
                    findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.GONE);
                } else {
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_ad).setVisibility(View.GONE);
                    Analytics.logEvent("导量-降温页面结果页显示");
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
        va.setStartDelay(100);
        va.start();
    }

    /**
     * With the greenrobot EventBus naming convention, this is delivered on the main thread. Level
     * 0 is skipped because selectedFeature starts at 0 and would otherwise match before any card
     * is tapped. The page closes only when the tapped feature's flag arrives with enabled false.
     */
    public void onEventMainThread(FlagLevel flagLevel) {
        if (flagLevel.level != 0 && selectedFeature == flagLevel.level && !isFinishing()) {
            if (!flagLevel.enabled) {
                finish();
            }
        }
    }

    /**
     * Ad callbacks that tie the ad loader into the reveal logic of this page.
     */
    private class ResultAdView extends AdViewConfig {
        public ResultAdView(View containerView, String fbKey, String admobKey, int admobType,
                            String placement, boolean banner) {
            super(containerView, fbKey, admobKey, admobType, placement, banner);
        }

        @Override
        public void onRefreshClicked() {
            adLoader.forceRefreshAD(true);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // If the ad shows before the 1.5 s timer fires, this claims the flag and reveals the
            // panel with the ad.
            if (!resultShown.get()) {
                resultShown.set(true);
                revealAd(true);
            }
        }

        @Override
        public int getAdmobHeight() {
            // Requests an AdMob ad half the screen height tall.
            return ScreenUtils.getScreenHeight() / 2;
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_result;
        }

        @Override
        public void onAdClicked(boolean isAdmob) {
            // When cards exist, the page stays and waits for onResume to swap the ad for the
            // cards. When there are none, it leaves 1 s after the click.
            if (featureCount > 0) {
                adClickPending = true;
                CoolerResultActivity.this.findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
            } else {
                TaskScheduler.scheduleTaskOnUiThread(1000L, new Runnable() {
                    @Override
                    public void run() {
                        exitToMain();
                    }
                });
            }
        }

    }
}
