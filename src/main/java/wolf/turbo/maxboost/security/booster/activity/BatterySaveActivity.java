/*
 * Lists running apps sorted by battery use, lets the user uncheck some, and on the stop button
 * hands the checked ones to MemoryCleaner while their rows slide off screen, then opens
 * BatterySaveResultActivity. The app list comes from the launching intent's "app_list" extra or
 * CleanListManager's clean list, or, when apps were left unchecked on the last run, from
 * CleanListManager.ignoredApps. Two atomic flags join the cleaner's finish callback with the end
 * of the row animations; whichever arrives second resets both and calls showAnimResult. isStopping
 * blocks onFinish while a clean runs, and a saved timestamp skips this page for thirty minutes
 * after a completed save that ignored nothing.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.battery.manager.PowerSaveManager;
import com.battery.model.AppPowerItem;
import com.battery.model.ClientSession;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.BatteryMonitor;
import wolf.turbo.maxboost.security.booster.applock.CleanListManager;
import wolf.turbo.maxboost.security.booster.applock.HotDotHelper;
import wolf.turbo.maxboost.security.booster.applock.MemoryCleaner;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.holder.FlagLevel;
import wolf.turbo.maxboost.security.booster.model.pojo.ProcessItem;
import wolf.turbo.maxboost.security.booster.util.Analytics;
import wolf.turbo.maxboost.security.booster.util.BatteryFormatUtils;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.view.FeatureFillView;
import wolf.turbo.maxboost.security.booster.view.ViewCache;

/**
 * Registers itself as the MemoryCleaner callback, so onCleanStart and onCleanFinish drive the row
 * animations and the switch to the result screen.
 */
public class BatterySaveActivity extends BaseActivity implements MemoryCleaner.CleanCallback {
    private Button stopButton;
    private ListView batteryListView;
    private BatteryListAdapter adapter;
    private TextView valueText;

    /**
     * While true, onFinish and therefore the back button do nothing; only openResultScreen clears
     * it.
     */
    private boolean isStopping; // it is true when cleaning is activated(before showing result screen )
    /**
     * Filled with the checked items on the stop click, and emptied again in showAnimResult.
     */
    private ArrayList<ProcessItem> selectedApps = new ArrayList<ProcessItem>();
    /**
     * Backing list of the adapter, kept sorted by consumption from highest to lowest; each entry's
     * ProcessItem.checked flag is the row's selection state.
     */
    private ArrayList<AppEntry> itemList = new ArrayList<AppEntry>();
    private int screenWidth;
    /**
     * Set by computeSaveScore on the stop click and sent to the result screen as "intent_data".
     */
    private long saveScore;
    private boolean resultShown;  //result screen has been opened

