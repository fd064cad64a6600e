/*
 * Runs the memory-boost screen: it measures RAM use, gathers running processes to clean, hands
 * them to MemoryCleaner and shrinks the shown size as each cleaned package is reported back
 * through the CleanCallback. When the last pending app is reported, when nothing is left to clean,
 * or when a boost ran in the last 30 minutes, showResult flips the top card, shows a check mark
 * and text, scrolls a result panel up and then slides in either an ad or feature cards. The fields
 * cleanableBytes, remainingBytes, cleanStarted and canExit are shared by the background data step,
 * the clean callbacks and this animation chain. Back closes the page only while no clean is
 * running and canExit is true. An EventBus subscription, registered in init and removed in
 * onDestroy, closes the page when the feature picked here reports itself disabled.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.ads.AdViewConfig;
import wolf.turbo.maxboost.security.booster.ads.AdViewManager;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.FontManager;
import wolf.turbo.maxboost.security.booster.applock.HotDotHelper;
import wolf.turbo.maxboost.security.booster.applock.MemoryCleaner;
import wolf.turbo.maxboost.security.booster.applock.MemoryCleaner.CleanCallback;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.home.clean.HomePage;
import wolf.turbo.maxboost.security.booster.model.holder.FlagLevel;
import wolf.turbo.maxboost.security.booster.model.pojo.ProcessItem;
import wolf.turbo.maxboost.security.booster.util.Analytics;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;
import wolf.turbo.maxboost.security.booster.util.MemoryUtil;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.view.FeatureFillView;
import wolf.turbo.maxboost.security.booster.view.Rotate3dAnimation;
import wolf.turbo.maxboost.security.booster.view.wave.WaveView;

/**
 * Passed to doMemoryClean as the callback, so onClean runs once per cleaned package and drives the
 * progress display.
 */
public class BoostResultActivity extends BaseActivity implements CleanCallback {

