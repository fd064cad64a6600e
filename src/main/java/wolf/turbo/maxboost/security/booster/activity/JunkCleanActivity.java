/*
 * An Android screen that finds junk files and memory use in five sections (cache, APK files,
 * residual, ad and memory) and then deletes the items the user keeps selected. onCreate either
 * jumps straight to the result screen after a recent clean, or builds the views and either loads
 * the scan manager's cached data or starts a new scan. Scan callbacks fill one SectionState per
 * section, and onScanFinished then enables the action button. startClean queues the selected items
 * in itemsToClean. cleanNextItem and onJunkCleanItemEnd then delete them one at a time until the
 * queue is empty, and finishWithResult opens the result screen.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbage.api.JunkCleanApi;
import com.garbage.api.JunkCleanListener;
import com.garbage.api.JunkCleanManager;
import com.garbage.api.JunkScanManager;
import com.garbage.api.JunkScanManagerListener;
import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;
import com.garbage.pojo.JunkRunningAppInfo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.FontManager;
import wolf.turbo.maxboost.security.booster.applock.HotDotHelper;
import wolf.turbo.maxboost.security.booster.applock.JunkPreScanManager;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.holder.FlagLevel;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.util.Analytics;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;
import wolf.turbo.maxboost.security.booster.view.FeatureFillView;
import wolf.turbo.maxboost.security.booster.view.TriCheckBox;
import wolf.turbo.maxboost.security.booster.view.ViewCache;

/**
 * Serves as its own click listener and as the listener for both the scan manager and the clean
 * manager. Each manager callback that does work first compares its scanVersion with the manager's
 * current version and returns on a mismatch, so callbacks from an older scan are dropped.
 */
