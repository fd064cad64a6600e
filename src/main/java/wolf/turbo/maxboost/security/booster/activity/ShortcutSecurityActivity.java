/*
 * Runs a quick security scan from a shortcut and ends on either a safe card or a danger card.
 * onCreate builds the views and loads an ad, then starts a ScanActionChain. Its listener records
 * each ScanResult, retimes a counting timer that moves the shown percentage toward the chain's
 * progress, and marks danger when a virus result carries a non-empty list. Meanwhile two tasks
 * take turns filling a grid with up to five non-system app icons, sliding them away and starting
 * over while the scanning flag is set. After the last action the counter is driven to 100 and
 * showResult swaps the scan layout for a result card; a touch that is not a long press, an ad
 * click or a timeout closes the screen.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.ads.AdViewConfig;
import wolf.turbo.maxboost.security.booster.ads.AdViewManager;
import wolf.turbo.maxboost.security.booster.applock.AppInfoManager;
import wolf.turbo.maxboost.security.booster.applock.FontManager;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.task.action.ScanAction;
import wolf.turbo.maxboost.security.booster.task.action.ScanActionChain;
import wolf.turbo.maxboost.security.booster.d.a.PackageFilter;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.holder.TouchState;
import wolf.turbo.maxboost.security.booster.model.pojo.ScanResult;
import wolf.turbo.maxboost.security.booster.model.pojo.SecurityProblemInfo;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.view.FeatureFillView;
import wolf.turbo.maxboost.security.booster.view.MyGridView;
import wolf.turbo.maxboost.security.booster.view.ViewCache;

/**
 * Full-screen scan screen that closes itself with finish() once a result, a touch or an ad click
 * ends it.
 */
public class ShortcutSecurityActivity extends BaseActivity {

