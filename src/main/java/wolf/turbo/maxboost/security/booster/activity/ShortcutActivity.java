/*
 * Runs a one-screen memory boost with an animation and then shows a result with an ad. If the last
 * boost was under 30 minutes ago it goes straight to the result; otherwise it scans for cleanable
 * processes on a background thread, starts the cleaner, and swaps the spinning scan icon for a
 * boost view. In the boost view four icon slots fly package icons toward the centre in rounds
 * while a progress ring and a percent counter run to 100. The result screen appears only once both
 * the progress timer (canShowResult) and the icon animations (animationsFinished) are done,
 * whichever finishes last. The screen closes on an ad click, on a non-long-press touch event, or 3
 * seconds after the result if no ad has been shown.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.ads.AdViewConfig;
import wolf.turbo.maxboost.security.booster.ads.AdViewManager;
import wolf.turbo.maxboost.security.booster.applock.AppInfoManager;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.MemoryCleaner;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.holder.TouchState;
import wolf.turbo.maxboost.security.booster.model.pojo.ProcessItem;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;
import wolf.turbo.maxboost.security.booster.util.LanguageManager;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.view.CircleProgressBar;

public class ShortcutActivity extends BaseActivity implements MemoryCleaner.CleanCallback {
    /**
     * De-duplicates the process names from the scan before they are copied into boostPackages.
     */
    HashSet<String> packageNames = new HashSet<>();
    /**
     * Ordered package names whose icons are flown; padded to at least 12 entries in startBoostAnim
     * when enough packages are installed.
     */
    ArrayList<String> boostPackages = new ArrayList<>();
    /**
     * The raw scan result; its size alone decides the reported percentage.
     */
    ArrayList<ProcessItem> cleanableApps = new ArrayList<>();
    /**
     * Keys 0..3, filled by createIconSlots before the icon updater first runs.
     */
    SparseArray<IconSlot> iconSlots = new SparseArray<>();
    /**
     * Cursor into boostPackages, advanced only by iconUpdater as icons are handed to slots.
     */
    int nextIconIndex = 0;
    /**
     * Set once the cursor passes the last package, so the animator listener knows no more rounds
     * will come.
     */
    AtomicBoolean allIconsReady = new AtomicBoolean(false);
    RelativeLayout scanLayout;
    RelativeLayout boostLayout;
    ImageView scanIcon;
    CircleProgressBar boostProgressBar;
    TextView boostPercent;
    Animation scanAnimation;
    private AdViewManager adLoader;
    private boolean adShown = false;
    /**
     * Starts true so the recent-boost path in onCreate can show the result at once; startBoostAnim
     * clears it until the progress timer ends.
     */
    private boolean canShowResult = true;
    /**
     * Also starts true for the recent-boost path; cleared in startBoostAnim and set again by the
     * animator listener after the final flight.
     */
    private boolean animationsFinished = true;
    private long scanStartTime;
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The result is shown only once every package has been handed to a slot and no slot
            // animator still reports running, so the last icon has flown, also in a last round of one.
            if (allIconsReady.get() && isNoIconAnimating()) {
                Logger.d("shortcut", "all played ....");
                animationsFinished = true;
                showResult(true);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    };
    /**
     * Fixed-rate tick, every 1000 ms, that refills up to four slots with the next icons and starts
     * their flights. Example with 12 packages: ticks at 0, 1 and 2 s fill four slots each, the
     * third tick leaves the cursor at 12 and marks all icons ready, and later ticks fill nothing.
     */
    private Runnable iconUpdater = new Runnable() {
        @Override
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        synchronized (boostPackages) {
                            int slots = iconSlots.size();
                            // Stops at whichever runs out first, the slots or the remaining
                            // packages, so a last round may fill only some slots.
                            for (int i = 0; i < slots && nextIconIndex < boostPackages.size(); ++i) {
                                String packageName = boostPackages.get(nextIconIndex);
                                IconSlot slot = iconSlots.get(i);
                                slot.icon.setImageDrawable(PackageUtils.getPackageIcon(packageName));
                                slot.ready = true;
                                ++nextIconIndex;
                            }
                        }

                        if (nextIconIndex >= boostPackages.size()) {
                            allIconsReady.set(true);
                        }

                        // Called on every tick, but only slots marked ready above will actually
                        // start flying.
                        startIconAnimations();
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks a separate layout when the app language is "tr"; both layouts must contain the
        // same view ids.
        setContentView(LanguageManager.get().getLanguage().equals("tr") ? R.layout.activity_shortcut_tr : R.layout.activity_shortcut);
        initViews();
        loadAd();
        // 1800000 ms is 30 minutes; a recent boost skips the scan and shows the result without
        // updating the stored time.
        if (System.currentTimeMillis() - AppPrefs.getLong("last_boost_time", 0L) < 1800000L) {
            showResult(false);
        } else {
            startScan();
        }
        // Registers for TouchState events, which are delivered to onEventMainThread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the fixed-rate icon tick so it does not keep posting work after the screen is
        // gone.
        TaskScheduler.removeScheduledTask(iconUpdater);
        EventBus.getDefault().unregister(this);
        adLoader = null;
    }

    public void onEventMainThread(TouchState state) {
        // Any touch event that is not a long press closes the screen.
        if (!state.longPress) {
            finish();
        }
    }

    private void loadAd() {
        // Uses the whole window's decor view as the ad container, with ad type 2 and no banner.
        adLoader = new AdViewManager(new ShortcutAdView(getWindow().getDecorView(), "", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 2, "", false));
        adLoader.refreshAD();
    }

    private void initViews() {
        scanLayout = findViewById(RelativeLayout.class, R.id.layout_scan);
        boostLayout = findViewById(RelativeLayout.class, R.id.layout_boost);
        scanIcon = findViewById(ImageView.class, R.id.iv_scan);
        boostProgressBar = findViewById(CircleProgressBar.class, R.id.cpb_boost_circle_bar);
        boostPercent = findViewById(TextView.class, R.id.tv_boost_percent);
        boostPercent.setText(FormatUtils.formatLocaleInteger(0));
        findViewById(TextView.class, R.id.tv_percent_unit).setText("%");
        // Pushes the ad container down by one screen height so it starts off-screen;
        // animateAdSlide later moves it up into view.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.linAdView).getLayoutParams();
        layoutParams.topMargin = ScreenUtils.getScreenHeight();
        findViewById(R.id.linAdView).setLayoutParams(layoutParams);
    }

    private void startScan() {
        Logger.d("ShortcutActivity", "startScan");
        scanLayout.setVisibility(View.VISIBLE);
        boostLayout.setVisibility(View.INVISIBLE);
        startScanAnimation();
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                final List<ProcessItem> cleanable = MemoryCleaner.getInstance().getCanCleanList(true, true);
                // Makes the scan last at least 2 s in total: a scan that took 600 ms waits a
                // further 1400 ms, and one that took 2500 ms waits 0.
                final long delayTime = Math.max(0L, 2000L - (System.currentTimeMillis() - scanStartTime));
                TaskScheduler.scheduleTaskOnUiThread(delayTime, new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            // Runs on the UI thread, so these lists are only changed there.
                            cleanableApps.addAll(cleanable);

                            for (ProcessItem item : cleanable) {
                                packageNames.add(item.name);
                            }
                            // Names are added in the set's iteration order, not in scan order.
                            boostPackages.addAll(packageNames);
                            TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                                @Override
                                public void run() {
                                    long pgInterval = 50L;
                                    // A shallow copy is handed to the cleaner so later changes to
                                    // cleanableApps do not reach it; 50 ms is the interval passed
                                    // to the cleaner.
                                    MemoryCleaner.getInstance().doMemoryClean(ShortcutActivity.this, (ArrayList<ProcessItem>) cleanableApps.clone(), pgInterval);
                                }
                            });

                            // The scan-end animation starts at once, while the cleaning itself
                            // starts one second later.
                            hideDescription();
                        }
                    }
                });
            }
        });
    }

    private void startScanAnimation() {
        scanAnimation = AnimationUtils.loadAnimation(this, R.anim.boost_scan_rotate_animation);
        scanAnimation.setInterpolator(new LinearInterpolator());
        scanIcon.startAnimation(scanAnimation);
        // Taken when the spin starts, before the background scan is launched, so the 2 s minimum
        // is measured from here.
        scanStartTime = System.currentTimeMillis();
    }

    private void hideDescription() {
        TextView tvDesc = findViewById(TextView.class, R.id.tv_desc);
        tvDesc.setVisibility(View.GONE);
        playScanEndAnimation();
    }

    private void playScanEndAnimation() {
        final AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0f);
        final ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        final AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        // Keeps the scan icon shrunk and invisible once the 800 ms animation ends.
        animationSet.setFillAfter(true);
        long duration = 800;
        animationSet.setDuration(duration);
        // A zero delay still posts to a later UI pass, so the boost view grows while the scan icon
        // is shrinking.
        TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {
            @Override
            public void run() {
                AlphaAnimation alphaAnimationBoost = new AlphaAnimation(0, 1f);
                ScaleAnimation scaleAnimationBoost = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                AnimationSet animationSetBoost = new AnimationSet(true);
                animationSetBoost.addAnimation(alphaAnimationBoost);
                animationSetBoost.addAnimation(scaleAnimationBoost);
                animationSetBoost.setDuration(1000);
                animationSetBoost.setFillAfter(true);
                animationSetBoost.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Slots must exist before startBoostAnim schedules the icon tick, and they
                        // are built after the boost view has been laid out and grown, so icon
                        // sizes and positions are real.
                        createIconSlots();
                        startBoostAnim();
                        startProgressAnim();
                        startPercentAnim();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                boostLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.layout_anim_center).startAnimation(animationSetBoost);
            }
        });
        scanIcon.clearAnimation();
        scanIcon.startAnimation(animationSet);
    }

    /**
     * Midpoint of the centre layout in its parent's coordinates; the sums are halved as integers,
     * so left 100 and right 301 give 200, not 200.5.
     */
    private float[] getAnimCenter() {
        RelativeLayout centerLayout = findViewById(RelativeLayout.class, R.id.layout_anim_center);
        float centerLayoutX = (centerLayout.getLeft() + centerLayout.getRight()) / 2;
        float centerLayoutY = (centerLayout.getTop() + centerLayout.getBottom()) / 2;
        return new float[]{centerLayoutX, centerLayoutY};
    }

    /**
     * Returns the top-left x and y that centre the view on the animation centre. Example: a centre
     * of (540, 800) and a 96x96 icon give (492, 752).
     */
    private float[] computeIconOffset(final View view) {
        if (view == null) {
            return new float[]{0, 0};
        } else {
            float[] center = getAnimCenter();
            float iconX = center[0] - view.getWidth() / 2;
            float iconY = center[1] - view.getHeight() / 2;
            return new float[]{iconX, iconY};
        }
    }

    //when no icon is animating any more.
    private boolean isNoIconAnimating() {
        // Counts the slot animators that still report running; the result is true only when that
        // count is zero.
        synchronized (iconSlots) {
            int animatingCount = 0;
            for (int i = 0; i < iconSlots.size(); ++i) {
                AnimatorSet animator = iconSlots.get(i).animator;
                if (animator.isRunning()) {
                    ++animatingCount;
                }
            }

            return animatingCount == 0;
        }
    }

    /**
     * Built once per slot and reused every round. Because the start x and y are captured here as
     * explicit values, each new start flies the icon again from its original spot.
     */
    private AnimatorSet createFlyAnimator(final View view) {
        float[] offset = computeIconOffset(view);

        ObjectAnimator tx = ObjectAnimator.ofFloat(view, "x", view.getX(), offset[0]);
        ObjectAnimator ty = ObjectAnimator.ofFloat(view, "y", view.getY(), offset[1]);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        ObjectAnimator shrinkX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.2f);
        ObjectAnimator shrinkY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.2f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.play(tx).with(ty).with(fadeOut).with(shrinkX).with(shrinkY);
        animatorSet.setDuration(500);
        // Every slot shares one listener, so each finished flight checks whether the whole boost
        // animation is done.
        animatorSet.addListener(animatorListener);
        return animatorSet;
    }

    private IconSlot createIconSlot(int position) {
        IconSlot slot = new IconSlot();
        // Only positions 0 to 3 map to icon views, matching the four slots built in
        // createIconSlots.
        switch (position) {
            case 0:
                slot.icon = findViewById(ImageView.class, R.id.iv_object_0);
                break;
            case 1:
                slot.icon = findViewById(ImageView.class, R.id.iv_object_1);
                break;
            case 2:
                slot.icon = findViewById(ImageView.class, R.id.iv_object_2);
                break;
            case 3:
                slot.icon = findViewById(ImageView.class, R.id.iv_object_3);
                break;
        }
        slot.animator = createFlyAnimator(slot.icon);
        slot.ready = false;
        return slot;
    }

    private void createIconSlots() {
        int slotCount = 4;
        for (int i = 0; i < slotCount; i++) {
            iconSlots.put(i, createIconSlot(i));
        }
    }

    private void startBoostAnim() {
        Logger.d("ShortcutActivity", "startBoostAnim");
        // Pads the list with installed packages not already in it until it reaches 12. Example: 5
        // cleanable names get 7 more, which gives three full rounds of four icons.
        if (boostPackages.size() < 12) {
            List<PackageInfo> allPackages = AppInfoManager.getInstance().getPackageInfoList(false);
            for (PackageInfo info : allPackages) {
                if (!boostPackages.contains(info.packageName)) {
                    boostPackages.add(info.packageName);
                    if (boostPackages.size() >= 12) {
                        break;
                    }
                }
            }
        }
        scanLayout.setVisibility(View.INVISIBLE);
        boostLayout.setVisibility(View.VISIBLE);
        // Clearing both flags makes showResult wait for both the progress timer and the last icon
        // flight.
        canShowResult = false;
        animationsFinished = false;
        TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, 1000, iconUpdater);
    }

    private void startIconAnimations() {
        for (int i = 0; i < iconSlots.size(); ++i) {
            final IconSlot slot = iconSlots.get(i);
            // Staggers the four slots by 200 ms each (0, 200, 400, 600 ms), so each round's last
            // 500 ms flight ends by 1100 ms, before that slot starts again at 1600 ms.
            TaskScheduler.scheduleTaskOnUiThread(i * 200, new Runnable() {
                @Override
                public void run() {
                    // The ready check skips slots that were not filled in a partial final round
                    // and slots that have already started.
                    if (!isFinishing() && slot.ready) {
                        slot.icon.setVisibility(View.VISIBLE);
                        slot.animator.start();
                        slot.ready = false;
                    }
                }
            });
        }
    }

    private long getBoostDuration() {
        // Uses integer division per round of four: 12 or 14 packages give 3 * 1000 + 500 = 3500
        // ms, and 16 give 4500 ms.
        long duration = boostPackages.size() / 4 * 1000L + 500L;
        Logger.d("shortcut", "duration: " + duration);
        return duration;
    }

    private void startProgressAnim() {
        boostProgressBar.setProgressAnim(100);
        boostProgressBar.setAnimationDuration(getBoostDuration());
        boostProgressBar.startCustomAnimation();

        // When this timer ends, showResult still returns early if icons are flying; the animator
        // listener then shows the result after the last flight.
        TaskScheduler.scheduleTaskOnUiThread(getBoostDuration(), new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    canShowResult = true;
                    showResult(true);
                }
            }
        });
    }

    private void startPercentAnim() {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 100);
        valueAnimator.setDuration(getBoostDuration());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer) animation.getAnimatedValue();
                boostPercent.setText(FormatUtils.formatLocaleInteger(animatedValue));
            }
        });
        valueAnimator.start();
    }

    /**
     * Acts only when both flags are true, so the later of the timer and the final icon flight is
     * the one that displays the result.
     */
    private void showResult(boolean updateLastBoostTime) {
        Logger.d("ShortcutActivity", "showResult");
        if (animationsFinished && canShowResult) {
            if (updateLastBoostTime) {
                AppPrefs.setLong("last_boost_time", System.currentTimeMillis());
            }
            // Stops further icon rounds once the result is on screen.
            TaskScheduler.removeScheduledTask(iconUpdater);
            findViewById(R.id.linAdView).setVisibility(View.VISIBLE);
            boostLayout.setVisibility(View.INVISIBLE);
            int percent = randomBoostedPercent();
            // A zero percent, which is what the recent-boost path always gets since no scan ran,
            // shows the best-performance message instead.
            if (percent > 0) {
                // The percent is passed to the format string as text with a "%" already appended,
                // such as "9%".
                findViewById(TextView.class, R.id.tvAppOptimization).setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.boost_memory), percent + "%")));
            } else {
                findViewById(TextView.class, R.id.tvAppOptimization).setText(R.string.best_performance);
            }
            animateAdSlide();
            if (!adShown) {
                // Closes the screen after 3 s unless an ad has been shown by then; the check is
                // made both now and when the timer fires.
                TaskScheduler.scheduleTaskOnUiThread(3000, new Runnable() {
                    @Override
                    public void run() {
                        if (!adShown) {
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Buckets the number of cleanable processes into a random range: 0 gives 0, 1 to 3 give 2 to
     * 6, 4 to 8 give 7 to 11, and 9 or more give 12 to 16.
     */
    private int randomBoostedPercent() {
        int count = cleanableApps.size();
        Random random = new Random();
        if (count == 0) {
            return 0;
        } else if (count < 4) {
            return random.nextInt(5) + 2;
        } else if (count < 9) {
            return random.nextInt(5) + 7;
        } else {
            return random.nextInt(5) + 12;
        }
    }

    private void animateAdSlide() {
        int screenHeight = ScreenUtils.getScreenHeight();
        // Starting from the one-screen top margin, this raises the ad by half of the screen height
        // plus 300 dp. The halving is integer division before conversion to float.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(findViewById(R.id.linAdView), "translationY", 0f, -(screenHeight + ScreenUtils.dp2Px(300)) / 2);
        objectAnimator.setDuration(1000);
        objectAnimator.start();
    }

    /**
     * Cleaner progress is not shown; the ring and percent run on their own timers.
     */
    @Override
    public void onCleanStart() {

    }

    @Override
    public void onClean(String cleaned, long memory) {

    }

    @Override
    public void onCleanFinish() {

    }

    /**
     * Provides the shortcut-specific ad layouts and padding, and links ad events to this screen's
     * close logic.
     */
    private class ShortcutAdView extends AdViewConfig {

        public ShortcutAdView(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean banner) {
            super(containerView, fbKey, admobKey, admobType, placement, banner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_for_shortcut;
        }

        @Override
        public int getAdmobViewRes(int displayStyle, boolean isAppInstall) {
            // Chooses between the app-install and content layouts for this ad type.
            return isAppInstall ? R.layout.layout_admob_advanced_app_install_ad_for_shortcut : R.layout.layout_admob_advanced_content_ad_for_shortcut;
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingRight() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // Cancels the pending 3-second auto-close in showResult.
            adShown = true;
        }

        @Override
        public void onAdClicked(boolean isAdmob) {
            super.onAdClicked(isAdmob);
            // Closes the screen as soon as the ad is clicked.
            finish();
        }
    }

    /**
     * One of the four flying icons: its view, its reusable fly animator, and a flag set when a new
     * icon is loaded and cleared when its flight starts.
     */
    class IconSlot {
        ImageView icon;
        AnimatorSet animator;
        boolean ready;
    }
}
