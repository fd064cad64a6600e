/*
 * Runs a staged security check on screen. onCreate picks the layout, prepares an interstitial ad
 * and a looping scan sound, and after 500 ms starts a ScanActionChain. The chain's listener
 * callbacks store each ScanResult in a SparseArray keyed by scan type, and the list adapter reads
 * its rows from that array. A repeating percent ticker counts the on-screen figure toward the
 * chain's percentage, sharing pendingStep and displayedPercent with those callbacks. When the last
 * check ends, showResult records the scan times and either opens the problem screen at once or
 * plays a success animation first, during which canFinish holds off onFinish.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.task.action.ScanAction;
import wolf.turbo.maxboost.security.booster.task.action.ScanActionChain;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.FontManager;
import wolf.turbo.maxboost.security.booster.applock.HotDotHelper;
import wolf.turbo.maxboost.security.booster.model.holder.FlagLevel;
import wolf.turbo.maxboost.security.booster.model.pojo.ScanResult;
import wolf.turbo.maxboost.security.booster.model.pojo.SecurityProblemInfo;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.util.LanguageManager;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.view.FeatureFillView;
import wolf.turbo.maxboost.security.booster.view.ViewCache;

public class SecurityScanActivity extends BaseActivity {

    /**
     * Only used plus 200, so showResult runs 1200 ms after the final check finishes.
     */
    private static final int RUN_NEXT_ACTION_DELAY = 1000;
    private static final int LAUNCH_RESULT_ACTIVITY_DELAY = 500;

    /**
     * Read from the scan_type extra, 0 if absent: 1 selects the Wi-Fi title and feature value 32,
     * 16 scans only the package named by the package_name extra, and 4 and 32 pick other titles.
     */
    private int scanType;

    private TextView percentText;
    private TextView percentSignText;

    private ListView scanList;
    private ScanItemAdapter scanAdapter;
    private Animation rotateAnimation;

    /**
     * Latches true once any finished or failed check is judged unsafe by isActionSafe; nothing
     * here sets it back to false, startScan included.
     */
    private boolean problemFound;
    /**
     * Set once a result screen is chosen; onFinish then skips starting the back destination.
     */
    private boolean resultLaunched;

    // Remaining percent steps the ticker still has to show
    private int pendingStep;

    /**
     * The running chain; startScan cancels any previous one before replacing it.
     */
    private ScanActionChain scanTask;
    /**
     * Rows by scan-type key: a type reported again replaces its row, and iteration runs in
     * ascending key order, which sets both the list order and the payload order.
     */
    private SparseArray<ScanResult> scanResults = new SparseArray<>();
    /**
     * Figure on screen; only the ticker increments it, and startScan resets it to 0.
     */
    private int displayedPercent = 0;
    /**
     * Random whole number from 90 to 98, set by startScan: Math.random()*9 lies in [0,9), so 90
     * plus it truncates to 90..98.
     */
    private int targetPercent = 0;

    private int blueColor = ResourceUtils.getColor(R.color.color_4A90E2);
    private int orangeColor = ResourceUtils.getColor(R.color.color_F5A623);
    /**
     * Starts loading in onCreate; onFinish shows it only if loading has completed by then.
     */
    public InterstitialAd mInterstitialAd;
    public ImageView mMuteAudio;
    /**
     * Looping player created in loadAudio; stopAudio releases it and sets it to null, so later
     * uses check for null.
     */
    public MediaPlayer scanSoundPlayer;

    /**
     * Builds the interstitial and starts loading it without waiting; showInterstitialAd checks
     * isLoaded before showing.
     */
    public void initInterstitialAd(){
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void onClickAudio(View view){
        // The preference defaults to on. The icon shows off_speaker while sound plays and
        // on_speaker while muted.
        // After stopAudio the player is gone, so only the setting and the icon change.
        if (AppPrefs.getBoolean("audio_virus",true)){
            if (scanSoundPlayer != null) scanSoundPlayer.pause();
            AppPrefs.setBoolean("audio_virus",false);
            mMuteAudio.setImageResource(R.drawable.on_speaker);
        }
        else {
            if (scanSoundPlayer != null) scanSoundPlayer.start();
            AppPrefs.setBoolean("audio_virus",true);
            mMuteAudio.setImageResource(R.drawable.off_speaker);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Turkish language gets its own layout; every other language uses the default one.
        setContentView(LanguageManager.get().getLanguage().equals("tr")?R.layout.activity_security_scan_tr:R.layout.activity_security_scan);
        initInterstitialAd();

        // loadAudio and initViews look up views, so they need the content view set above.
        loadAudio();
        initViews();
        // The delay lets the screen appear before checks start; the isFinishing check skips a
        // screen that is already closing.
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                if(!isFinishing()){
                    startScan();
                }
            }
        });

    }


    /**
     * Stops and releases the player; once the field is null, later calls return at the check
     * below.
     */
    public void stopAudio() {
        if (scanSoundPlayer == null) {
            return;
        }
        try {
            scanSoundPlayer.stop();
            scanSoundPlayer.release();
            scanSoundPlayer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen destroyed without onFinish (a rotation, the system) still releases its player.
        stopAudio();
    }

    /**
     * Always tries to show the ad and releases the sound, but only cancels the chain and closes
     * while canFinish is true. During the success animation the screen stays open until the result
     * launch calls this again.
     */
    public void onFinish(){
        showInterstitialAd();
        stopAudio();
        if(canFinish){
            if(scanTask != null) {
                scanTask.cancel();
            }
            // The back destination starts only when no result screen was chosen, MainActivity is
            // not alive and shouldBackToMain allows it.
            if(!resultLaunched && !MainActivity.isAlive && shouldBackToMain()){
                startActivity(HotDotHelper.getBackDestIntent(this));
            }
            finish();
        }
    }

    public void showInterstitialAd(){
        if(mInterstitialAd!= null &&  mInterstitialAd.isLoaded() )
            mInterstitialAd.show();
    }

    /**
     * Shows the audio control and creates the looping scan sound. Playback and the off_speaker
     * icon are set only when the preference is on; otherwise the icon keeps whatever the layout
     * gives it.
     */
    public void loadAudio() {
        findViewById(R.id.layout_audio).setVisibility(View.VISIBLE);
        mMuteAudio = (ImageView)findViewById(R.id.audio_icon);
        scanSoundPlayer = MediaPlayer.create(this, R.raw.virusscan);

        scanSoundPlayer.setLooping(true);
        if(AppPrefs.getBoolean("audio_virus",true)){
            mMuteAudio.setImageResource(R.drawable.off_speaker);
            scanSoundPlayer.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Posts FlagLevel with true and the incoming feature extra; showResult posts the same
        // event with false when a scan completes.
        FlagLevel event = new FlagLevel(true, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE, 0));
        EventBus.getDefault().post(event);
        onFinish();
    }

    /**
     * Binds the views, starts the endless rotation of the scan icon and sets the title from
     * scanType.
     */
    private void initViews() {
        scanType = getIntent().getIntExtra("scan_type", 0);
        percentText = (TextView) findViewById(R.id.tvPercent);
        percentSignText = (TextView) findViewById(R.id.tvPercent2);
        percentText.setText(FormatUtils.formatLocaleInteger(0));
        percentSignText.setText("%");
        scanList = (ListView) findViewById(R.id.lv_scan_process);
        scanAdapter = new ScanItemAdapter(this);
        scanList.setAdapter(scanAdapter);
        // The cover image shows whenever the first visible row is partly scrolled off, its top not
        // at zero. It hides when the list rests at a row boundary or has no children.
        scanList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (view.getChildCount() != 0 && view.getChildAt(0).getTop() != 0) {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.INVISIBLE);
                }
            }
        });
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.infinity_rotate_animation);
        findViewById(R.id.iv_security_scanning).startAnimation(rotateAnimation);
        // Title mapping: 1 gives Wi-Fi, 4 and 16 give virus, 32 gives malware, and any other value
        // gives the general security title.
        setPageTitle(1 == scanType ? R.string.page_wifi_scan : 4 == scanType ? R.string.page_virus_scan : 32 == scanType ? R.string.page_malware_scan : 16 == scanType ? R.string.page_virus_scan : R.string.page_security_scan);
        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tvPercent, R.id.tvPercent2, R.id.tv_secure});
    }

    /**
     * Resets the state and starts a new chain. The callbacks keep pendingStep as the number of
     * steps from displayedPercent to the chain's reported percentage, and restart the ticker with
     * a period that fits those steps into the action's time.
     */
    public void startScan() {
        targetPercent = (int) (Math.random() * 9 + 90);
        if (scanTask != null) {
            scanTask.cancel();
        }
        displayedPercent = 0;
        scanResults.clear();
        scanAdapter.notifyDataSetChanged();
        scanTask = new ScanActionChain(new ScanAction.ScanActionListener() {

            @Override
            public void onScanActionStart(final ScanResult result) {
                // Keyed by type, so a start for a type already shown updates that row instead of
                // adding one.
                scanResults.put(result.scanType.getType(), result);
                scanAdapter.notifyDataSetChanged();
                // Scrolls to the last row in key order, which is the newest row only when types
                // start in ascending key order.
                scanList.smoothScrollToPosition(scanResults.size() - 1);
                // Zero steps returns before the ticker is restarted; a ticker still scheduled then
                // stops at its next tick, because pendingStep drops below zero.
                pendingStep = scanTask.getPercentage() - displayedPercent;
                if (0 == pendingStep) {
                    return;
                }
                // Spreads result.minDurationMs over the steps as the tick period: 2000 over 20 steps
                // gives one increment every 100 ms.
                updatePercentage(result.minDurationMs / pendingStep);
            }

            @Override
            public void onScanActionUpdated(ScanResult result) {
                scanResults.put(result.scanType.getType(), result);
                // With more than three rows, the cover over the list is shown.
                if (scanResults.size() > 3) {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.VISIBLE);
                }
                scanAdapter.notifyDataSetChanged();
            }

            @Override
            public void onScanActionFinish(final ScanResult result) {
                scanResults.put(result.scanType.getType(), result);
                scanAdapter.notifyDataSetChanged();
                // The verdict and the chain advance run on the UI thread, where the ticker reads
                // the same fields.
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!problemFound) {
                            problemFound = !isActionSafe(result);
                        }
                        // For the last check the ticker gets the steps left to 100, at least 1 so
                        // the division below is never by zero, and spreads them over one second.
                        // From 70 that is 30 steps at 1000/30 = 33 ms each.
                        if (scanTask.isLastAction()) {
                            pendingStep = 100 - displayedPercent;
                            if (0 == pendingStep) {
                                pendingStep = 1;
                            }
                            updatePercentage(1000 / pendingStep);
                            // showResult waits 1200 ms so the count can reach its target first.
                            TaskScheduler.scheduleTaskOnUiThread(RUN_NEXT_ACTION_DELAY + 200, new Runnable() {
                                @Override
                                public void run() {
                                    showResult();
                                }
                            });
                        }
                        // Runs even after the last check has been handled.
                        scanTask.runNextAction();
                    }
                });
            }

            @Override
            public void onError(final ScanResult result) {
                scanResults.put(result.scanType.getType(), result);
                scanAdapter.notifyDataSetChanged();
                // Handled like a finish, but on the last check showResult is called at once,
                // without waiting for the count.
                TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {
                    @Override
                    public void run() {
                        if (!problemFound) {
                            problemFound = !isActionSafe(result);
                        }
                        if (scanTask.isLastAction()) {
                            pendingStep = 100 - displayedPercent;
                            if (0 == pendingStep) {
                                pendingStep = 1;
                            }
                            updatePercentage(1000 / pendingStep);
                            showResult();
                        }
                        scanTask.runNextAction();
                    }
                });
            }
        }, scanType);
        // Type 16 narrows the scan to one app, which must be set before init.
        if (16 == scanType) {
            scanTask.setSingleAppInfo(getIntent().getStringExtra("package_name"));
        }
        scanTask.init();
        // No check applies (a Wi-Fi scan offline): the chain would not start, so end at once.
        if (scanTask.isLastAction()) {
            showResult();
            return;
        }
        scanTask.start();
    }

    /**
     * Replaces any running ticker with one that fires at once and then every animationTime ms.
     * Removing the old ticker first keeps two tickers from spending the same steps. Scheduling
     * errors are printed, and the figure stays where it is.
     */
    public void updatePercentage(long animationTime) {
        try {
            TaskScheduler.removeScheduledTask(percentTicker);
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, animationTime, percentTicker);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Each tick spends one pending step to raise the figure by one. On the last check it also
     * stops on reaching targetPercent exactly: a figure still below the target ends there, while
     * one already past it counts on until pendingStep runs out.
     */
    Runnable percentTicker = new Runnable() {
        @Override
        public void run() {
            // Counted down on the UI thread, where it is also set, so no tick is lost. The check
            // below stops the ticker once the planned steps are used up.
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (--SecurityScanActivity.this.pendingStep < 0) {
                        TaskScheduler.removeScheduledTask(SecurityScanActivity.this.percentTicker);
                        return;
                    }
                    displayedPercent++;
                    boolean isLastAction = scanTask.isLastAction();
                    if (displayedPercent == targetPercent & isLastAction) {
                        displayedPercent = targetPercent;
                        TaskScheduler.removeScheduledTask(SecurityScanActivity.this.percentTicker);
                    }
                    percentText.setText("" + FormatUtils.formatLocaleInteger(displayedPercent));
                    percentSignText.setText("%");
                }
            });
        }
    };


    /**
     * Stops the rotation and fades the icon out in 100 ms; only when that ends does the result
     * animation start, carrying the payload along.
     */
    private void fadeOutScanIcon(final ArrayList<ScanResult> payload) {
        ImageView scanIcon = findViewById(ImageView.class, R.id.iv_security_scanning);
        rotateAnimation.cancel();
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(scanIcon, "alpha", 1f, 0f);
        fadeOut.setDuration(100);
        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showResultAnimation(payload);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        fadeOut.start();
    }

    /**
     * Over 1500 ms, fades out the scan area and the list while the accept icon grows from a tenth
     * of its size and fades in with its layout. At the end the safe result screen is launched and
     * canFinish is restored.
     */
    private void showResultAnimation(final ArrayList<ScanResult> payload) {
        RelativeLayout scanLayout = findViewById(RelativeLayout.class, R.id.layout_scan_action);
        ImageView acceptIcon = findViewById(ImageView.class, R.id.iv_result_accept);
        RelativeLayout listContainer = findViewById(RelativeLayout.class, R.id.layout_list_container);
        LinearLayout acceptLayout = findViewById(LinearLayout.class, R.id.layout_result_accept);

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(scanLayout, "alpha", 1f, 0f);
        ObjectAnimator listFadeOut = ObjectAnimator.ofFloat(listContainer, "alpha", 1f, 0f);

        ObjectAnimator acceptUp = ObjectAnimator.ofFloat(acceptIcon, "alpha", 0f, 1f);
        ObjectAnimator acceptUpX = ObjectAnimator.ofFloat(acceptIcon, "scaleX", 0.1f, 1f);
        ObjectAnimator acceptUpY = ObjectAnimator.ofFloat(acceptIcon, "scaleY", 0.1f, 1f);
        ObjectAnimator acceptLayoutUp = ObjectAnimator.ofFloat(acceptLayout, "alpha", 0f, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(1500);
        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                SecurityScanActivity.this.launchResultScreen(false, payload);
                canFinish = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // All six animators start together and share the set's duration.
        animatorSet.play(fadeOut).with(listFadeOut).with(acceptUp).with(acceptUpX).with(acceptUpY).with(acceptLayoutUp);
        animatorSet.start();
    }

    /**
     * False only while the success animation plays; in that time onFinish does nothing beyond the
     * ad and audio.
     */
    private boolean canFinish = true;

    /**
     * Blocks onFinish before the animations start, so a back press cannot close the screen partway
     * through.
     */
    private void beginResultPhase(ArrayList<ScanResult> payload) {
        canFinish = false;
        fadeOutScanIcon(payload);
    }

    /**
     * problemFound here is the parameter, not the field: true opens SecurityScanResultActivity and
     * false opens SecurityResultAdActivity. The result list and the parent_type extra are passed
     * on, with feature 32 for Wi-Fi scans and 64 otherwise.
     */
    private void launchResultScreen(boolean problemFound, ArrayList<ScanResult> payload) {
        Intent intent = IntentUtils.createActivityStartIntent(this, problemFound ? SecurityScanResultActivity.class : SecurityResultAdActivity.class);
        String parentType = getIntent().getStringExtra("parent_type");
        intent.putExtra("scan_result", payload);
        intent.putExtra("parent_type", parentType);
        intent.putExtra(FeatureFillView.EXTRA_FEATURE, 1 == scanType ? 32 : 64);
        intent.putExtra("back_to_main", shouldBackToMain());
        resultLaunched = true;
        // The launch waits 500 ms and is dropped if the screen is already finishing; onFinish then
        // closes this screen.
        TaskScheduler.scheduleTaskOnUiThread(LAUNCH_RESULT_ACTIVITY_DELAY, new Runnable() {
            @Override
            public void run() {
                if(!isFinishing()){
                    startActivity(intent);
                    onFinish();
                }
            }
        });
    }

    /**
     * Records the scan time under the general key and under either the Wi-Fi or the virus key,
     * then collects every row into a list in key order and routes by it.
     */
    public void showResult() {
        if(!isFinishing()){
            long currentTime = System.currentTimeMillis();
            AppPrefs.setLong("last_security_scan", currentTime);
            if (1 == scanType) {
                AppPrefs.setLong("last_wifi_scan", currentTime);
            } else {
                AppPrefs.setLong("last_virus_scan", currentTime);
            }
            ArrayList<ScanResult> payload = new ArrayList<>();
            boolean foundProblem = false;
            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult item = scanResults.valueAt(i);
                payload.add(item);
                // Only a non-empty List payload counts as a problem here; a root finding, whose
                // payload is a SecurityProblemInfo, does not.
                if (item.payload instanceof List && ((List) item.payload).size() > 0) {
                    foundProblem = true;
                }
            }
            // With no problem, the success animation plays before the safe screen; with any
            // problem, the problem screen opens straight away.
            if (!foundProblem) {
                beginResultPhase(payload);
            } else {
                launchResultScreen(true, payload);
            }
            FlagLevel event = new FlagLevel(false, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE, 0));
            EventBus.getDefault().post(event);
            // Set here as well, because on the no-problem path launchResultScreen only runs after
            // the animation, and onFinish must already see a result as chosen.
            resultLaunched = true;
        }
    }


    /**
     * The four network checks always count as safe. Root is unsafe when a SecurityProblemInfo is
     * present and not dismissed; ACTION_VIRUS and ACTION_SPITE_APP are unsafe when their List is
     * non-empty. Any other type is logged as an error and treated as safe.
     */
    private boolean isActionSafe(ScanResult result) {
        switch (result.scanType) {
            case ACTION_WIFI_ENCRYPT:
                return true;

            case ACTION_SSL_SAFE:
                return true;

            case ACTION_ARP_SAFE:
                return true;

            case ACTION_DNS_SAFE:
                return true;

            case ACTION_ROOT_SAFE:
                if (null != result.payload && !((SecurityProblemInfo) result.payload).dismissed) {
                    return false;
                }
                return true;

            case ACTION_VIRUS:
                if (null != result.payload && ((List) result.payload).size() > 0) {
                    return false;
                }
                return true;

            case ACTION_SPITE_APP:
                if (null != result.payload && ((List) result.payload).size() > 0) {
                    return false;
                }
                return true;

            default:
                Logger.error(new Exception("unhandled Action Result" + result.scanType));
                break;
        }
        return true;
    }


    /**
     * Reads rows straight from scanResults, so each notifyDataSetChanged shows the array as it is,
     * with position being the index in key order.
     */
    class ScanItemAdapter extends BaseAdapter {

        public ScanItemAdapter(Context context) {
        }

        @Override
        public int getCount() {
            return null != scanResults ? scanResults.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return scanResults.valueAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a freshly inflated row gets its font set; recycled rows keep the one they
            // already have.
            if (null == convertView) {
                convertView = LayoutInflater.from(SecurityScanActivity.this).inflate(R.layout.layout_security_scan_item, null);
                FontManager.setFontType((TextView) convertView.findViewById(R.id.tvDesc));
            }
            ScanResult item = (ScanResult) getItem(position);
            TextView description = (TextView) ViewCache.get(convertView, R.id.tvDesc);
            description.setText(item.description);
            // States 1 and 2 show the spinner, while 3 and 4 show the warn or safe icon. Other
            // states leave a recycled row's visibility unchanged.
            switch (item.state) {
                case 1:
                case 2:
                    ((ProgressBar) ViewCache.get(convertView, R.id.pb_scanning)).setVisibility(View.VISIBLE);
                    ((ImageView) ViewCache.get(convertView, R.id.iv_status)).setVisibility(View.GONE);
                    break;

                case 3:
                case 4:
                    ((ProgressBar) ViewCache.get(convertView, R.id.pb_scanning)).setVisibility(View.GONE);
                    ((ImageView) ViewCache.get(convertView, R.id.iv_status)).setBackgroundResource(item.hasProblem() ? R.drawable.ic_result_warn : R.drawable.ic_result_safe);
                    ((ImageView) ViewCache.get(convertView, R.id.iv_status)).setVisibility(View.VISIBLE);
                    break;
            }
            return convertView;
        }
    }
}
