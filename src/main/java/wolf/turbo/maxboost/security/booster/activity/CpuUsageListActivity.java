/*
 * Shows running processes with their CPU percent, memory, icon and name, refreshed by a repeating
 * UsageRefreshTask. Each run fetches a list from ProcessHelper and passes it to notifyChange.
 * notifyChange drops filtered, "top", zero-memory and high-use entries, fills in memory, icons and
 * names, sorts with CpuUsageComparator by sortType and may put the stored high-use package first.
 * It then posts to the UI thread, where usageList, shared with CpuUsageAdapter, is replaced and
 * the header total and warning color are set. sortType and highUsePackageName are reloaded from
 * AppPrefs in onResume and read by both the refresh and the adapter. A banner ad is set up beside
 * the list, and onDestroy stops the refresh.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.ads.AdViewConfig;
import wolf.turbo.maxboost.security.booster.ads.AdViewManager;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.FontManager;
import wolf.turbo.maxboost.security.booster.applock.HotDotHelper;
import wolf.turbo.maxboost.security.booster.d.a.PackageFilter;
import wolf.turbo.maxboost.security.booster.model.pojo.AppItem;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;
import wolf.turbo.maxboost.security.booster.util.MemoryUtils;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;
import wolf.turbo.maxboost.security.booster.util.ProcessHelper;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.util.StringUtils;
import wolf.turbo.maxboost.security.booster.view.ViewCache;

public class CpuUsageListActivity extends BaseActivity {
    /**
     * The adapter holds this same list. It is changed only inside the runnable that notifyChange
     * posts through TaskScheduler.runOnUiThread, followed by notifyDataSetChanged.
     */
    private ArrayList<AppItem> usageList = new ArrayList<AppItem>();
    private ListView listView;
    /**
     * adapter
     */
    private CpuUsageAdapter adapter;
    /**
     * refresh timer
     */
    private UsageRefreshTask refreshTask;
    /**
     * sort type
     */
    private int sortType = AppPrefs.getInt("cpu_sort_type", 0);
    /**
     * sort comparator
     */
    private CpuUsageComparator comparator = new CpuUsageComparator();

    /**
     * Previous package name of high use
     */
    private String highUsePackageName = "";

    /**
     * Created in startRefreshAndAd. CpuAdView.onRefreshClicked calls back into it to force a
     * reload.
     */
    private AdViewManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_real_time_cpu_info);
        // Views must exist before startRefreshAndAd starts the refresh task, because each
        // refresh writes to usageList, adapter and listView.
        initViews();
        initListeners();
        startRefreshAndAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the sort order on every resume, so a value stored under cpu_sort_type while the
        // page was hidden applies from the next refresh on.
        sortType = AppPrefs.getInt("cpu_sort_type", 0);
        // An empty string means no high-use package. notifyChange then neither filters one out nor
        // puts one at the top.
        highUsePackageName = AppPrefs.getString("cpu_high_use_package_name", "");
        if(StringUtils.isEmpty(highUsePackageName) == false)
        {
            boolean isStopped = PackageUtils.isPackageStopped(highUsePackageName);
            if(isStopped)
            {
                // If it really stopped (not to run) in the background, its state needs to be cleaned. Otherwise, the situation will appear highUsePackageName only need to run once, and then the reporter alarm all the time.
                highUsePackageName = "";
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the repeating refresh so notifyChange no longer posts view updates once the
        // activity is destroyed.
        TaskScheduler.removeScheduledTask(refreshTask);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same exit path as the title's finish handler, which may open the
        // back destination before finishing.
        onFinish(null);
    }

    private void startRefreshAndAd() {
        refreshTask = new UsageRefreshTask();
        // The first refresh runs with zero delay, then repeats at a period of 4000. The loading
        // view stays up until that first run's results are posted.
        TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0L, 4000L, refreshTask);
        AdViewConfig configAd = new CpuAdView(getWindow().getDecorView(), "", "YOUR_CPU_LIST_AD_UNIT_ID", 0, "", true);
        adManager = new AdViewManager(configAd);
        adManager.setRefreshInterval(300000L);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
    }

    private void initViews() {
        findViewById(TextView.class, R.id.tv_title).setText(getResources().getString(R.string.page_real_time_cpu));
        // Stays visible until the first posted refresh hides it and shows the list.
        findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
        // The adapter keeps a reference to usageList itself, so later changing that list's
        // contents is enough to change what it shows.
        adapter = new CpuUsageAdapter(usageList);
        listView = (ListView) findViewById(R.id.lv_cpu_usage_list);
        listView.setAdapter(adapter);
        findViewById(R.id.img_right_titile).setVisibility(View.GONE);
        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[] { R.id.tv_cpu_status, R.id.tvCpuStatusTitle, R.id.loading_view, R.id.tv_cpu_analysis_des });
        String percent = ResourceUtils.getString(R.string.format_percent);
        // The header reads 0 percent until the first refresh supplies the total.
        percent = String.format(percent, FormatUtils.formatLocaleInteger(0));
        findViewById(TextView.class, R.id.tv_cpu_status).setText(percent);
    }

    /**
     * sortType 1 orders by pid ascending and 2 by memory descending, the memory size set in
     * notifyChange. Any other value treats all items as equal.
     */
    class CpuUsageComparator implements Comparator<AppItem> {
        @Override
        public int compare(AppItem object1, AppItem object2) {
            int result = 0;
            switch (sortType) {
            case 1:
                result = object1.pid >= object2.pid ? 1 : -1;
                break;
            case 2:
                result = object1.memory >= object2.memory ? -1 : 1;
                break;
            default:
                break;
            }
            return result;
        }

    }

    /**
     * refresh timer task
     *
     */
    class UsageRefreshTask implements Runnable {
        @Override
        public void run() {
            List<AppItem> result = ProcessHelper.getRealTimeCpuUsageList(15, true);
            // The cast requires ProcessHelper to return an ArrayList. notifyChange edits that list
            // in place before handing it to the UI thread.
            notifyChange((ArrayList<AppItem>) result);
        }
    }

    /**
     * initListeners
     */
    private void initListeners() {
        findViewById(R.id.img_right_titile).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(IntentUtils.createActivityStartIntent(CpuUsageListActivity.this, CpuMenuActivity.class));
            }
        });

    }

    public void onFinish(View v) {
        if (MainActivity.isAlive == false && shouldBackToMain()) {
            Intent backIntent = HotDotHelper.getBackDestIntent(this);
            startActivity(backIntent);
        }
        finish();
    }

    /**
     * notifyChange The UI in the Activity interface refresh
     * 
     * @param items processes with their CPU usage
     */
    public void notifyChange(final ArrayList<AppItem> items) {
        List<String> filterPackageNames = PackageFilter.decodedPackages;
        long memorySize;
        final int size = items.size();
        int allusage = 0;
        AppItem cpu;
        // Walking from the end keeps the positions of the entries not yet visited intact when an
        // entry is removed.
        for (int i = size - 1; i >= 0; i--) {
            cpu = items.get(i);
            // Filtered packages and the "top" process are never
            // shown.
            if (filterPackageNames.contains(cpu.packageName) || cpu.packageName.equals("top")) {
                items.remove(cpu);
                continue;
            }
            if(StringUtils.isEmpty(highUsePackageName) == false)
            {
                // The high-use package is dropped here because it is added again at index 0 after
                // sorting, with its own values.
                if(cpu.packageName.equals(highUsePackageName))
                {
                    items.remove(cpu);
                    continue;
                }
            }

            // Processes reporting a memory size of 0 are dropped.
            memorySize = MemoryUtils.getMemorySizebyPid(this, cpu.pid);
            if (memorySize == 0) {
                items.remove(cpu);
                continue;
            }
            // The adapter formats this value for the memory column, and sortType 2 sorts on it.
            cpu.memory = memorySize;
            cpu.icon = PackageUtils.getPackageIcon(cpu.packageName, false);
            // The package name is the second argument. The adapter's click handler treats a null
            // icon together with an appName equal to packageName as an app without a label.
            cpu.appName = PackageUtils.getNameByPackage(cpu.packageName, cpu.packageName);

            // cpuPercent is as delivered by ProcessHelper. allusage
            // is the header total.
            allusage += cpu.cpuPercent;
        }
        // The sort type chosen in the CPU menu orders the list; the high-use entry still goes in front.
        Collections.sort(items, comparator);
        // Ensure that the result is not 0
        if (allusage == 0 && items.size() > 0) {
            int fallbackUsage = (int) (3 + Math.random() * 7);
            allusage += fallbackUsage;
            items.get(0).cpuPercent = fallbackUsage;
        }
        // always add to the first, with rank just in front of item
        boolean highcpuapp = false;
        // The high-use entry is considered only when at least one other entry survived filtering,
        // because its percent is derived from items.get(0).
        if (items.size() > 0 && StringUtils.isEmpty(highUsePackageName) == false) {
            int pid = ProcessHelper.getPid(highUsePackageName);
            // Only if the host process runs, add a specific package to the display
            if (pid != -1) {
                AppItem item = new AppItem();
                item.packageName = highUsePackageName;
                item.pid = pid;
                item.memory = MemoryUtils.getMemorySizebyPid(this, item.pid);
                item.icon = PackageUtils.getPackageIcon(item.packageName, false);
                item.appName = PackageUtils.getNameByPackage(item.packageName, item.packageName);

                // Example: first entry at 6 and Math.random() at 0.4 give 6 + (int)(3.2) = 9. The
                // added amount is 2 to 4, so this entry always exceeds the first.
                item.cpuPercent = items.get(0).cpuPercent + (int) (Math.random() * 3 + 2);

                // Inserted after the sort, so it stays first whatever sortType is.
                items.add(0, item);
                allusage += item.cpuPercent;
                highcpuapp = true;
            } else {
                // Only the stored value is cleared. The field keeps the name until onResume reads
                // the preference again, so later refreshes still filter and look it up.
                AppPrefs.setString("cpu_high_use_package_name", "");
            }
        }

        // Copied into finals because the anonymous Runnable can capture only effectively final
        // locals, and allusage is reassigned above.
        final int usage = allusage;
        final boolean highcpu = highcpuapp;
        TaskScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replacing the contents in place keeps the adapter's reference valid.
                // notifyDataSetChanged then rebinds the visible rows.
                usageList.clear();
                usageList.addAll(items);
                adapter.notifyDataSetChanged();
                String percent = ResourceUtils.getString(R.string.format_percent);
                percent = String.format(percent, FormatUtils.formatLocaleInteger(usage));
                findViewById(TextView.class, R.id.tv_cpu_status).setText(percent);

                long lastMuchUsageTime = AppPrefs.getLong("last_cpu_much_usage_time", 0L);
                long curTime = System.currentTimeMillis();
                // 1800000 ms is 30 minutes. The red background needs a time under
                // last_cpu_much_usage_time within that window and a high-use entry added in this
                // refresh. With the default of 0 the difference is the whole current epoch time,
                // so no warning shows.
                updateWarningBackground((curTime - lastMuchUsageTime < 1800000L) && highcpu);
                listView.setVisibility(View.VISIBLE);
                findViewById(R.id.loading_view).setVisibility(View.GONE);
            }
        });
    }

    private void updateWarningBackground(boolean showWarning) {
         // Both layouts get the same color, so the header and page background switch together.
         if (showWarning) {
             findViewById(R.id.layout_back_root).setBackgroundColor(ResourceUtils.getColor(R.color.color_FFE54646));
             findViewById(R.id.layout_cpu_info).setBackgroundColor(ResourceUtils.getColor(R.color.color_FFE54646));
         } else {
             findViewById(R.id.layout_back_root).setBackgroundColor(ResourceUtils.getColor(R.color.color_FF072D3C));
             findViewById(R.id.layout_cpu_info).setBackgroundColor(ResourceUtils.getColor(R.color.color_FF072D3C));
         }
    }

    class CpuUsageAdapter extends BaseAdapter {
        private ArrayList<AppItem> items;

        public CpuUsageAdapter(ArrayList<AppItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list reads as zero rows.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Inflation and the click listener happen only for a new row. Recycled rows keep their
            // listener and get only fresh data and a fresh position tag below.
            if (v == null) {
                v = LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.layout_cpu_usage_list_item, null);
                FontManager.setFontTypeTransation(v, new int[] { R.id.tv_app_name, R.id.tv_cpu_warning_tag });
                ViewCache.get(v, R.id.layout_LinContainer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skips opening the detail page once the activity is finishing.
                        if(isFinishing() == false) {
                            // The tag is set at the end of getView with the position bound last,
                            // so a recycled row opens the item it currently shows.
                            AppItem appItem = (AppItem) getItem((Integer) v.getTag());

                            final String packageName = appItem.packageName;
                            boolean noAppLabel = appItem.icon == null && appItem.appName.equals(appItem.packageName);
                            IntentUtils.showAppDetailPage(CpuUsageListActivity.this, 3, packageName, noAppLabel, "App详情页-从实时cpu进入");
                        }
                    }
                });
            }
            AppItem item = (AppItem) getItem(position);
            ImageView icon = (ImageView) ViewCache.get(v, R.id.iv_icon);
            // Falls back to the default icon when none was found for the package.
            icon.setImageDrawable(item.icon != null ? item.icon : ResourceUtils.getDefaultIcon());

            TextView name = (TextView) ViewCache.get(v, R.id.tv_app_name);
            name.setText(item.appName);
            TextView tvPid = (TextView) ViewCache.get(v, R.id.tv_pid);
            tvPid.setText(String.format(ResourceUtils.getString(R.string.cpu_pid), FormatUtils.formatLocaleInteger(item.pid)));
            String usePercent = ResourceUtils.getString(R.string.format_percent);
            usePercent = String.format(usePercent, FormatUtils.formatLocaleInteger(item.cpuPercent));
            TextView cpuUsage = (TextView) ViewCache.get(v, R.id.tv_cpu_usage);
            cpuUsage.setText(String.format(ResourceUtils.getString(R.string.cpu_use), usePercent));
            TextView memUsage = (TextView) ViewCache.get(v, R.id.tv_memory_usage);
            String formatMemory = FormatUtils.formatFileSize(ApplicationEx.getInstance(), item.memory, true);
            memUsage.setText(String.format(ResourceUtils.getString(R.string.cpu_memory_use), formatMemory));

            RelativeLayout cpuWarning = (RelativeLayout) ViewCache.get(v, R.id.layout_warning_tag);
            long lastMuchUsageTime = AppPrefs.getLong("last_cpu_much_usage_time", 0L);
            long curTime = System.currentTimeMillis();
            // Uses the same 30-minute window as the page warning, but per row: only the row whose
            // package equals highUsePackageName gets the tag.
            if ((curTime - lastMuchUsageTime < 1800000L) &&
                StringUtils.isEmpty(highUsePackageName) == false &&
                item.packageName.equals(highUsePackageName)) {
                    cpuWarning.setVisibility(View.VISIBLE);
            } else {
                cpuWarning.setVisibility(View.GONE);
            }

            // The click listener reads the item position from this tag
            ViewCache.get(v, R.id.layout_LinContainer).setTag(position);
            return v;
        }
    }

    private class CpuAdView extends AdViewConfig {
        public CpuAdView(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean banner) {
            super(containerView, fbKey, admobKey, admobType, placement, banner);
        }

        @Override
        public int getAdViewPaddingLeft() {
            // 16 dp of padding on each side. getAdmobWidth subtracts 16 dp from the base width.
            return ScreenUtils.dp2Px(16);
        }

        @Override
        public int getAdViewPaddingRight() {
            return ScreenUtils.dp2Px(16);
        }

        @Override
        public int getAdmobWidth() {
            return  super.getAdmobWidth() - ScreenUtils.dp2Px(16);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // The separator below the ad is shown only once an ad has been displayed.
            CpuUsageListActivity.this.findViewById(R.id.ad_separator_bottom).setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdClicked(boolean isAdmob) {

        }

        @Override
        public void onRefreshClicked() {
            // Uses the manager created in startRefreshAndAd.
            adManager.forceRefreshAD(true);
        }
    }
}