    /**
     * Set when the ad reports it was shown; showFeatureOrAd reads it 1.5 s after the result panel
     * scrolls in, to choose between the ad and the feature cards.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);
    /**
     * Set by an ad click while feature cards exist, so the next onResume slides the ad off-screen
     * and brings the panel back with the cards.
     */
    private boolean pendingRefresh = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs once per ad click: the flag is cleared right after hideAdView starts.
        if (pendingRefresh) {
            hideAdView(true);
            pendingRefresh = false;
        }
    }

    /**
     * Second half of the result flip, attached to the 0-to-90 rotation in showResult. It swaps the
     * card content, finishes the turn, and a second later starts the fade, icon shrink and scroll
     * chain.
     */
    class ResultAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Read when the first half ends, so the pivot is the middle of the card as it is laid
            // out at that moment.
            float centerX = findViewById(RelativeLayout.class, R.id.layout_top_view).getWidth() / 2.0f;
            float centerY = findViewById(RelativeLayout.class, R.id.layout_top_view).getHeight() / 2.0f;
            /**
             * 构造方法的参数：fromDegrees，要旋转的起始角度；toDegrees，要旋转的结束角度；
             centerX，旋转中心的X坐标；centerY，旋转中心的Y坐标；depthZ，深度；reverse，顺时针旋转还是逆时针旋转。
             */
            findViewById(R.id.layout_wave).setVisibility(View.GONE);
            // The wave and radar are hidden while the card is turned a quarter away, so the check
            // mark appears on the face that turns back in.
            findViewById(R.id.layout_arc).setVisibility(View.GONE);
            findViewById(R.id.iv_accept_big).setVisibility(View.VISIBLE);

            // From 270 to 360 degrees finishes the turn that the 0-to-90 rotation in showResult
            // began; fillAfter keeps the card at its end angle.
            Rotate3dAnimation rotate3dAnimation = new Rotate3dAnimation(270, 360, centerX, centerY, 310.0f, false);
            rotate3dAnimation.setDuration(500);
            rotate3dAnimation.setFillAfter(true);
            rotate3dAnimation.setInterpolator(new AccelerateInterpolator());
            findViewById(R.id.layout_top_view).startAnimation(rotate3dAnimation);
            findViewById(TextView.class, R.id.tv_optimal).setVisibility(View.VISIBLE);
            findViewById(TextView.class, R.id.tv_boost_memory).setVisibility(View.VISIBLE);
            // cleanableBytes is 0 both on the recent-boost path, where it is never computed, and
            // when the process list was empty, so both show the good-state text.
            if (cleanableBytes == 0) {
                findViewById(TextView.class, R.id.tv_boost_memory).setText(ResourceUtils.getString(R.string.boost_result_good_promotion));
            } else {
                findViewById(TextView.class, R.id.tv_boost_memory).setText(ResourceUtils.getString(R.string.boost_result_promote) + " " + (cleanableBytes > 0 ? FormatUtils.formatFileSize(ApplicationEx.getInstance(), cleanableBytes, true, "0B") : ""));
            }
            // The 1 s pause leaves the text readable before it fades and the large check shrinks.
            TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                @Override
                public void run() {
                    startFadeOut();
                    startIconAnimation(findViewById(R.id.iv_accept_big), findViewById(R.id.iv_accept_small));
                    // When the 1 s shrink of the large check ends, the result panel scrolls up.
                    iconAnimator.start();
                    iconAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            startScrollAnimation();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
            });
        }
    }

    public static long defaultDuration = 1000;

    /**
     * Measured once in initData's background step; showResult and startScrollAnimation reuse it
     * for percentages, and it stays 0 on the recent-boost path.
     */
    private long usedMemory;
    private long totalMemory;
    private ValueAnimator rotateAnimator;
    private AnimatorSet iconAnimator;
    /**
     * Sum of the pending apps' memory from computeTotalSize, in the same units as the sizes
     * onClean receives; 0 selects the good-state texts.
     */
    private long cleanableBytes;
    /**
     * Used share of RAM from 0 to 100; left at 0 when the total is 0.
     */
    private int progressPercent;
    /**
     * Starts equal to cleanableBytes and drops by each size reported to onClean; its share of
     * cleanableBytes sets the wave level and color.
     */
    private long remainingBytes;
    /**
     * True from the moment doMemoryClean is called until showResult; it stops a second clean from
     * starting and keeps back from closing the page mid-clean.
     */
    private boolean cleanStarted;
    private TextView resultTitleView;
    private TextView resultDesView;
    private View adView;
    /**
     * Apps handed to the cleaner and not yet reported; onClean removes them by package name, and
     * an empty list ends the clean.
     */
    private ArrayList<ProcessItem> pendingApps = new ArrayList<>();
    /**
     * True at start so back works while data loads; false from showResult until the reveal
     * animation ends.
     */
    private boolean canExit = true;
    private AdViewManager adManager;
    /**
     * Flag of the feature card the user tapped, matched against incoming FlagLevel events.
     */
    private int selectedFeature;
    /**
     * Count returned by prepareContent; 0 means no feature cards, so an ad click tries to exit and
     * the reveal always shows the ad view.
     */
    private int featureCount;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boost_result);
        init();
        // Boosted within the last 30 minutes: skip cleaning and show the result directly
        if (System.currentTimeMillis() - AppPrefs.getLong("last_boost_time", 0L) < 1800000) {
            // The delay gives layout a chance to size layout_top_view before showResult reads its
            // width and height for the rotation pivot.
            TaskScheduler.scheduleTaskOnUiThread(100, new Runnable() {
                @Override
                public void run() {
                    // false: no new boost time is stored and the wave is set to 0.
                    showResult(false);
                }
            });
        } else {
            initData();
        }
        HotDotHelper.resetHotDotInfo(2);
        // Starts a timed analytics event that exitIfIdle ends.
        Analytics.logEvent("结果页停留时间", true);
    }

    @Override
    public void onBackPressed() {
        // Back does not call super. It leaves only under the conditions in exitIfIdle;
        // otherwise the press is ignored.
        exitIfIdle();
    }


    /**
     * Starts the radar and wave, then measures memory and builds the process list on a background
     * task; back on the UI thread it either shows the result at once or starts the clean.
     */
    public void initData() {
        startRotateAnimation();
        findViewById(WaveView.class, R.id.view_wave_result).onVisibleChanged(View.VISIBLE);

        // 数据初始化
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {

                totalMemory = MemoryUtil.total();
                long availableMemory = MemoryUtil.available();
                usedMemory = totalMemory - availableMemory;
                if (totalMemory != 0) {
                    // Multiplying before dividing keeps integer precision: total 4 GB and 1 GB
                    // available give 3 GB used and 75.
                    progressPercent = (int) ((usedMemory * 100) / totalMemory);
                }
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(WaveView.class, R.id.view_wave_result).setProgress(progressPercent);
                        // Green when usage is below HomePage.boostThreshold, red otherwise.
                        setWidgetColor(progressPercent < HomePage.boostThreshold);
                    }
                });
                // The caller may pass the apps under "intent_data"; with none, or an empty list,
                // MemoryCleaner supplies its own list.
                List<ProcessItem> list = (List<ProcessItem>) getIntent().getSerializableExtra("intent_data");
                if (list == null || list.size() == 0) {
                    list = MemoryCleaner.getInstance().getCanCleanList(true, true);
                }
                // Walks backwards so removing an item does not skip the next one. An app is
                // dropped when installedAppCache already holds the same name with the same pid,
                // meaning it was queued in an earlier boost and that process still runs.
                for (int i = list.size() - 1; i >= 0; i--) {
                    ProcessItem app = list.get(i);
                    if (AppPrefs.installedAppCache.containsKey(app.name) && AppPrefs.installedAppCache.get(app.name).pid == app.pid) {
                        list.remove(app);
                    }
                }
                final List<ProcessItem> apps = list;
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have closed while the background step ran.
                        if (!isFinishing()) {
                            if (apps.size() == 0) {
                                // Nothing to clean: the radar stops and the result shows at once,
                                // with cleanableBytes still 0.
                                if (rotateAnimator != null) {
                                    rotateAnimator.cancel();
                                }
                                findViewById(WaveView.class, R.id.view_wave_result).setProgress(0);
                                showResult(true);
                            } else {
                                pendingApps.addAll(apps);
                                computeTotalSize();
                                // Only the first list starts a clean; the flag stays set until
                                // showResult clears it.
                                if (!cleanStarted) {
                                    cleanStarted = true;
                                    // Replaces the initial 0 % with the total cleanable size,
                                    // split into number and unit.
                                    String[] sizeParts = FormatUtils.formatSizeByteToArray(ApplicationEx.getInstance(), cleanableBytes, true);
                                    findViewById(TextView.class, R.id.tv_memory_capacity).setText(sizeParts[0]);
                                    findViewById(TextView.class, R.id.tv_memory_size_unit).setText(sizeParts[1]);
                                    for (ProcessItem app : pendingApps) {
                                        // Records each queued app so later boosts skip it while
                                        // its pid is unchanged.
                                        AppPrefs.installedAppCache.put(app.name, app);
                                    }
                                    findViewById(WaveView.class, R.id.view_wave_result).setProgress(progressPercent);
                                    // A shallow clone goes to the cleaner, so onClean can remove
                                    // from pendingApps without touching the cleaner's list; both
                                    // share the same items. The list is not empty here, so the
                                    // third argument is 3000 divided by the app count capped at
                                    // 100: 10 apps give 100, 60 apps give 50.
                                    MemoryCleaner.getInstance().doMemoryClean(BoostResultActivity.this, (ArrayList<ProcessItem>) pendingApps.clone(), Math.min(100, 3000 / pendingApps.size()));
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets the starting texts and fonts, creates and loads the ad, builds the feature cards and
     * registers for EventBus events.
     */
    public void init() {//初始化view
        findViewById(TextView.class, R.id.tv_title).setText(ResourceUtils.getString(R.string.boost_do_boost));
        adView = findViewById(R.id.ad_view);
        resultTitleView = (TextView) findViewById(R.id.tv_result_title);
        resultDesView = (TextView) findViewById(R.id.tv_result_des);
        // Shows 0 % until initData has sizes.
        findViewById(TextView.class, R.id.tv_memory_capacity).setText(FormatUtils.formatLocaleInteger(0));
        findViewById(TextView.class, R.id.tv_memory_size_unit).setText("%");
        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[] {
                R.id.tv_memory_capacity,
                R.id.tv_memory_size_unit,
                R.id.tv_ram_des,
                R.id.tv_optimal,
                R.id.clean_text,
                R.id.tv_boost_optimal,
        });
        adManager = new AdViewManager(new BoostAdView(getWindow().getDecorView(), "", "ca-app-pub-0000000000000000/0000000000", 2, "", false));
        // The ad reloads every 300000 ms, five minutes, and not on click.
        adManager.setRefreshInterval(300000L);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
        findViewById(R.id.ad_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adManager.performClick()) {
                }
            }
        });
        // prepareContent returns how many feature cards it filled; that count decides later
        // whether ad clicks and the reveal use the cards.
        featureCount = findViewById(FeatureFillView.class, R.id
            .view_feature_fill_view).prepareContent(this, 4, shouldBackToMain(),
            new FeatureFillView.FeatureSelectListener() {
                @Override
                public void onFeatureSelected(int flag, Intent src) {
                    // Stored before leaving so a later FlagLevel event for this feature can be
                    // matched; the result page then closes.
                    selectedFeature = flag;
                    src.putExtra(FeatureFillView.EXTRA_FEATURE_FLAG, flag);
                    startActivity(src);
                    finish();
                }
            });
        // The check keeps a second init call from registering twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
	public void onCleanStart() {
	}

	/**
	 * Removes the first pending app with this package name; the break is needed because removing
	 * from an ArrayList and then continuing a for-each over it throws
	 * ConcurrentModificationException.
	 */
	@Override
	public void onClean(String pkgName, long size) {
		boolean found = false;
		for(ProcessItem item:pendingApps){
			if(item.name.equals(pkgName)){
				pendingApps.remove(item);
				found = true;
				break;
			}
		}
		// Skipped when the package was not pending or nothing was measured, which also keeps the
		// division below from dividing by zero.
		if(found && cleanableBytes != 0){
			remainingBytes -= size;
			// Turns green once less than half remains: 200 MB cleanable and 120 MB cleaned leave
			// 80 MB, a ratio of 0.4.
			setWidgetColor((double) remainingBytes / cleanableBytes < 0.5);
			String[] sizeParts = FormatUtils.formatSizeByteToArray(ApplicationEx.getInstance(), remainingBytes, true);
			findViewById(TextView.class, R.id.tv_memory_capacity).setText(sizeParts[0]);
			findViewById(TextView.class, R.id.tv_memory_size_unit).setText(sizeParts[1]);
			// The wave level is the remaining share: 80 * 100 / 200 gives 40.
			findViewById(WaveView.class, R.id.view_wave_result).setProgress((int) (remainingBytes*100/cleanableBytes));
		} else {
			Logger.error(new Exception("not found app info"));
		}
		// Checked even when the package was not found, so the last report still ends the clean.
		if(pendingApps.size() == 0){
			if (rotateAnimator != null) {
				rotateAnimator.cancel();
			}
			showResult(true);
		}
	}

	@Override
	public void onCleanFinish() {
	}

    /**
     * Leaves only when no clean is running and the reveal has finished or never started. If
     * MainActivity is not alive and shouldBackToMain is true, it opens the back destination first
     * so the user does not land outside the app.
     */
    private void exitIfIdle() {
        if (!cleanStarted && canExit) {
            if (!MainActivity.isAlive && shouldBackToMain()) {
                startActivity(HotDotHelper.getBackDestIntent(this));
            }
            finish();

            Analytics.endTimedEvent("结果页停留时间");
        }
    }

    /**
     * userRequested is true after a clean or an empty list and false on the recent-boost path.
     * Back stays blocked from here until the reveal animation ends.
     */
    private void showResult(boolean userRequested) {
        canExit = false;
        findViewById(TextView.class, R.id.tv_title).setText(ResourceUtils.getString(R.string.boost_result_title));
        findViewById(WaveView.class, R.id.view_wave_result).onVisibleChanged(View.GONE);
        if (userRequested) {
            // The 30-minute check in onCreate reads this time.
            AppPrefs.setLong("last_boost_time", System.currentTimeMillis());
            // Example: 3 GB used, 0.5 GB cleaned and 4 GB total give 62. The result can go
            // negative because sizes may be random estimates, so it is clamped to 0. With total 0
            // (not measured) it is 0, as at initData.
            int percent = totalMemory == 0 ? 0 : (int) ((usedMemory - cleanableBytes)*100 / totalMemory);
            AppPrefs.setKeepBoostPromotion(percent<=0? 0:percent);
        } else {
            findViewById(WaveView.class, R.id.view_wave_result).setProgress(0);
        }
        // Clears the clean flag so exitIfIdle can succeed once canExit is set again.
        cleanStarted = false;
        float centerX = findViewById(RelativeLayout.class, R.id.layout_top_view).getWidth() / 2.0f;
        float centerY = findViewById(RelativeLayout.class, R.id.layout_top_view).getHeight() / 2.0f;

        /**
         * 构造方法的参数：fromDegrees，要旋转的起始角度；toDegrees，要旋转的结束角度；
         centerX，旋转中心的X坐标；centerY，旋转中心的Y坐标；depthZ，深度；reverse，顺时针旋转还是逆时针旋转。
         */
        Rotate3dAnimation rotate3dAnimation = new Rotate3dAnimation(0, 90, centerX, centerY, 310.0f, true);
        rotate3dAnimation.setDuration(500);
        rotate3dAnimation.setFillAfter(true);
        rotate3dAnimation.setInterpolator(new AccelerateInterpolator());
        rotate3dAnimation.setAnimationListener(new ResultAnimationListener());
        findViewById(RelativeLayout.class, R.id.layout_top_view).startAnimation(rotate3dAnimation);


        // The size text is filled only for a positive size; with 0 it is emptied and hidden.
        resultDesView.setText(cleanableBytes > 0 ? FormatUtils.formatFileSize(ApplicationEx.getInstance(), cleanableBytes, true, "0B") : "");
        if (cleanableBytes == 0) {
            resultTitleView.setText(ResourceUtils.getString(R.string.best_performance));
            resultDesView.setVisibility(View.GONE);
        } else {
            resultDesView.setVisibility(View.VISIBLE);
            resultTitleView.setText(ResourceUtils.getString(R.string.boost_result_promote));
        }
        AppPrefs.setBoolean("boost_show_main_anim",true);
    }

    /**
     * Sums the memory of every pending app and resets remainingBytes to that sum. Example: 20 MB,
     * 0 and 30 MB with the 0 replaced by 45 MB give 95 MB.
     */
    private void computeTotalSize() {
        cleanableBytes = 0;
        for (int i = 0, n = pendingApps.size(); i < n; ++i) {
            ProcessItem app = pendingApps.get(i);
            // Unknown size: use a random estimate of up to 100 MB
            if (app.memory == 0) {
                // The estimate is written onto the item, which the clone handed to the cleaner
                // shares, so it persists for that item.
                app.memory = Math.round(100 * 1024 * 1024 * Math.random());
            }
            cleanableBytes += app.memory;
        }
        remainingBytes = cleanableBytes;
    }

    /**
     * Ad settings for this page: it refreshes on demand, uses half the screen height for the AdMob
     * view and decides what an ad click does.
     */
    private class BoostAdView extends AdViewConfig {
        @Override
        public void onRefreshClicked() {

            // A refresh requested from the ad view is forced instead of waiting for the
            // five-minute interval.
            adManager.forceRefreshAD(true);
        }

        public BoostAdView(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean banner) {
            super(containerView, fbKey, admobKey, admobType, placement, banner);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            adShown.set(true);
        }

        @Override
        public int getAdmobHeight() {
            // Half the screen height, in the units getScreenHeight returns.
            return ScreenUtils.getScreenHeight() / 2;
        }

        @Override
        public void onAdClicked(boolean isAdmob) {
            // With feature cards, the ad is swapped for them when the user returns; without cards,
            // it waits 1 s and tries to close the page, which works only once exitIfIdle's
            // conditions hold.
            if (featureCount > 0) {
                pendingRefresh = true;
                findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
            } else {
                TaskScheduler.scheduleTaskOnUiThread(1000,new Runnable() {
                    @Override
                    public void run() {
                        exitIfIdle();
                    }
                });
            }
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_result;
        }

    }


    /**
     * Sets both wave layers as a pair: green shades for a good state, red and a dark red-grey for
     * a poor one.
     */
    public void setWidgetColor(boolean isGoodState) {
        if (isGoodState) {
            findViewById(WaveView.class, R.id.view_wave_result).setAboveWaveColor(ResourceUtils.getColor(R.color.color_FF17E269));
            findViewById(WaveView.class, R.id.view_wave_result).setBelowWaveColor(ResourceUtils.getColor(R.color.color_3217E269));
        }else {
            findViewById(WaveView.class, R.id.view_wave_result).setAboveWaveColor(ResourceUtils.getColor(R.color.color_FFE54646));
            findViewById(WaveView.class, R.id.view_wave_result).setBelowWaveColor(ResourceUtils.getColor(R.color.color_FF4C323B));
        }
    }

    // 雷达扫描动画
    private void startRotateAnimation() {
        // One turn over 4 s at constant speed, 90 degrees a second, repeated without end;
        // initData, onClean and onDestroy cancel it.
        rotateAnimator = ValueAnimator.ofInt(0, 359);
        rotateAnimator.setDuration(4000);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(Animation.INFINITE);
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int rotation = (int) animation.getAnimatedValue();
                findViewById(RelativeLayout.class, R.id.layout_arc).setRotation(rotation);
            }
        });
        rotateAnimator.start();
    }


    /**
     * 完成深度优化变为小对勾后开始启动的动画
     * @param viewBig
     * @param viewSmall
     */
    private void startIconAnimation(View viewBig, View viewSmall) {
        // Only builds the set; the caller starts it. Both axes scale from 1 to 0 together over 1
        // s.
        iconAnimator = new AnimatorSet();
        Animator bigScaleXAnimator = ObjectAnimator.ofFloat(viewBig, "scaleX", 1f, 0f);
        Animator bigScaleYAnimator = ObjectAnimator.ofFloat(viewBig, "scaleY", 1f, 0f);
        iconAnimator.playTogether(bigScaleXAnimator, bigScaleYAnimator);
        iconAnimator.setDuration(1000);
    }

    /**
     * 开启文字渐变消失动画
     */
    private void startFadeOut() {
        // One AlphaAnimation runs on both texts, and fillAfter keeps them transparent once it
        // ends.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setFillAfter(true);
        findViewById(TextView.class, R.id.tv_optimal).startAnimation(alphaAnimation);
        findViewById(TextView.class, R.id.tv_boost_memory).startAnimation(alphaAnimation);
    }

    /**
     * 向上滚动的动画，滚动之后显示布局
     */
    private void startScrollAnimation() {

        // Moves view_scroll from the bottom edge of layout_top up to 0, so the panel slides over
        // the top section; each frame applies its offset with a 0 duration so it jumps straight
        // there.
        final ValueAnimator scrollAnimator = ValueAnimator.ofInt(findViewById(R.id.layout_top).getBottom(), 0);
        scrollAnimator.setDuration(1000);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.view_scroll).setVisibility(View.VISIBLE);
                int position = (Integer) animation.getAnimatedValue();
                findViewById(R.id.view_scroll).animate().translationY(position).setDuration(0).start();
            }
        });
        //当一切完成的时候，显示下半部分的布局

        scrollAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Share of total RAM that was freed, raised to at least 1 when something was
                // cleaned: 20 MB of 4096 MB gives 0 by integer division and shows 1 %, while 200
                // MB gives 4 %.
                int percent = (int) (totalMemory == 0 ? 0 : (cleanableBytes == 0 ? 0 : Math.max((cleanableBytes * 100) / totalMemory, 1)));
                findViewById(TextView.class, R.id.clean_text).setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.boost_memory), percent + "%")));
                findViewById(R.id.view_scroll).setVisibility(View.VISIBLE);   //真正开始时才显示，

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                findViewById(R.id.view_scroll).setVisibility(View.VISIBLE);
                // The top section is hidden once the panel covers it.
                findViewById(R.id.layout_top).setVisibility(View.INVISIBLE);
                showFeatureOrAd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        scrollAnimator.setStartDelay(100);
        scrollAnimator.start();

    }
    @Override
    protected void onDestroy() {
        // Must precede the cleanup below, as Android requires the super call.
        super.onDestroy();
        // The endless radar would otherwise keep running after the page is gone.
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }

        // Matches the registration in init so the bus holds no reference to this page after it is
        // gone.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Waits 1.5 s after the scroll, then reveals the ad if one was shown, or otherwise reveals the
     * panel with the feature cards prepared.
     */
    private void showFeatureOrAd() {
        TaskScheduler.scheduleTaskOnUiThread(1500,new Runnable() {
            @Override
            public void run() {
                if (adShown.get()) {
                    revealAdView(true);
                } else {
                    revealAdView(false);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
                }
            }
        });

    }

    /**
     * Slides ad_view from 16 dp below layout_des down to the screen height, off the bottom edge;
     * with showAfterHide it then reveals the panel again without the ad.
     */
    private void hideAdView(final boolean showAfterHide) {
        ValueAnimator scrollAnimator = ValueAnimator.ofInt(findViewById(R.id.layout_des).getBottom()
                + ScreenUtils.dp2Px(16), ScreenUtils.getScreenHeight());

        scrollAnimator.setDuration(1000);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int position = (Integer) animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate().translationY(position).setDuration(0).start();
            }
        });
        scrollAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (showAfterHide) {
                    revealAdView(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        scrollAnimator.setStartDelay(100);
        scrollAnimator.start();
    }

    /**
     * Places ad_view 16 dp under layout_des, sizes view_ad to the rest of the screen minus 112 dp,
     * then slides ad_view up from the screen height to 0.
     */
    private void revealAdView(final boolean showAdWhenFinish) {

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.ad_view)).getLayoutParams();
        lp.topMargin = findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16);
        ((RelativeLayout) findViewById(R.id.ad_view)).setLayoutParams(lp);
        // Example in pixels: screen 1920, 112 dp as 336 and layout_des 400 high give 1184.
        findViewById(R.id.view_ad).getLayoutParams().height = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(112) - findViewById(R.id.layout_des).getHeight();
        ValueAnimator scrollAnimator = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);
        scrollAnimator.setDuration(1000);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int position = (Integer) animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate().translationY(position).setDuration(0).start();
            }
        });
        scrollAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                //动画开始后才开始加载reveal view
                if (!showAdWhenFinish && featureCount != 0) {//如果没有广告时，显示大bumper feed
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_ad).setVisibility(View.GONE);
					Analytics.logEvent("导量-加速页面结果页显示");
                    if (findViewById(FeatureFillView.class, R.id.view_feature_fill_view).hasShowSmartLock()) {
                        Analytics.logEvent("显示SmartLock开启卡片");
                    }
                } else {
                    findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Back works again only once the panel is fully in place.
                canExit = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        scrollAnimator.setStartDelay(100);
        scrollAnimator.start();

    }

    /**
     * Closes the page when the feature the user picked here reports itself disabled; level 0 and
     * other features are ignored.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(FlagLevel flag) {
        if (flag.level != 0) {
            if (selectedFeature == flag.level) {
                if (!isFinishing() && !flag.enabled) {
                    finish();
                }
            }
        }
    }

}