    /**
     * Read by getAppConsumption, so loadAppList sets it before it builds any entry.
     */
    private ClientSession statsData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //show result directly if battery save finish less than half an hour ago
        if (CleanListManager.ignoredApps.size() == 0 && System.currentTimeMillis() - AppPrefs.getLong("last_battery_save", 0) < 30 * 60 * 1000) {
            Intent intent = IntentUtils.createActivityStartIntent(this, BatterySaveResultActivity.class);
            // On this path computeSaveScore has not run, so the field still holds its initial 0.
            intent.putExtra("intent_data", saveScore);
            intent.putExtra("back_to_main", shouldBackToMain());
            startActivity(intent);

            resultShown = true;
            // isStopping is false here, so onFinish finishes; resultShown being true stops it from
            // also starting the back destination.
            onFinish();
        } else {
            // initViews must run before loadAppList, which uses the adapter and stopButton it
            // creates.
            setContentView(R.layout.activity_battery_save);
            initAdsBanner();
            initViews();
            loadAppList();
            setupStopButton();
        }
    }
    public void initAdsBanner() {
        AdView adView = (AdView) findViewById(R.id.bannerAdView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    private void initViews() {
        setPageTitle(R.string.page_battery_save);

        valueText = (TextView) findViewById(R.id.current_value);

        stopButton = (Button) findViewById(R.id.stop_btn);
        // Stays disabled until the app list has loaded.
        stopButton.setEnabled(false);

        batteryListView = (ListView) findViewById(R.id.battery_list);
        adapter = new BatteryListAdapter();
        batteryListView.setAdapter(adapter);

        String content = String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils
                .formatLocaleInteger(BatteryMonitor.getInstance().availBatteryPercent()));
        valueText.setText(content);

        // Used as the slide distance in animateItemRemoval.
        screenWidth = ScreenUtils.getScreenWidth();
    }

    private void setupStopButton() {
        findViewById(R.id.stop_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag stops a second clean from starting before the result screen opens.
                if (!isStopping) {
                    findViewById(R.id.stop_btn).setEnabled(false);
                    isStopping = true;
                    for (AppEntry info : itemList) {
                        if (info.appItem.checked) {
                            selectedApps.add(info.appItem);
                        }
                    }

                    // The score depends only on how many apps were selected.
                    computeSaveScore(selectedApps);
                    // A shallow clone is handed to the cleaner, so clearing selectedApps later
                    // does not empty the cleaner's list; the ProcessItem objects are still shared.
                    MemoryCleaner.getInstance().doMemoryClean( BatterySaveActivity.this, (ArrayList<ProcessItem>) selectedApps.clone(), 0);
                }
            }
        });
    }

    private void loadAppList() {
        statsData = PowerSaveManager.getInstance(this).getStatsData();
        // An empty ignored list means a fresh scan; otherwise the apps left unchecked last time
        // are shown again without scanning.
        if (CleanListManager.ignoredApps.size() == 0) {
            // set dots ticker for show scanning ...
            toggleScanTicker(true);
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    // Apps passed in by the caller win; the clean list is only fetched when the
                    // extra is missing or empty.
                    List<ProcessItem> appList = (List<ProcessItem>) getIntent().getSerializableExtra("app_list");
                    if (appList == null || appList.size() == 0) {
                        appList = CleanListManager.getInstance().getCleanList();
                    }
                    final List<ProcessItem> finalAppList = appList;
                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips building rows for a page that is already closing; every app
                            // starts checked.
                            if (!isFinishing()) {
                                for (ProcessItem item : finalAppList) {
                                    item.checked = true;
                                    AppEntry entry = new AppEntry();
                                    entry.packageName = item.name;
                                    entry.consumption = getAppConsumption(item.name);
                                    entry.appItem = item;
                                    itemList.add(entry);
                                }

                                // Sort before notifying so the first draw is already in order.
                                sortItems();
                                adapter.notifyDataSetChanged();
                                stopButton.setEnabled(true);
                                toggleScanTicker(false);
                                findViewById(TextView.class, R.id.tv_advice).setText(R.string.battery_save_advice);
                            }
                        }
                    });
                }
            });
        } else {
            findViewById(TextView.class, R.id.tv_advice).setText(R.string.battery_save_advice);
            // Previously ignored apps come back checked, so a second stop press would clean them
            // too.
            for (ProcessItem item : CleanListManager.ignoredApps) {
                item.checked = true;
                AppEntry entry = new AppEntry();
                entry.packageName = item.name;
                entry.consumption = getAppConsumption(item.name);
                entry.appItem = item;
                itemList.add(entry);
            }

            stopButton.setEnabled(true);
            sortItems();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Unchecked entries are saved to ignoredApps, which makes the next onCreate show the list
     * instead of the shortcut, and are dropped from the list; the remaining rows then slide out
     * one after another.
     */
    @Override
    public void onCleanStart() {
        //store ignored app list
        CleanListManager.ignoredApps.clear();
        for (AppEntry entry : itemList) {
            if (!entry.appItem.checked) {
                CleanListManager.ignoredApps.add(entry.appItem);
            }
        }

        //update gui after remove ignore item
        boolean modified = false;
        // Walks backwards so removing an index does not shift the entries still to be visited.
        for (int i = itemList.size() - 1; i >= 0; i--) {
            if (!itemList.get(i).appItem.checked) {
                itemList.remove(i);
                modified = true;
            }
        }

        if (modified) {
            adapter.notifyDataSetChanged();
        }

        // Waits 500 ms when rows were removed, otherwise starts at once.
        TaskScheduler.scheduleTaskOnUiThread(modified ? 500 : 0, new Runnable() {
            @Override
            public void run() {
                // After the removal every remaining entry is checked, so last is simply the final
                // index, or -1 when the list is empty.
                int last = -1;
                for (int i = itemList.size() - 1; i >= 0; i--) {
                    if (itemList.get(i).appItem.checked) {
                        last = i;
                        break;
                    }
                }

                // Nothing left to animate, so the animation side counts as finished at once.
                if (last == -1) {
                    animFinished.set(true);
                    if (animFinished.get() && cleanFinished.get()) {
                        animFinished.set(false);
                        cleanFinished.set(false);
                        showAnimResult();
                    }
                } else {
                    for (int i = 0, n = itemList.size(); i < n; i++) {
                        if (itemList.get(i).appItem.checked) {
                            final int position = i;
                            final int lastToRemove = last;
                            // Row i starts i*100 ms later; with three rows they start at 0, 100
                            // and 200 ms, and the last one, lasting 600 ms, ends at 800 ms.
                            TaskScheduler.scheduleTaskOnUiThread(i * 100, new Runnable() {
                                @Override
                                public void run() {
                                    // getChildAt counts only visible children, so the adapter
                                    // position is taken from the first visible one.
                                    View itemView = batteryListView.getChildAt(position - batteryListView.getFirstVisiblePosition());
                                    // rows outside the visible area have no child view
                                    if (itemView == null) {
                                        // An off-screen last row never animates, so it must set
                                        // animFinished here or the result screen would never open.
                                        if (position == lastToRemove) {
                                            animFinished.set(true);
                                            if (animFinished.get() && cleanFinished.get()) {
                                                animFinished.set(false);
                                                cleanFinished.set(false);
                                                showAnimResult();
                                            }
                                        }
                                        return;
                                    }
                                    itemView.clearAnimation();
                                    // Only the last row gets the listener that reports the end of
                                    // the animation.
                                    animateItemRemoval(itemView, position == lastToRemove);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClean(String packageName, long memSize) {

    }

    /**
     * Both flags must be true before showAnimResult runs; resetting them together means one pair
     * of events opens the result only once.
     */
    private AtomicBoolean cleanFinished = new AtomicBoolean(false);
    private AtomicBoolean animFinished = new AtomicBoolean(false);

    /**
     * Called by MemoryCleaner when cleaning is done; it opens the result only if the row
     * animations have already ended.
     */
    @Override
    public void onCleanFinish() {
        Logger.d("devlog", "clean finish");
        cleanFinished.set(true);
        if (animFinished.get() && cleanFinished.get()) {
            animFinished.set(false);
            cleanFinished.set(false);
            showAnimResult();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scanning dots also when the page closes before the app list has loaded.
        toggleScanTicker(false);
    }

    /**
     * saveTime stores the timestamp checked by onCreate's thirty-minute shortcut; isStopping is
     * cleared first so onFinish can actually finish.
     */
    private void openResultScreen(boolean saveTime) {
        Logger.d("devlog", "show result");
        if (!isFinishing()) {
            if (saveTime) {
                AppPrefs.setLong("last_battery_save", System.currentTimeMillis());
            }
            isStopping = false;

            Intent intent = IntentUtils.createActivityStartIntent(this, BatterySaveResultActivity.class);
            intent.putExtra("intent_data", saveScore);
            intent.putExtra("back_to_main", shouldBackToMain());

            startActivity(intent);

            resultShown = true;

            // Posts FlagLevel with false for the feature id from the intent, 0 when missing; the
            // back button posts true instead.
            EventBus.getDefault().post(new FlagLevel(false, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE, 0)));
            onFinish();
        }
    }

    @Override
    public void onBackPressed() {
        Analytics.logEvent("省电页面-点击返回的次数");

        // Ignored while a clean is running, because onFinish returns early then.
        EventBus.getDefault().post(new FlagLevel(true, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE, 0)));
        onFinish();
    }

    /**
     * Starts the back destination only if no result screen was opened, MainActivity is not alive
     * and shouldBackToMain allows it.
     */
    public void onFinish() {
        if (!isStopping) {
            if (!resultShown && !MainActivity.isAlive && shouldBackToMain()) {
                startActivity(HotDotHelper.getBackDestIntent(this));
            }

            finish();
        }
    }

    /**
     * Orders by consumption ascending; sortItems reverses the result to get highest first.
     */
    class ConsumeComparator implements Comparator<AppEntry> {

        @Override
        public int compare(AppEntry lhs, AppEntry rhs) {
            if (lhs.consumption != rhs.consumption) {
                // For 1.2, 3.5 and 0.4 this gives 0.4, 1.2, 3.5, which the reverse turns into 3.5,
                // 1.2, 0.4.
                return (lhs.consumption > rhs.consumption) ? 1 : -1;
            }
            return 0;
        }
    }

    /**
     * Appended in turn to the scanning text, giving zero to three dots.
     */
    String[] dotSuffixes = {"", " .", " ..", " ..."};
    private int dotIndex = 0;
    Runnable dotsTicker = new Runnable() {

        @Override
        public void run() {
            // The ticker runs on TaskScheduler's schedule, so the text change is posted to the UI
            // thread.
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The modulo wraps the counter; after four ticks dotIndex is 4 and becomes 0
                    // again.
                    dotIndex = dotIndex % dotSuffixes.length;
                    String text = getText(R.string.scanning) + dotSuffixes[dotIndex];
                    findViewById(TextView.class, R.id.tv_advice).setText(text);
                    dotIndex++;
                }
            });
        }
    };

    /**
     * Linear search of the power stats by package name; packages without an entry count as 0.
     */
    private double getAppConsumption(String pkg) {
        for (AppPowerItem appStat : statsData.appList) {
            if (appStat.packageName.equals(pkg)) {
                return appStat.percent;
            }
        }

        return 0;
    }

    /**
     * Score ranges by selected count: 0 gives 0, 1 to 3 give 1 or 2, 4 to 8 give 3 or 4, 9 or more
     * give 5 or 6; selecting 5 apps yields 3 or 4.
     */
    private void computeSaveScore(ArrayList<ProcessItem> apps) {
        int count = apps.size();
        Random rand = new Random();
        if (count == 0) {
            saveScore = 0;
        } else if (count < 4) {
            saveScore = rand.nextInt(2) + 1; //1 + [0,1]
        } else if (count < 9) {
            saveScore = rand.nextInt(2) + 3; //3 + [0,1]
        } else {
            saveScore = rand.nextInt(2) + 5; //5 + [0,1]
        }
    }

    private void sortItems() {
        // Sort and reverse run under one lock so the list is never seen in ascending order between
        // the two steps.
        synchronized(itemList) {
            Comparator cmp = new ConsumeComparator();
            Collections.sort(itemList, cmp);
            Collections.reverse(itemList);
        }
    }

    private void toggleScanTicker(boolean on) {
        if (on) {
            // Repeats every 400 ms starting immediately; the same Runnable instance is what
            // removeScheduledTask stops.
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 400, dotsTicker);
        } else {
            TaskScheduler.removeScheduledTask(dotsTicker);
        }
    }

    /**
     * Pairs an app's ProcessItem with its package name and battery percent from statsData.
     */
    class AppEntry {
        public String packageName;
        public double consumption;
        public ProcessItem appItem;
    }

    /**
     * Draws itemList; row positions are used as ids and as click tags.
     */
    private class BatteryListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItemView;
            if (convertView == null) {
                // Reuses convertView when given, so every field below is reset on each call.
                listItemView = getLayoutInflater().inflate(R.layout.item_batterysave, null);
            } else {
                listItemView = convertView;
            }

            AppEntry entry = itemList.get(position);
            String consumeVal = " " + BatteryFormatUtils.percentFormat(entry.consumption);
            ((TextView) ViewCache.get(listItemView, R.id.consume_value)).setText(consumeVal);
            ((TextView) ViewCache.get(listItemView, R.id.app_item_name)).setText(PackageUtils.getNameByPackage(entry.packageName));
            ((CheckBox) ViewCache.get(listItemView, R.id.app_item_check)).setTag(position);
            ((CheckBox) ViewCache.get(listItemView, R.id.app_item_check)).setChecked(entry.appItem.checked);
            ((ImageView) ViewCache.get(listItemView, R.id.app_item_icon)).setImageDrawable(PackageUtils.getPackageIcon(entry.packageName));

            LinearLayout appItem = (LinearLayout) ViewCache.get(listItemView, R.id.linear_layout_app_item);

            appItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the stored flag and the checkbox together, so they stay in step
                    // after scrolling reuses the view.
                    CheckBox cb = (CheckBox) v.findViewById(R.id.app_item_check);
                    boolean checked = !cb.isChecked();
                    int loc = (Integer) v.getTag();
                    (itemList.get(loc)).appItem.checked = checked;
                    cb.setChecked(checked);

                    // The set only counts checked entries; with none checked the stop button is
                    // disabled.
                    HashSet<AppEntry> checkedItems = new HashSet<>();
                    for (AppEntry item : (List<AppEntry>) itemList) {
                        if (item.appItem.checked) {
                            checkedItems.add(item);
                        }
                    }
                    if (checkedItems.size() == 0) {
                        stopButton.setEnabled(false);
                    } else {
                        stopButton.setEnabled(true);
                    }
                    // Redraws the rows from the updated flags.
                    adapter.notifyDataSetChanged();
                }
            });

            appItem.setTag(position);

            return listItemView;
        }
    }

    /**
     * Slides a row left by its share of the screen width, at 0.5 on a 1080 px screen that is -540
     * px, and hides it when the animation reaches its end.
     */
    private void animateItemRemoval(final View view, final boolean last) {
        Animation animator = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the exact end the view becomes GONE instead of taking a final translation.
                if (interpolatedTime == 1.0f) {
                    view.setVisibility(View.GONE);
                } else {
                    int xTrans = -(int)(screenWidth * interpolatedTime);
                    view.setTranslationX(xTrans);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // Only the last row reports completion, since all rows share the same 600 ms duration and
        // it starts last.
        if (last) {
            animator.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Logger.d("devlog", "anim finish");
                    animFinished.set(true);
                    if (animFinished.get() && cleanFinished.get()) {
                        animFinished.set(false);
                        cleanFinished.set(false);
                        showAnimResult();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        //该方法优先级高于anim的animDuration属性，能盖住anim属性
        animator.setDuration(600);
        animator.setRepeatCount(0);
        // Keeps the finished transformation instead of snapping the row back.
        animator.setFillAfter(true);
        animator.setFillBefore(false);
        view.startAnimation(animator);
    }

    /**
     * Empties the list and the selection before opening the result with the timestamp saved.
     */
    public void showAnimResult() {
        itemList.clear();
        selectedApps.clear();
        adapter.notifyDataSetChanged();
        openResultScreen(true);
    }
}