    LinearLayout scanLayout;
    ImageView scanImage;
    TextView percentText;
    LinearLayout safeLayout;
    LinearLayout dangerLayout;
    private AdViewManager adViewManager;
    private boolean adShown = false;
    /**
     * Holds the latest ScanResult per scan type, keyed by scanType.getType(); start, update,
     * finish and error all write the same slot, so each type keeps only its newest result.
     */
    private SparseArray<ScanResult> scanResults = new SparseArray<>();
    /**
     * percent is the value on screen. targetPercent is a resting point between 90 and 98, chosen
     * in startScan, where the counter stops if the chain is already on its last action.
     */
    private int percent = 0;
    private int targetPercent = 0;
    private ScanActionChain scanner;
    /**
     * Non-system apps outside PackageFilter.decodedPackages, filled in loadPackages; addIconTask
     * cycles through them by index.
     */
    private List<PackageInfo> packages = new ArrayList<>();
    /**
     * Icons currently shown in the scan grid; it grows to five, then collapseIconsTask empties it.
     */
    private List<Drawable> icons = new ArrayList<>();
    /**
     * Next position in packages, kept in range by wrapping with the list size.
     */
    private int iconIndex = 0;
    private MyGridView scanGrid;
    private ScanAppAdapter scanAdapter;
    private MyGridView dangerGrid;
    private DangerAppAdapter dangerAdapter;
    /**
     * Gates the icon loop: addIconTask and the collapse listener reschedule only while it is true,
     * so clearing it lets the loop run out after its pending step.
     */
    private AtomicBoolean scanning = new AtomicBoolean(false);
    /**
     * Package names taken from virus results and shown by dangerAdapter; names are appended per
     * result with no de-duplication.
     */
    private List<String> dangerPackages = new ArrayList<>();
    private boolean navigating = false;
    private Animation rotateAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcut_security);
        initViews();
        loadAd();
        boolean isScanComplete = isScanComplete();
        if (isScanComplete) {
            showResult(false);
        } else {
            startScan();
        }
        // Registers for the TouchState events handled in onEventMainThread; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the chain and clearing the scanning flag keep pending callbacks and the icon
        // loop from rescheduling work after the screen is gone.
        if (scanner != null) {
            scanner.cancel();
        }
        stopScanning();
        EventBus.getDefault().unregister(this);
        adViewManager = null;
    }

    /**
     * EventBus delivers this on the main thread; any touch that is not a long press closes the
     * screen, even mid-scan.
     */
    public void onEventMainThread(TouchState state) {
        if (!state.longPress) {
            finish();
        }
    }

    /**
     * Steps the counter still owes. The listener and the final push set it, and percentUpdater
     * counts it down.
     */
    private int percentDelta;

    // Advances the shown percentage by one per tick until the remaining delta is used up
    Runnable percentUpdater = new Runnable() {
        @Override
        public void run() {
            // The decrement and the check run on the UI thread, where percentDelta is also set, so
            // no step is lost. The timer stops on the first tick after the delta goes negative.
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    percentDelta--;
                    if (percentDelta < 0) {
                        TaskScheduler.removeScheduledTask(percentUpdater);
                    } else {
                        percent++;
                        boolean lastAction = scanner.isLastAction();
                        // Stops early only when the counter lands on targetPercent while the chain
                        // is on its last action; the final push raises targetPercent to 100, so
                        // this check then stops the counter at 100.
                        if (percent == targetPercent & lastAction) {
                            percent = targetPercent;
                            TaskScheduler.removeScheduledTask(percentUpdater);
                        }
                        String text = String.format(getString(R.string.format_percent), FormatUtils.formatLocaleInteger(percent));
                        percentText.setText(text);
                    }
                }
            });
        }
    };

    /**
     * Restarts the counter timer at a new period with no initial delay; removing the old schedule
     * first keeps a single timer running. Any exception from the scheduler is printed and
     * swallowed.
     */
    public void updatePercentage(long period) {
        try {
            TaskScheduler.removeScheduledTask(percentUpdater);
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, period, percentUpdater);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once the grid holds five icons. After a 300 ms delay, every visible item slides up by
     * its own height plus 50 px over 300 ms. The list is then emptied and, while scanning, the
     * fill restarts 300 ms later.
     */
    Runnable collapseIconsTask = new Runnable() {
        @Override
        public void run() {
            if (icons.size() == 5) {
                Collection<Animator> aniList = new ArrayList<>();
                AnimatorSet set = new AnimatorSet();
                // getChildAt returns null for items not yet laid out; those are skipped and just
                // vanish when the list is cleared.
                for (int i = 0; i < scanAdapter.getCount() ; i++) {
                    View itemView = scanGrid.getChildAt(i);
                    if(itemView != null){
                        ObjectAnimator top = ObjectAnimator.ofFloat(itemView, "y", itemView.getY(), itemView.getY() - itemView.getHeight() - 50);
                        top.setDuration(300);
                        aniList.add(top);

                    }
                }

                set.playTogether(aniList);
                set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        icons.clear();
                        scanAdapter.notifyDataSetChanged();
                        if (scanning.get()) {
                            TaskScheduler.schedule(300, addIconTask);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                set.setStartDelay(300);
                set.start();
            }
        }
    };

    /**
     * Adds one icon every 200 ms until five are shown, then hands off to collapseIconsTask.
     * Example with 3 packages: indexes 0, 1, 2, 0, 1 fill the first row, and the next row starts
     * at index 2.
     */
    Runnable addIconTask = new Runnable() {
        @Override
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The modulo here and on the increment keep the index inside packages as the
                    // loop wraps around the list.
                    PackageInfo packageInfo = packages.get(iconIndex % packages.size());
                    icons.add(PackageUtils.getPackageIcon(packageInfo.packageName));
                    scanAdapter.notifyDataSetChanged();
                    iconIndex = (iconIndex + 1) % packages.size();
                    // The collapse step does not check scanning, so a full row still slides away
                    // after a stop; only the refill is skipped.
                    if (icons.size() < 5) {
                        if (scanning.get()) {
                            TaskScheduler.schedule(200, addIconTask);
                        }
                    } else if (icons.size() == 5) {
                        TaskScheduler.runOnUiThread(collapseIconsTask);
                    }
                }
            });
        }
    };

    private void loadAd() {
        // Builds the ad config over the whole window and requests an ad at once; onAdShow and
        // onAdClicked in ShortcutAdCallback feed back into this screen.
        adViewManager = new AdViewManager(new ShortcutAdCallback(this.getWindow().getDecorView(), "", "ca-app-pub-0000000000000000/0000000000", 2, "", false));
        adViewManager.refreshAD();
    }

    private void initViews() {
        scanLayout = (LinearLayout) findViewById(R.id.layout_scan);
        scanImage = (ImageView) findViewById(R.id.iv_scan);
        percentText = (TextView) findViewById(R.id.tv_percent);
        safeLayout = (LinearLayout) findViewById(R.id.layout_result_safe);
        dangerLayout = (LinearLayout) findViewById(R.id.layout_result_danger);
        icons.clear();
        scanGrid = (MyGridView) findViewById(R.id.gv_scan_apps);
        scanAdapter = new ScanAppAdapter();
        scanGrid.setAdapter(scanAdapter);

        dangerGrid = (MyGridView) findViewById(R.id.grid_danger_apps);
        dangerAdapter = new DangerAppAdapter();
        dangerGrid.setAdapter(dangerAdapter);
        // Passes every stored result to the detail screen, in the ascending key order that
        // SparseArray iterates. The virus flag is raised if any result's payload is a non-empty
        // list.
        findViewById(R.id.tv_danger_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<ScanResult> scanResultList = new ArrayList<>();
                boolean hasViruse = false;
                for (int i = 0; i < scanResults.size(); i++) {
                    ScanResult scanResult = scanResults.valueAt(i);
                    scanResultList.add(scanResult);
                    if (scanResult.payload != null && ((List<?>) scanResult.payload).size() > 0) {
                        hasViruse = true;
                    }
                }
                launchResultActivity(hasViruse, scanResultList);
            }
        });
        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tv_safe_desc, R.id.tv_danger_title, R.id.tv_danger_view, R.id.tv_virus_found, R.id.tv_percent, R.id.tv_virus_scanning});
    }

    private boolean isScanComplete() {
        return false;
    }

    /**
     * Chooses SecurityScanResultActivity when viruses were found and SecurityResultAdActivity
     * otherwise, forwarding the incoming "parent_type" extra. The start waits 500 ms and is
     * dropped if the screen is already finishing, so closing in that window cancels the
     * navigation.
     */
    private void launchResultActivity(boolean hasViruse, ArrayList<ScanResult> scanResultList) {
        Intent intent = IntentUtils.createActivityStartIntent(this, hasViruse ? SecurityScanResultActivity.class : SecurityResultAdActivity.class);
        String fromSource = getIntent().getStringExtra("parent_type");
        intent.putExtra("scan_result", scanResultList);
        intent.putExtra("parent_type", fromSource);
        intent.putExtra(FeatureFillView.SCAN_ACTION_TYPE, 64);
        intent.putExtra("back_to_main", shouldBackToMain());
        navigating = true;
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                if (!ShortcutSecurityActivity.this.isFinishing()) {
                    startActivity(intent);
                    finish();
                }
            }
        });
    }


    /**
     * Adds the safe card at zero alpha, then after 500 ms shows it and slides it in. If no ad has
     * appeared by then, the screen closes 3 s later unless an ad shows in the meantime.
     */
    private void showSafeResult() {
        safeLayout.setVisibility(View.VISIBLE);
        safeLayout.setAlpha(0);
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                safeLayout.setAlpha(1);
                animateSafeLayoutIn();
                if (!adShown) {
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
        });
    }

    /**
     * Same reveal as the safe card, but with no auto-close, so the danger card stays until the
     * user acts.
     */
    private void showDangerResult() {
        dangerLayout.setVisibility(View.VISIBLE);
        dangerLayout.setAlpha(0);
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                dangerLayout.setAlpha(1);
                animateDangerLayoutIn();
            }
        });
    }

    /**
     * Stops the scan visuals and picks the card from hasDanger, which the listener sets from each
     * finished or failed action.
     */
    private void showResult(boolean scanFinished) {
        stopScanning();
        scanLayout.setVisibility(View.GONE);
        if (hasDanger) {
            showDangerResult();
        } else {
            showSafeResult();
        }

    }

    private void startScanAnimation() {
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.security_scan_rotate_animation);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        scanImage.startAnimation(rotateAnimation);
    }

    private void stopScanAnimation() {
        scanImage.clearAnimation();
    }

    /**
     * Builds the filtered app list after the chain has started; the icon loop's first tick comes 1
     * s later.
     */
    private void loadPackages() {
        List<PackageInfo> list = AppInfoManager.getInstance().getPackageInfoList(false);
        List<String> decodedPackages = PackageFilter.decodedPackages;
        for (PackageInfo applicationInfo : list) {
            // System apps and names listed in PackageFilter.decodedPackages are left out of the
            // icon loop.
            if (!PackageUtils.isSystemApp(applicationInfo.packageName) && !decodedPackages.contains(applicationInfo.packageName)) {
                packages.add(applicationInfo);
            }
        }
        scanning.set(true);
        TaskScheduler.schedule(1000, addIconTask);
    }

    private void stopIconLoop() {
        scanning.set(false);
    }

    private void startScanning() {
        startScanAnimation();
        loadPackages();
    }

    private void animateSafeLayoutIn() {
        float screenHeight = ScreenUtils.getScreenHeight();
        float layoutHeight = safeLayout.getHeight();
        // Centres the card vertically. Before layout the height reads 0, so 300 dp is used as the
        // height. Example: a 1920 px screen and a 600 px card give y = 960 - 300 = 660, so the
        // card slides up from 1920 to 660 over 1 s.
        float y = (screenHeight / 2) - ((layoutHeight == 0 ? ScreenUtils.dp2Px(300) : layoutHeight) / 2);
        ObjectAnimator position = ObjectAnimator.ofFloat(safeLayout, "y", screenHeight, y);

        position.setDuration(1000);
        position.start();
    }

    private void animateDangerLayoutIn() {
        float screenHeight = ScreenUtils.getScreenHeight();
        float layoutHeight = dangerLayout.getHeight();
        // Same centring as the safe card, using 176 dp as the height when the card has not been
        // measured yet.
        float y = (screenHeight / 2) - ((layoutHeight == 0 ? ScreenUtils.dp2Px(176) : layoutHeight) / 2);
        ObjectAnimator position = ObjectAnimator.ofFloat(dangerLayout, "y", screenHeight, y);

        position.setDuration(1000);
        position.start();
    }


    private void stopScanning() {
        stopScanAnimation();
        stopIconLoop();
    }

    /**
     * Once true it stays true: both listener paths test it before calling handleScanResult, so a
     * later clean result cannot clear an earlier danger.
     */
    private boolean hasDanger;

    private void startScan() {
        // Math.random() is below 1, so the cast yields 90 to 98.
        targetPercent = (int) (Math.random() * 9 + 90);
        // Cancelling any earlier chain keeps its callbacks from driving the counter alongside the
        // new one.
        if (scanner != null) {
            scanner.cancel();
        }
        ScanAction.ScanActionListener listener = new ScanAction.ScanActionListener() {
            @Override
            public void onScanActionStart(final ScanResult scanResult) {
                scanResults.put(scanResult.scanType.getType(), scanResult);
                // A zero delta leaves the current timer as it is and avoids dividing by zero
                // below.
                percentDelta = scanner.getPercentage() - percent;
                if (percentDelta != 0) {
                    // Spreads the owed steps over scanResult.minDurationMs. Example: minDurationMs 2000
                    // and delta 40 give one step every 50 ms.
                    updatePercentage(scanResult.minDurationMs / percentDelta);
                }
            }

            @Override
            public void onScanActionUpdated(ScanResult scanResult) {
                scanResults.put(scanResult.scanType.getType(), scanResult);
            }

            @Override
            public void onScanActionFinish(final ScanResult scanResult) {
                scanResults.put(scanResult.scanType.getType(), scanResult);
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!hasDanger) {
                            hasDanger= !handleScanResult(scanResult);
                        }
                        if (scanner.isLastAction()) {
                            // The rest point no longer holds: the final push goes on to 100.
                            targetPercent = 100;
                            percentDelta = 100 - percent;
                            // Already at 100, one step is still owed, so the divisor stays
                            // non-zero.
                            if (percentDelta == 0) {
                                percentDelta = 1;
                            }
                            // Example: at percent 92, 8 steps are owed at 125 ms each, so the
                            // count ends near 1000 ms, before showResult runs at 1200 ms.
                            updatePercentage(1000 / percentDelta);
                            TaskScheduler.scheduleTaskOnUiThread(1200, new Runnable() {
                                @Override
                                public void run() {
                                    showResult(true);
                                }
                            });
                        }
                        // Called after every finished action, the last one included; the chain
                        // decides whether any action remains.
                        scanner.runNextAction();
                    }
                });
            }

            @Override
            public void onError(ScanResult scanResult) {
                // An error is handled like a finish, except that on the last action showResult
                // runs at once instead of 1200 ms later, so the card can appear while the counter
                // is still climbing.
                scanResults.put(scanResult.scanType.getType(), scanResult);
                TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {
                    @Override
                    public void run() {
                        if (!hasDanger) {
                            hasDanger= !handleScanResult(scanResult);
                        }
                        if (scanner.isLastAction()) {
                            targetPercent = 100;
                            percentDelta = 100 - percent;
                            if (percentDelta == 0) {
                                percentDelta = 1;
                            }
                            updatePercentage(1000 / percentDelta);
                            showResult(true);
                        }
                        scanner.runNextAction();
                    }
                });
            }
        };
        scanner = new ScanActionChain(listener, 0b100);
        scanner.init();
        scanner.start();
        startScanning();
    }

    /**
     * Returns false when a virus result lists problems, after recording their packages for the
     * danger grid. Any other scan type is logged as unhandled and counts as clean.
     */
    private boolean handleScanResult(ScanResult scanResult) {
        switch (scanResult.scanType) {
            case ACTION_VIRUS:
                if (scanResult.payload != null && ((List<?>) scanResult.payload).size() > 0) {
                    for (SecurityProblemInfo problemInfo : (List<SecurityProblemInfo>) scanResult.payload) {
                        dangerPackages.add(problemInfo.packageName);
                    }
                    dangerAdapter.notifyDataSetChanged();
                    return false;
                }
                break;
            default:
                Logger.error(new Exception("unhandled Action Result"+scanResult.scanType));
        }
        return true;
    }

    /**
     * Ad layouts and callbacks for this screen: showing an ad cancels the safe card's auto-close,
     * and clicking one closes the screen.
     */
    private class ShortcutAdCallback extends AdViewConfig {
        public ShortcutAdCallback(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean banner) {
            super(containerView, fbKey, admobKey, admobType, placement, banner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_for_shortcut;
        }

        @Override
        public int getAdmobViewRes(int admobAdType, boolean needIn1000Rule) {
            return needIn1000Rule ? R.layout.layout_admob_advanced_app_install_ad_for_shortcut
                    : R.layout.layout_admob_advanced_content_ad_for_shortcut;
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
            adShown = true;
        }

        @Override
        public void onAdClicked(boolean isAdmob) {
            super.onAdClicked(isAdmob);
            finish();
        }
    }

    /**
     * Adapter over icons; the item at the last position gets a 500 ms scale-in from zero, so each
     * newly added icon pops in.
     */
    private class ScanAppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return icons.size();
        }

        @Override
        public Object getItem(int position) {
            return icons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater layoutInflater = getLayoutInflater();
                convertView = layoutInflater.inflate(R.layout.layout_shortcut_app_grid_item, null);
            }
            Drawable icon = icons.get(position);
            ImageView imageView = ViewCache.get(convertView, R.id.iv_image);
            imageView.setImageDrawable(icon);
            // The scale-in runs whenever the last item is rebuilt, which happens after each
            // notifyDataSetChanged from addIconTask.
            if(position == getCount() - 1){
                ObjectAnimator iconScaleXAni = ObjectAnimator.ofFloat(convertView, "scaleX", 0, 1);
                ObjectAnimator iconScaleYAni = ObjectAnimator.ofFloat(convertView, "scaleY", 0, 1);

                AnimatorSet set = new AnimatorSet();//创建AnimatorSet
                set.setDuration(500);//设置动画的播放时长
                set.play(iconScaleXAni).with(iconScaleYAni);
                set.start();
            }
            return convertView;
        }
    }

    /**
     * Looks up each icon by package name on every getView call rather than caching it.
     */
    private class DangerAppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return dangerPackages.size();
        }

        @Override
        public Object getItem(int position) {
            return dangerPackages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater layoutInflater = getLayoutInflater();
                convertView = layoutInflater.inflate(R.layout.layout_shortcut_app_grid_item, null);
            }
            Drawable icon = PackageUtils.getPackageIcon(dangerPackages.get(position));
            ImageView imageView = ViewCache.get(convertView, R.id.iv_image);
            imageView.setImageDrawable(icon);
            return convertView;
        }
    }

}