public class JunkCleanActivity extends BaseActivity implements View.OnClickListener, JunkCleanListener,
        JunkScanManagerListener {
    /**
     * These ids are the keys of sectionStates, sectionTitles and sectionListViews. SparseArray
     * keeps its keys sorted, so every index loop visits cache, APK, residual, ad and memory in
     * that order.
     */
    private static final int CACHE_SECTION = 1;
    private static final int APK_FILE_SECTION = 2;
    private static final int RESIDUAL_SECTION = 3;
    private static final int ABSOLUTE_SECTION = 4;
    private static final int MEMORY_SECTION = 5;

    /**
     * Set once the result screen has been started, so exitIfIdle does not also open the back
     * destination.
     */
    private boolean resultShown;
    private ListView junkListView;
    /**
     * The deletion queue: index 0 is the item being cleaned now. While it is non-empty exitIfIdle
     * returns at once, so back presses during a clean do nothing.
     */
    private List<ItemNode<JunkListModel>> itemsToClean = new ArrayList<>();
    /**
     * Set by stopScan and cleared by onScanFinished; while it is true, clicks on the action button
     * are ignored.
     */
    private boolean scanCancelled;
    private AtomicBoolean scanning = new AtomicBoolean(false);
    private AtomicLong totalJunkSize = new AtomicLong(0);
    private SparseArray<ListView> sectionListViews = new SparseArray<>();
    /**
     * Each section starts CHECKED with an empty list (the SectionState defaults), so all junk that
     * is found is selected unless the user clears it.
     */
    private SparseArray<SectionState> sectionStates = new SparseArray<SectionState>() {{
        put(CACHE_SECTION, new SectionState());
        put(APK_FILE_SECTION, new SectionState());
        put(RESIDUAL_SECTION, new SectionState());
        put(ABSOLUTE_SECTION, new SectionState());
        put(MEMORY_SECTION, new SectionState());
    }};
    private SparseArray<Integer> sectionTitles = new SparseArray<Integer>() {{
        put(CACHE_SECTION, R.string.section_cache);
        put(APK_FILE_SECTION, R.string.section_apk);
        put(RESIDUAL_SECTION, R.string.section_residual);
        put(ABSOLUTE_SECTION, R.string.section_ad);
        put(MEMORY_SECTION, R.string.section_memory);
    }};

    /**
     * True only when the user stopped a scan that was running. This blocks the full-clean
     * timestamp and makes exitIfIdle save the remaining selection.
     */
    private AtomicBoolean scanStopped = new AtomicBoolean(false);
    /**
     * Stays -1 until updateTotalSize first runs; this is the value sent to the result screen.
     */
    private long lastJunkSize = -1;
    /**
     * Starts at 50, and onSucScanOnePath raises it by one per step up to 95. That is 45 steps,
     * each at least 111 ms apart, so it takes about 5 seconds or more to reach the cap.
     */
    private AtomicInteger progressPercent = new AtomicInteger(50);
    private AtomicLong lastProgressTime = new AtomicLong(0);
    private int cleanItemCount = 0;
    private long scanStartTime;
    private long cleanStartTime;
    /**
     * Snapshot of pendingCleanSize taken when cleaning starts. Example: with 300 MB found and 200
     * MB selected, exitIfIdle records 300 - 200 = 100 MB as the pre-scan size.
     */
    private long initialTotalSize;
    /**
     * Bytes currently selected. updateTotalSize sets it, and cleanNextItem lowers it per deleted
     * item and clamps it at zero.
     */
    private long pendingCleanSize = 0;
    private boolean cleanStarted;

    /**
     * Computed once the clean queue empties, and read by finishWithResult to decide whether to
     * write the half-clean timestamp.
     */
    private boolean hasNonCacheSection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        // Both timestamps are written by finishWithResult and read here for the two-hour rule.
        long lastCleanTime = AppPrefs.getLong("last_junk_clean", 0);
        long lastPreCleanTime = AppPrefs.getLong("last_half_junk_clean", 0);

        boolean cleanedWithinTwoHours = System.currentTimeMillis() - lastCleanTime < 7200000L;
        boolean preCleanedWithinTwoHours = System.currentTimeMillis() - lastPreCleanTime < 7200000L;
        // 7200000 ms is two hours. Example: a full clean 3 hours ago (10,800,000 ms) does not
        // count, but a half clean 1 hour ago together with a pre-scan size of 0 still skips the
        // scan and opens the result screen.
        if (cleanedWithinTwoHours || (preCleanedWithinTwoHours && JunkPreScanManager.getInstance().getLastPreScanJunkSize() == 0)) {
            Intent intent = IntentUtils.createActivityStartIntent(this, JunkCleanResultActivity.class);
            intent.putExtra("intent_data", lastJunkSize);
            intent.putExtra("back_to_main", shouldBackToMain());
            startActivity(intent);
            resultShown = true;
            // Here itemsToClean is empty and no scan is running, so exitIfIdle finishes the
            // activity. Because resultShown is true, it skips the back destination.
            exitIfIdle();
        } else {
            setContentView(R.layout.activity_junk_clean);
            initAdsBanner();
            initViews();
            // This must run after initViews, because both the cache path and the scan callbacks
            // write into the section list views.
            startScanOrUseCache();
        }
    }

    public void initAdsBanner() {
        AdView adView = findViewById(R.id.bannerAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {
        // Only counted while a scan is running.
        if (scanning.get()) {
            Analytics.logEvent("垃圾清理点击back键次数");
        }
        // The back path posts a FlagLevel built with true; finishWithResult posts one built with
        // false, together with the same intent extra.
        EventBus.getDefault().post(new FlagLevel(true, getIntent().getIntExtra(
                FeatureFillView.RECEIVE_FINISH, 0)));
        // While a clean is in progress this returns without finishing, so back cannot interrupt
        // the deletion queue.
        exitIfIdle();
    }

    @Override
    protected void onDestroy() {
        // Closes any analytics timing still open when the screen goes away in the middle of a scan
        // or a clean; zeroing the start time stops a second close.
        if (scanStartTime != 0) {
            Analytics.endTimedEvent("垃圾清理扫描时间");
            scanStartTime = 0;
        }
        if (cleanStartTime != 0) {
            Analytics.endTimedEvent("垃圾清理清理时间");
            cleanStartTime = 0;
        }
        // Unschedules the path ticker so it stops touching this activity's list after destruction.
        TaskScheduler.removeScheduledTask(scanPathTask);
        JunkCleanApi.getInstance(this).close();
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_list_view_header:
                // The header's tag holds its section id, set in initViews.
                int sectionId = (Integer) view.getTag();
                toggleSection(sectionId);
                break;
            case R.id.btn_action:
                // Ignored after a stop until onScanFinished clears the flag, so a second tap
                // during the stop does not start a clean.
                if (scanCancelled) {
                    break;
                }
                // The same button means "stop" while scanning and "clean" afterwards.
                if (scanning.get()) {
                    Analytics.logEvent("垃圾清理点击stop键次数");
                    stopScan();
                } else {
                    startClean();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stays open while items are still being deleted. Otherwise it stops any scan, and it finishes
     * only when no scan was running or the running scan had found nothing; if a running scan had
     * found junk, the scan is halted and the screen stays so that junk can be cleaned.
     */
    private void exitIfIdle() {
        if (itemsToClean.size() > 0) {
            return;
        }
        // Must be computed before stopScan, because stopScan clears the scanning flag.
        boolean noJunkToClean = !scanning.get() || JunkScanManager
                .getInstance(this).getTotalJunkSize() <= 0;
        stopScan();
        if (!noJunkToClean) {
            return;
        }
        // Opens the back destination only when no result screen was started, MainActivity is not
        // alive and shouldBackToMain allows it.
        if (!resultShown && !MainActivity.isAlive && shouldBackToMain()) {
            Intent intent = HotDotHelper.getBackDestIntent(this);
            startActivity(intent);
        }
        // After a stopped scan or a clean, the unselected remainder is written back as the
        // manager's cache.
        if (scanStopped.get() || cleanStarted) {
            saveCleanSelection();
        }
        finish();
        // Clamped at zero so the pre-scan size can never go negative, for example when nothing was
        // found but initialTotalSize is set.
        JunkPreScanManager.getInstance().setPreScanDataSize(Math.max(0, totalJunkSize.get() - initialTotalSize));
    }

    private void startScanOrUseCache() {
        JunkScanManager jobManager = JunkScanManager.getInstance(this);
        //垃圾清理扫描时间 开始统计
        scanStartTime = System.currentTimeMillis();
        Analytics.logEvent("垃圾清理扫描时间", true);
        if (jobManager.hasValidCache()) {//有效，用缓存里的
            // Copies each section's list and size out of the manager's cache before
            // loadSectionsFromCache redraws them.
            for (int i = 0; i != sectionStates.size(); ++i) {
                sectionStates.valueAt(i).items = jobManager.getSectionJunkData(sectionStates.keyAt(i));
                sectionStates.valueAt(i).sizeBytes = jobManager.getSectionJunkSize(sectionStates.keyAt(i));
            }
            loadSectionsFromCache();
        } else {//无效，重新扫一遍
            startNewScan();
        }
    }

    private void applyFonts() {
        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tv_junk_total_size_unit, R.id.btn_action});
    }

    private void initViews() {
        setPageTitle(R.string.page_junk_clean);

        // Appended in ascending id order, which matches the sorted order SparseArray keeps.
        sectionListViews.append(CACHE_SECTION, findViewById(ListView.class, R.id.lv_cache_junk));
        sectionListViews.append(APK_FILE_SECTION, findViewById(ListView.class, R.id.lv_apk_junk));
        sectionListViews.append(RESIDUAL_SECTION, findViewById(ListView.class, R.id.lv_residual_junk));
        sectionListViews.append(ABSOLUTE_SECTION, findViewById(ListView.class, R.id.lv_ad_junk));
        sectionListViews.append(MEMORY_SECTION, findViewById(ListView.class, R.id.lv_memory_junk));

        junkListView = findViewById(ListView.class, R.id.lv_junk_to_clean);
        junkListView.setAdapter(new JunkListAdapter());

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i != sectionListViews.size(); ++i) {
            // Inflated against the list but not attached (false), because addHeaderView attaches
            // it below.
            View headerView = inflater.inflate(R.layout.layout_section_header_view, sectionListViews.valueAt(i), false);
            headerView.setTag(sectionListViews.keyAt(i));
            headerView.setOnClickListener(this);
            // hide expand arrow
            headerView.findViewById(R.id.iv_expand_status).setVisibility(View.INVISIBLE);
            // The tag is set on the same check view that is cast to TriCheckBox next; the listener
            // reads it back as the section id.
            headerView.findViewById(R.id.check_junk_section).setTag(sectionListViews.keyAt(i));
            TriCheckBox checkBox = (TriCheckBox) headerView.findViewById(R.id.check_junk_section);
            checkBox.setTag(sectionListViews.keyAt(i));
            checkBox.setListener(new TriCheckBox.OnStatusChangedListener() {
                @Override
                public void onStatusChanged(TriCheckBox checkBox, int oldStatus, int newStatus) {
                    // Status 1 equals CHECK_STATE_CHECKED. Any other status, including partial,
                    // unchecks the whole section.
                    setSectionChecked((Integer) checkBox.getTag(), newStatus == 1);
                }
            });
            // Stays unclickable until refreshSection finds a positive size for the section.
            headerView.setClickable(false);

            ((TextView) headerView.findViewById(R.id.tv_title)).setText(sectionTitles.get(sectionListViews.keyAt(i)));
            ((TextView) headerView.findViewById(R.id.tv_title)).setGravity(Gravity.LEFT);

            // After setAdapter with a header present, getAdapter returns a HeaderViewListAdapter,
            // which getSectionAdapter unwraps.
            sectionListViews.valueAt(i).addHeaderView(headerView);
            sectionListViews.valueAt(i).setAdapter(new SectionAdapter(sectionListViews.keyAt(i)));
            FontManager.setFontTypeTransation(headerView, new int[]{R.id.tv_title, R.id.tv_junk_size});
        }
        findViewById(R.id.btn_action).setOnClickListener(this);

        applyFonts();
    }

    /**
     * Replays cached results as if a scan had run. It sums the section sizes, posts
     * onJunkDataUpdate with the manager's current version so the version check passes, queues the
     * cached items for the path ticker, and calls onScanFinished after 1000 ms.
     */
    private void loadSectionsFromCache() {
        scanPathList.clear();
        for (int i = 0; i != sectionStates.size(); ++i) {
            // Later overwritten by onJunkDataUpdate, which stores the manager's overall total.
            totalJunkSize.set(totalJunkSize.get() + sectionStates.valueAt(i).sizeBytes);
            // A final copy of the loop index, so the posted runnable reads the right section key.
            final int sectionIndex = i;
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onJunkDataUpdate(JunkScanManager.getInstance(JunkCleanActivity.this).getScanVersion(), sectionStates.keyAt(sectionIndex));
                }
            });
            scanPathList.addAll(JunkScanManager.getInstance(this).getSectionJunkData(sectionStates.keyAt(i)));
            // Derives the tri-state from the cached item flags, then refreshes the button text and
            // enabled state.
            updateSectionCheckState(sectionStates.keyAt(i));
            updateTotalSize();
        }
        // Starts the ticker, which drops one queued entry every 100 ms until the list is empty.
        showScanPath(true);
        TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
            @Override
            public void run() {
                // Skipped once the user has left, so no result screen opens afterwards.
                if (!isFinishing()) {
                    onScanFinished();
                }
            }
        });
    }

    private void startNewScan() {
        scanning.set(true);
        // 29 is passed as it stands; this activity receives all scan callbacks.
        JunkScanManager.getInstance(this).startScan(29, this);

        // If a stop was already requested, the new scan's jobs are stopped again on the UI thread.
        if (scanCancelled) {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JunkScanManager.getInstance(JunkCleanActivity.this).stopAllJob();
                    Logger.d("JunkCleanActivity", "stop allJob");
                }
            });
        }
    }

    /**
     * Always marks the scan as cancelled, but sets scanStopped only when a scan was actually
     * running.
     */
    private void stopScan() {
        scanCancelled = true;
        if (scanning.get()) {
            JunkScanManager.getInstance(this).stopAllJob();
            scanStopped.set(true);
        }
        scanning.set(false);
    }

    private void startClean() {
        cleanStarted = true;
        // Taken before cleanNextItem starts lowering pendingCleanSize.
        initialTotalSize = pendingCleanSize;
        findViewById(R.id.btn_action).setEnabled(false);
        // Hides the section lists and shows the queue list in their place.
        findViewById(R.id.layout_section_container).setVisibility(View.GONE);
        findViewById(R.id.lv_junk_to_clean).setVisibility(View.VISIBLE);
        // Fills the queue before the adapter is notified, so the list shows every item to be
        // deleted.
        collectSelectedItems();
        ((JunkListAdapter) junkListView.getAdapter()).notifyDataSetChanged();
        cleanItemCount = itemsToClean.size();
        //垃圾清理清理时间 开始统计
        cleanStartTime = System.currentTimeMillis();
        Analytics.logEvent("垃圾清理清理时间", true);
        // Starts the one-at-a-time chain; each onJunkCleanItemEnd calls cleanNextItem again.
        cleanNextItem();
    }

    /**
     * The memory section is always taken whole, whatever its check state. A checked section is
     * taken whole, a partial section gives only its flagged items, and an unchecked section gives
     * nothing.
     */
    private void collectSelectedItems() {
        itemsToClean.clear();
        for (int i = 0; i != sectionStates.size(); ++i) {
            if (sectionStates.keyAt(i) == MEMORY_SECTION
                    || sectionStates.valueAt(i).checkState == SectionState.CHECK_STATE_CHECKED) {
                itemsToClean.addAll(sectionStates.valueAt(i).items);
            } else if (sectionStates.valueAt(i).checkState == SectionState.CHECK_STATE_PARTIALLY_CHECKED) {
                for (ItemNode<JunkListModel> model : sectionStates.valueAt(i).items) {
                    if (model.checkStatus) {
                        itemsToClean.add(model);
                    }
                }
            }
        }
    }

    /**
     * The inverse of collectSelectedItems: it keeps what was not cleaned. The memory section and
     * unchecked sections are kept whole, partial sections keep their unflagged items, and checked
     * sections are stored as empty lists.
     */
    private void saveCleanSelection() {
        JunkScanManager.getInstance(this).clearJunkCacheInfo();
        for (int i = 0; i != sectionStates.size(); ++i) {
            List<ItemNode<JunkListModel>> selectList = new ArrayList<>();
            int sectionId = sectionStates.keyAt(i);
            if (sectionId == MEMORY_SECTION
                    || sectionStates.valueAt(i).checkState == SectionState.CHECK_STATE_NO_CHECKED) {
                selectList.addAll(sectionStates.valueAt(i).items);
            } else if (sectionStates.valueAt(i).checkState == SectionState.CHECK_STATE_PARTIALLY_CHECKED) {
                for (ItemNode<JunkListModel> model : sectionStates.valueAt(i).items) {
                    if (!model.checkStatus) {
                        selectList.add(model);
                    }
                }
            }
            JunkScanManager.getInstance(this).setSectionData(sectionId, selectList);
        }
    }

    /**
     * Only the head of the queue is sent to the clean manager; it is removed in
     * onJunkCleanItemEnd. Example: with 50 MB pending and an 80 MB item, the shown size drops to 0
     * rather than -30 MB.
     */
    private void cleanNextItem() {
        if (itemsToClean.size() == 0) {
            // Posted to the UI thread, because this can run from a clean-manager callback.
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hasNonCacheSection = hasNonCacheSections();
                    // A clean counts as complete only when the scan was not stopped and every
                    // section holding junk was fully checked.
                    finishWithResult(!scanStopped.get() && !hasNonCacheSection);
                }
            });
        } else {
            ItemNode<JunkListModel> model = itemsToClean.get(0);
            // true is passed as it stands; this activity receives the end-of-item callback.
            JunkCleanManager.getInstance(this).doJunkClean(model, JunkScanManager.getInstance(this).getScanVersion(), true, this);

            pendingCleanSize -= model.getContent().size;
            if (pendingCleanSize < 0) {
                pendingCleanSize = 0;
            }
            String[] sizeParts = FormatUtils.formatSizeByteToArray(this, pendingCleanSize, true);

            findViewById(TextView.class, R.id.tv_junk_total_size).setText(sizeParts[0]);
            findViewById(TextView.class, R.id.tv_junk_total_size_unit).setText(sizeParts[1]);
        }
        ((JunkListAdapter) junkListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Returns true as soon as any section holding junk is not fully checked, whether it is
     * unchecked or partial. Empty sections do not count: the cache path marks them unchecked.
     */
    private boolean hasNonCacheSections() {
        boolean result = false;
        // Example: cache checked at 10 MB, APK unchecked at 0 bytes and residual partial at 5 MB
        // gives true, because of the residual section.
        for (int i = 0; i != sectionStates.size(); ++i) {
            if (sectionStates.valueAt(i).checkState != SectionState.CHECK_STATE_CHECKED
                    && sectionStates.valueAt(i).sizeBytes > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Writes the full-clean or half-clean timestamp that onCreate's two-hour rule reads. When
     * isComplete is false and hasNonCacheSection is false (for example, an empty scan from
     * onScanFinished), no timestamp is written.
     */
    private void finishWithResult(boolean isComplete) {
        if (isComplete) {
            AppPrefs.setLong("last_junk_clean", System.currentTimeMillis());
        } else if (hasNonCacheSection) {
            AppPrefs.setLong("last_half_junk_clean", System.currentTimeMillis());
        }
        Intent intent = IntentUtils.createActivityStartIntent(this, JunkCleanResultActivity.class);
        intent.putExtra("intent_data", lastJunkSize);
        intent.putExtra("back_to_main", shouldBackToMain());
        startActivity(intent);
        resultShown = true;
        // Signals the finished flow with false, while the back press posts true.
        EventBus.getDefault().post(new FlagLevel(false, getIntent().getIntExtra(
                FeatureFillView.RECEIVE_FINISH, 0)));
        // With the queue empty and scanning cleared, this finishes the activity, and resultShown
        // keeps the back destination from opening.
        exitIfIdle();
    }

    /**
     * Clears both scan flags so the button now starts a clean, and closes the scan timing if it is
     * still open. It refreshes every section, toggles the first non-empty section in key order so
     * its items show, and goes straight to the result screen when nothing was found without a user
     * stop.
     */
    private void onScanFinished() {
        if (scanStartTime != 0) {
            Analytics.endTimedEvent("垃圾清理扫描时间");
            scanStartTime = 0;
        }
        scanning.set(false);
        scanCancelled = false;
        int total = 2000;
        long time = total / (100 - progressPercent.get());
        int selectSection = -1;
        for (int i = 0; i != sectionListViews.size(); ++i) {
            if (selectSection == -1 && sectionStates.valueAt(i).items.size() > 0) {
                selectSection = sectionStates.keyAt(i);
            }
            refreshSection(sectionListViews.keyAt(i));
        }
        findViewById(R.id.btn_action).setEnabled(true);
        if (selectSection != -1) {
            toggleSection(selectSection);
        }
        if (totalJunkSize.get() == 0 && !scanStopped.get()) {
            finishWithResult(false);
        }
        showScanPath(false);
        updateTotalSize();
    }

    private void refreshSection(int sectionId) {
        // Each section's spinner is hidden when its own data is final.
        sectionListViews.get(sectionId).findViewById(R.id.pb_scanning).setVisibility(View.INVISIBLE);
        sectionStates.get(sectionId).items = JunkScanManager.getInstance(this).getSectionJunkData(sectionId);
        sectionStates.get(sectionId).sizeBytes = JunkScanManager.getInstance(this).getSectionJunkSize(sectionId);
        // A section with zero or negative size gets no checkbox and an unclickable header;
        // otherwise the arrow is shown at rotation 0.
        if (sectionStates.get(sectionId).sizeBytes <= 0) {
            sectionListViews.get(sectionId).findViewById(R.id.layout_list_view_header).setClickable(false);
            sectionListViews.get(sectionId).findViewById(R.id.check_junk_section).setVisibility(View.INVISIBLE);
        } else {
            sectionListViews.get(sectionId).findViewById(R.id.layout_list_view_header).setClickable(true);
            sectionListViews.get(sectionId).findViewById(R.id.check_junk_section).setVisibility(View.VISIBLE);
            sectionListViews.get(sectionId).findViewById(R.id.iv_expand_status).setVisibility(View.VISIBLE);
            sectionListViews.get(sectionId).findViewById(R.id.iv_expand_status).setRotation(0);
        }
    }

    /**
     * Section lists carry a header, so their adapter is the HeaderViewListAdapter wrapper, not the
     * SectionAdapter itself.
     */
    private SectionAdapter getSectionAdapter(int sectionId) {
        return (SectionAdapter) ((HeaderViewListAdapter) sectionListViews.get(sectionId).getAdapter()).getWrappedAdapter();
    }

    /**
     * Flips the adapter flag and redraws. The arrow turns to 0 degrees when the flag is true and
     * 180 when it is false.
     */
    private void toggleSection(int sectionId) {
        SectionAdapter adapter = getSectionAdapter(sectionId);
        adapter.expanded = !adapter.expanded;
        adapter.notifyDataSetChanged();
        sectionListViews.get(sectionId).findViewById(R.id.iv_expand_status).setRotation(adapter.expanded ? 0 : 180);
    }

    private void setSectionMode(int sectionId, boolean checked) {
        // The state follows the items at once; the total and button wait for the scan's end,
        // where onScanFinished refreshes them.
        sectionStates.get(sectionId).checkState = checked ? SectionState.CHECK_STATE_CHECKED : SectionState.CHECK_STATE_NO_CHECKED;
        if (!scanning.get()) {
            updateTotalSize();
        }
    }

    /**
     * Items are flagged first so the adapter redraws them, then the section state follows.
     */
    private void setSectionChecked(int section, boolean checked) {
        setSectionItemsChecked(section, checked);
        setSectionMode(section, checked);
    }

    /**
     * Called by a row checkbox: it recomputes the tri-state from the item flags, then the total.
     */
    private void refreshSectionSelection(int section) {
        updateSectionCheckState(section);
        updateTotalSize();
    }


    /**
     * Used only for partial sections. For memory it sums memorySize over the selected apps in the
     * first node's memoryJunkList; otherwise it sums the size of each flagged node. Example:
     * flagged items of 4 MB and 6 MB give 10 MB.
     */
    private long calcSectionSelectedSize(int section) {
        long size = 0;
        if (section == MEMORY_SECTION) {
            for (JunkRunningAppInfo o : sectionStates.get(section).items.get(0).getContent().memoryJunkList) {
                size = o.hasSelect ? o.memorySize + size : size;
            }
        } else {
            for (ItemNode<JunkListModel> o : sectionStates.get(section).items) {
                if (o.checkStatus) {
                    size += o.getContent().size;
                }
            }
        }
        return size;
    }

    /**
     * A checked section adds its full sizeBytes without summing items, a partial one adds
     * calcSectionSelectedSize, and an unchecked one adds nothing. The result becomes both
     * lastJunkSize and pendingCleanSize, and the button is enabled only when it is above zero.
     */
    private void updateTotalSize() {
        long size = 0;
        for (int i = 0; i != sectionStates.size(); ++i) {
            SectionState state = sectionStates.valueAt(i);
            int id = sectionStates.keyAt(i);
            if (state.checkState == SectionState.CHECK_STATE_CHECKED) {
                size += sectionStates.valueAt(i).sizeBytes;
            } else if (state.checkState == SectionState.CHECK_STATE_PARTIALLY_CHECKED) {
                size += calcSectionSelectedSize(id);
            }
        }
        String text = FormatUtils.formatFileSize(this, size, true, "0B");
        String content = String.format(getString(R.string.junk_to_clean), text);
        findViewById(Button.class, R.id.btn_action).setText(content);
        lastJunkSize = size;
        pendingCleanSize = size;
        findViewById(Button.class, R.id.btn_action).setEnabled(pendingCleanSize > 0);
    }

    private void setSectionItemsChecked(int sectionIndex, boolean checked) {
        List<ItemNode<JunkListModel>> items = sectionStates.get(sectionIndex).items;

        if (sectionIndex == MEMORY_SECTION) {
            // Memory apps live inside the first node's content, not as separate nodes; a null list
            // returns before the adapter is notified.
            List<JunkRunningAppInfo> list = items.get(0).getContent().memoryJunkList;
            if (list == null) {
                return;
            }
            for (JunkRunningAppInfo o : list) {
                o.hasSelect = checked;
            }
        } else {
            for (ItemNode<JunkListModel> model : items) {
                model.setCheckStatus(checked);
            }
        }
        getSectionAdapter(sectionIndex).notifyDataSetChanged();
    }

    /**
     * Counts the flagged entries: zero gives NO_CHECKED, fewer than the total gives
     * PARTIALLY_CHECKED, and all gives CHECKED. Example: 3 of 5 flagged gives partial, and an
     * empty non-memory list gives NO_CHECKED. A null memory list returns without touching the
     * state or the checkbox.
     */
    private void updateSectionCheckState(int index) {
        int checkCount = 0;
        int result = SectionState.CHECK_STATE_NO_CHECKED;
        List<ItemNode<JunkListModel>> items = sectionStates.get(index).items;
        if (index == MEMORY_SECTION) {
            List<JunkRunningAppInfo> itemList = items.get(0).getContent().memoryJunkList;
            if (itemList == null) {
                return;
            }
            for (JunkRunningAppInfo o : itemList) {
                checkCount = o.hasSelect ? checkCount + 1 : checkCount;
            }

            if (checkCount <= 0) {
                result = SectionState.CHECK_STATE_NO_CHECKED;
            } else if (checkCount < itemList.size()) {
                result = SectionState.CHECK_STATE_PARTIALLY_CHECKED;
            } else {
                result = SectionState.CHECK_STATE_CHECKED;
            }
        } else {
            for (ItemNode<JunkListModel> model : items) {
                if (model.checkStatus) {
                    ++checkCount;
                }
            }
            if (checkCount > 0) {
                if (checkCount < items.size()) {
                    result = SectionState.CHECK_STATE_PARTIALLY_CHECKED;
                } else {
                    result = SectionState.CHECK_STATE_CHECKED;
                }
            }
        }
        sectionStates.get(index).checkState = result;
        // Found through the header layout, because the header is the view that holds the section
        // checkbox.
        TriCheckBox checkBox = (TriCheckBox) sectionListViews.get(index).findViewById(R.id.layout_list_view_header).findViewById(R.id.check_junk_section);
        checkBox.setCheckStatus(result);
    }

    @Override
    public void onJunkDeletePath(int scanVersion, String path) {
        if (JunkScanManager.getInstance(this).getScanVersion() != scanVersion) {
            return;
        }
    }

    /**
     * Drops the finished head, guarding against an empty queue, and moves on to the next item.
     */
    @Override
    public void onJunkCleanItemEnd(int scanVersion) {
        if (JunkScanManager.getInstance(this).getScanVersion() != scanVersion) {
            return;
        }
        if (itemsToClean.size() > 0) {
            itemsToClean.remove(0);
        }
        Logger.d("JunkCleanActivity", "clean item finish");
        cleanNextItem();
    }

    @Override
    public void onScanStart(int scanVersion) {
    }

    /**
     * Every 100 ms it posts a UI runnable that drops the head of scanPathList, and it unschedules
     * itself once the list is empty. Going through runOnUiThread means the list is changed only on
     * the UI thread.
     */
    Runnable scanPathTask = new Runnable() {
        @Override
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (scanPathList.size() == 0) {
                        TaskScheduler.removeScheduledTask(scanPathTask);
                    } else {
                        scanPathList.remove(0);
                    }
                }
            });

        }
    };
    /**
     * Filled by loadSectionsFromCache and drained by scanPathTask; showScanPath(false) clears it.
     */
    public List<ItemNode<JunkListModel>> scanPathList = new ArrayList<>();

    /**
     * Throttles progress: the first call only records the time; a later call raises the percent
     * only if more than 111 ms have passed and it is below 95. Example: calls at 0, 50 and 120 ms
     * give one step, at 120.
     */
    @Override
    public void onSucScanOnePath(int scanVersion, String path) {
        if (JunkScanManager.getInstance(this).getScanVersion() != scanVersion) {
            return;
        }
        long curr = System.currentTimeMillis();
        if (lastProgressTime.get() == 0) {
            lastProgressTime.set(curr);
        } else if (curr - lastProgressTime.get() > 111) {
            if (progressPercent.get() < 95) {
                progressPercent.getAndIncrement();
                lastProgressTime.set(curr);
            }
        }
        Logger.d("JunkCleanActivity", "scan path finish");
    }

    /**
     * Refreshes the section's header size, copies its list and size, and redraws its rows. It then
     * shows the manager's overall total, split into number and unit parts at index 0 and 1.
     */
    @Override
    public void onJunkDataUpdate(final int scanVersion, final int section) {
        if (JunkScanManager.getInstance(this).getScanVersion() != scanVersion) {
            return;
        }
        ((TextView) sectionListViews.get(section).findViewById(R.id.tv_junk_size)).
                setText(FormatUtils.formatFileSize(this, JunkScanManager.getInstance(this).getSectionJunkSize(section), true, "0B"));
        sectionStates.get(section).items = JunkScanManager.getInstance(this).getSectionJunkData(section);
        sectionStates.get(section).sizeBytes = JunkScanManager.getInstance(this).getSectionJunkSize(section);
        getSectionAdapter(section).notifyDataSetChanged();
        totalJunkSize.set(JunkScanManager.getInstance(this).getTotalJunkSize());
        String[] sizeParts = FormatUtils.formatSizeByteToArray(this, totalJunkSize.get(), true);
        findViewById(TextView.class, R.id.tv_junk_total_size).setText(sizeParts[0]);
        findViewById(TextView.class, R.id.tv_junk_total_size_unit).setText(sizeParts[1]);
        Logger.d("JunkCleanActivity", "section data change");
    }

    @Override
    public void onScanSectionEnd(int scanVersion, int section) {
        if (JunkScanManager.getInstance(this).getScanVersion() != scanVersion) {
            return;
        }
        // Each section is finalized as soon as its own scan part ends, before onScanEnd arrives.
        refreshSection(section);
        Logger.d("JunkCleanActivity", "scan section finish");
    }

    @Override
    public void onScanEnd(int scanVersion) {
        if (JunkScanManager.getInstance(this).getScanVersion() != scanVersion) {
            return;
        }
        Logger.d("JunkCleanActivity", "scan end");
        // The end of a live scan shares its completion steps with the cache path.
        onScanFinished();
    }

    @Override
    public void onScanInterrupted(int scanVersion) {

    }


    /**
     * For memory, rows are the apps in the first node's memoryJunkList; for other sections there
     * is one row per node. getCount returns 0 while expanded is true.
     */
    private class SectionAdapter extends BaseAdapter {
        private int sectionId;
        // while true the section's items are hidden
        protected boolean expanded = true;

        public SectionAdapter(int sectionId) {
            this.sectionId = sectionId;
        }

        @Override
        public int getCount() {
            if (sectionId == MEMORY_SECTION) {
                List<ItemNode<JunkListModel>> items = sectionStates.get(sectionId).items;
                // An empty memory list returns 0 before get(0) could be reached.
                return expanded ? 0 : items.size() == 0 ? 0 : items.get(0).getContent().memoryJunkList
                        .size();
            } else {
                return expanded ? 0 : sectionStates.get(sectionId).items.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if (sectionId == MEMORY_SECTION) {
                return sectionStates.get(sectionId).items.get(0).getContent().memoryJunkList.get(position);
            } else {
                return sectionStates.get(sectionId).items.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The checkbox listener is attached only when a row is inflated. Its position comes from
         * the tag rebound on every call, so a recycled row acts on its current position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(JunkCleanActivity.this).inflate(R.layout.layout_junk_section_item, null);
                FontManager.setFontTypeTransation(view, new int[]{R.id.tv_title});

                TriCheckBox checkBox = (TriCheckBox) ViewCache.get(view, R.id.cb_junk_item_selector);
                checkBox.setListener(new TriCheckBox.OnStatusChangedListener() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onStatusChanged(TriCheckBox checkBox, int oldStatus, int newStatus) {
                        // Read when the event fires, not captured, so the index follows view
                        // recycling.
                        int position = (Integer) checkBox.getTag();
                        if (sectionId == MEMORY_SECTION) {
                            JunkRunningAppInfo model = (JunkRunningAppInfo) getItem(position);
                            model.hasSelect = newStatus == 1;
                        } else {
                            ItemNode<JunkListModel> model = (ItemNode<JunkListModel>) getItem(position);
                            model.setCheckStatus(newStatus == 1);
                        }
                        refreshSectionSelection(sectionId);
                    }
                });
            }
            if (sectionId == MEMORY_SECTION) {
                JunkRunningAppInfo model = (JunkRunningAppInfo) getItem(position);
                ((TextView) ViewCache.get(view, R.id.tv_title)).setText(PackageUtils.getNameByPackage(
                        model.packageName, true));
                ((ImageView) ViewCache.get(view, R.id.iv_icon)).setImageDrawable(PackageUtils.getPackageIcon(
                        model.packageName, true));
                ((TextView) ViewCache.get(view, R.id.tv_junk_size)).setText(FormatUtils.formatFileSize(
                        JunkCleanActivity.this, model.memorySize, true, "0B"));
                ((TriCheckBox) ViewCache.get(view, R.id.cb_junk_item_selector)).setCheckStatus(
                        model.hasSelect ? SectionState.CHECK_STATE_CHECKED : SectionState.CHECK_STATE_NO_CHECKED);
            } else {
                @SuppressWarnings("unchecked")
                ItemNode<JunkListModel> model = (ItemNode<JunkListModel>) getItem(position);
                JunkListModel junkListModel = model.getContent();
                ((TextView) ViewCache.get(view, R.id.tv_title)).setText(junkListModel.appName);
                ((TextView) ViewCache.get(view, R.id.tv_junk_size)).setText(FormatUtils.formatFileSize(
                        JunkCleanActivity.this, junkListModel.size, true, "0B"));
                // Ad and residual rows use fixed drawables; cache and APK rows use the package
                // icon.
                if (sectionId == ABSOLUTE_SECTION) {
                    ((ImageView) ViewCache.get(view, R.id.iv_icon)).setImageResource(R.drawable.ico_junk_ad);
                } else if (sectionId == RESIDUAL_SECTION) {
                    ((ImageView) ViewCache.get(view, R.id.iv_icon)).setImageResource(R.drawable.ico_junk_record);
                } else {
                    ((ImageView) ViewCache.get(view, R.id.iv_icon)).setImageDrawable(PackageUtils.getPackageIcon(
                            junkListModel.packageName, true));
                }
                ((TriCheckBox) ViewCache.get(view, R.id.cb_junk_item_selector)).setCheckStatus(
                        model.checkStatus ? SectionState.CHECK_STATE_CHECKED : SectionState.CHECK_STATE_NO_CHECKED);
            }
            ((TriCheckBox) ViewCache.get(view, R.id.cb_junk_item_selector)).setTag(position);
            return view;
        }
    }


    /**
     * The three ints are also the TriCheckBox statuses passed to setCheckStatus, and the listeners
     * treat status 1 as checked.
     */
    private class SectionState {
        public static final int CHECK_STATE_CHECKED = 1;
        public static final int CHECK_STATE_PARTIALLY_CHECKED = 2;
        public static final int CHECK_STATE_NO_CHECKED = 3;

        public int checkState = CHECK_STATE_CHECKED;
        public List<ItemNode<JunkListModel>> items = new ArrayList<>();

        /**
         * Filled from the manager's section size; it is zero for sections with nothing found.
         */
        public long sizeBytes;
    }

    /**
     * Shows the deletion queue. Each removal of the head followed by notifyDataSetChanged shortens
     * the list by one row.
     */
    private class JunkListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return itemsToClean.size();
        }

        @Override
        public Object getItem(int position) {
            return itemsToClean.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(JunkCleanActivity.this).inflate(R.layout.layout_junk_section_item, null);
                FontManager.setFontTypeTransation(view, new int[]{R.id.tv_title});
            }
            ItemNode<JunkListModel> model = (ItemNode<JunkListModel>) getItem(position);
            JunkListModel junkListModel = model.getContent();
            // Ad items show a fixed icon and their appName; other items are labelled from their
            // package name.
            if (junkListModel.mJunkType == JunkListModel.TYPE_AD) {
                ((ImageView) ViewCache.get(view, R.id.iv_icon)).setImageResource(R.drawable.ico_junk_ad);
                ((TextView) ViewCache.get(view, R.id.tv_title)).setText(junkListModel.appName);
            } else {
                ((ImageView) ViewCache.get(view, R.id.iv_icon)).setImageDrawable(PackageUtils.getPackageIcon(junkListModel.packageName));
                ((TextView) ViewCache.get(view, R.id.tv_title)).setText(PackageUtils.getNameByPackage(junkListModel.packageName));
            }

            ((TextView) ViewCache.get(view, R.id.tv_junk_size)).setText(FormatUtils.formatFileSize(
                    JunkCleanActivity.this, junkListModel.size, true, "0B"));
            return view;
        }
    }

    /**
     * True from onCreate until onDestroy, and readable from other classes.
     */
    public static boolean isRunning = false;

    /**
     * Show schedules scanPathTask at a 100 ms fixed rate starting at once. Hide unschedules it and
     * empties the list. Any exception is printed and not rethrown.
     */
    public void showScanPath(boolean show) {
        try {
            if (show) {
                TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 100, scanPathTask);
            } else {
                TaskScheduler.removeScheduledTask(scanPathTask);
                scanPathList.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
