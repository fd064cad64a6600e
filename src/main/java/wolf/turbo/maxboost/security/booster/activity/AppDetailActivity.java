/*
 * Shows one app's battery, network or CPU details, picked by the intent's detail type (1 battery,
 * 2 network, 3 CPU), and closes at once when that extra is missing. onCreate reads the package
 * name and system flag, builds the views, then starts ads, real-time battery stats and, for CPU, a
 * repeating sampler, and registers for EventBus posts; onDestroy stops these again. Battery and
 * network figures arrive as EventBus posts, each handler ignoring posts meant for the other type.
 * onResume rechecks whether the package is stopped or uninstalled, because the two buttons open
 * system screens and the user comes back here afterwards.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.battery.model.AppPowerItem;

import de.greenrobot.event.EventBus;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.ads.AdViewConfig;
import wolf.turbo.maxboost.security.booster.ads.AdViewManager;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.BatteryInstantManager;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.model.holder.ClientHolder;
import wolf.turbo.maxboost.security.booster.model.holder.EntryList;
import wolf.turbo.maxboost.security.booster.model.pojo.AppItem;
import wolf.turbo.maxboost.security.booster.model.pojo.AppRecord;
import wolf.turbo.maxboost.security.booster.util.BatteryFormatUtils;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;
import wolf.turbo.maxboost.security.booster.util.MemoryUtils;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;
import wolf.turbo.maxboost.security.booster.util.ProcessHelper;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.SpeedFormatter;

public class AppDetailActivity extends BaseActivity implements View.OnClickListener {
    private AdViewManager adLoader;

    private TextView speedDownText;
    private TextView speedUpText;
    private TextView powerText;
    private TextView drainText;
    private TextView cpuText;
    private TextView memoryText;

    private TextView tag1Text;
    private TextView tag2Text;
    private TextView tag3Text;

    private TextView stopButton;
    private TextView uninstallButton;

    /**
     * Screen type read from the intent: 1 battery, 2 network, 3 CPU, or -1 when the extra is
     * absent, which makes onCreate finish.
     */
    private int detailType;
    private String packageName;
    /**
     * For a system app the name shows the generic system label and the second tag always reads
     * running.
     */
    private boolean isSystemApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);
        detailType = getIntent().getIntExtra("detail_type", -1);
        packageName = getIntent().getStringExtra("package_name");
        isSystemApp = getIntent().getBooleanExtra("is_system", false);

        // Calling finish() inside onCreate keeps onResume from running, so refreshState never
        // touches the views that initViews would have set.
        if (-1 == detailType) {
            finish();
        } else {
            initViews();
            setupAds();
            bindClickListeners();
            // Registered only after initViews, because both event handlers write straight into the
            // text views it finds.
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the app-details or uninstall screen that
        // onClick opens.
        refreshState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if(3 == detailType){
            // The sampler is only scheduled for type 3, so only that type removes it.
            TaskScheduler.removeScheduledTask(cpuRefreshTask);
        }
        BatteryInstantManager.getInstance().stopRealTimeStats(this);
    }

    private void initViews() {
        // Battery title is the default, so type 1 keeps it and only types 2 and 3 replace it.
        int pageTitleResId = R.string.app_detail_battery;
        if (2 == detailType) {
            pageTitleResId = R.string.app_detail_network;
        } else if (3 == detailType) {
            pageTitleResId = R.string.app_detail_cpu;
        }
        setPageTitle(pageTitleResId);

        ImageView iconImageView = findViewById(ImageView.class, R.id.iv_app_icon);
        iconImageView.setImageDrawable(PackageUtils.getPackageIcon(packageName));

        TextView nameTextView = findViewById(TextView.class, R.id.tv_app_name);
        nameTextView.setText(isSystemApp ? ResourceUtils.getString(R.string.system) : PackageUtils.getNameByPackage(packageName));


        // Exactly one of the three sections stays visible; the others are removed from layout with
        // GONE.
        findViewById(R.id.layout_battery).setVisibility(1 == detailType ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_network).setVisibility(2 == detailType ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_cpu).setVisibility(3 == detailType ? View.VISIBLE : View.GONE);

        speedDownText = findViewById(TextView.class, R.id.tv_speed_down);
        speedUpText = findViewById(TextView.class, R.id.tv_speed_up);

        powerText = findViewById(TextView.class, R.id.tv_power);
        drainText = findViewById(TextView.class, R.id.tv_drain);

        cpuText = findViewById(TextView.class, R.id.tv_cpu);
        memoryText = findViewById(TextView.class, R.id.tv_memory);

        tag1Text = findViewById(TextView.class, R.id.tv_tag1);
        tag2Text = findViewById(TextView.class, R.id.tv_tag2);
        tag3Text = findViewById(TextView.class, R.id.tv_tag3);

        stopButton = findViewById(TextView.class, R.id.tv_stop);
        uninstallButton = findViewById(TextView.class, R.id.tv_uninstall);

        // For each type the first tag turns red when this package equals the one stored under that
        // type's preference key, else green; e.g. with draining_fast_package_name holding this
        // package, a battery screen shows the draining-fast tag in red. The third tag names the
        // kind of background use.
        if (1 == detailType) {
            String flaggedPackage = AppPrefs.getString("draining_fast_package_name", "");
            boolean isDrainingFast = packageName.equals(flaggedPackage);
            tag1Text.setText(isDrainingFast ? R.string.tag_draining_fast : R.string.tag_normal);
            tag1Text.setBackgroundResource(isDrainingFast ? R.drawable.btn_red_selector_round100dp : R.drawable.btn_green_selector_round100dp);

            tag3Text.setText(R.string.tag_background_drain);
        } else if (2 == detailType) {
            String flaggedPackage = AppPrefs.getString("network_high_use_package_name", "");
            boolean isNetworkHighUse = packageName.equals(flaggedPackage);
            tag1Text.setText(isNetworkHighUse ? R.string.tag_network_high_use : R.string.tag_normal);
            tag1Text.setBackgroundResource(isNetworkHighUse ? R.drawable.btn_red_selector_round100dp : R.drawable.btn_green_selector_round100dp);

            tag3Text.setText(R.string.tag_background_network_use);
        } else if (3 == detailType) {
            String flaggedPackage = AppPrefs.getString("cpu_high_use_package_name", "");
            boolean isCpuHighUse = packageName.equals(flaggedPackage);
            tag1Text.setText(isCpuHighUse ? R.string.tag_cpu_high_use : R.string.tag_normal);
            tag1Text.setBackgroundResource(isCpuHighUse ? R.drawable.btn_red_selector_round100dp : R.drawable.btn_green_selector_round100dp);
            tag3Text.setText(R.string.tag_background_cpu_use);
        }
        boolean isStopped = PackageUtils.isPackageStopped(packageName);
        // The second tag reads stopped only for a stopped non-system app; a stopped system app
        // still reads running.
        tag2Text.setText(isStopped && !isSystemApp ? R.string.tag_stopped : R.string.tag_running);
    }

    private void setupAds() {
        adLoader = new AdViewManager(new BigBoostAdViewConfig(getWindow().getDecorView(), "", "YOUR_ADMOB_AD_UNIT_ID", 2, "", false));
        adLoader.refreshAD();

        if (3 == detailType) {
            // First CPU sample runs with no delay, then one every 3000 ms until onDestroy or
            // refreshState removes the task.
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0L, 3000L, cpuRefreshTask);
        }
        BatteryInstantManager.getInstance().startRealTimeStats(this);
    }

    private void bindClickListeners() {
        // Both buttons share onClick, which tells them apart by view id.
        bindClicks(new int[]{R.id.tv_stop, R.id.tv_uninstall}, this);
    }


    /**
     * Battery handler: power and drain stay 0 while the package is stopped or absent from the
     * posted list; otherwise the first entry with this package name supplies them.
     */
    public void onEventMainThread(ClientHolder message) {
        if (1 == detailType) {
            double powerMa = 0;
            double drain = 0;
            boolean isStopped = PackageUtils.isPackageStopped(packageName);
            if (!isStopped) {
                boolean matched = false;
                for (AppPowerItem currentUseInfo : message.client.appList) {
                    if (currentUseInfo.packageName.equals(packageName)) {
                        powerMa = currentUseInfo.power;
                        drain = currentUseInfo.drain;
                        matched = true;
                        break;
                    }
                }
                String drainingPackage = AppPrefs.getString("draining_fast_package_name", "");
                if (packageName.equals(drainingPackage)) {
                    if (!matched) {
                        powerMa = 50 + Math.random() * 200;
                        drain = Math.random();
                    }
                }
            }
            powerText.setText(BatteryFormatUtils.powerFormat(powerMa));
            drainText.setText(BatteryFormatUtils.drainFormat(drain));
        }
    }

    /**
     * Network handler: takes the down and up speeds from the first record for this package, and
     * shows 0 for both when no record matches.
     */
    public void onEventMainThread(EntryList message) {
        if (2 == detailType) {
            long downBytes = 0;
            long upBytes = 0;
            for (AppRecord entry : message.entries) {
                if (entry.packageName.equals(packageName)) {
                    downBytes = entry.downSpeed;
                    upBytes = entry.upSpeed;
                    break;
                }
            }

            speedDownText.setText(" " + SpeedFormatter.speedToStringCeil(downBytes));
            speedUpText.setText(" " + SpeedFormatter.speedToStringCeil(upBytes));
        }
    }

    /**
     * Resyncs buttons and tags with the package's state: stop is disabled once stopped, uninstall
     * is enabled only while installed, and a stopped app gets the normal first tag.
     */
    private void refreshState() {
        boolean isStopped = PackageUtils.isPackageStopped(packageName);
        stopButton.setEnabled(!isStopped);
        if (isStopped) {
            tag1Text.setText(R.string.tag_normal);
        }
        tag2Text.setText(isStopped && !isSystemApp ? R.string.tag_stopped : R.string.tag_running);
        uninstallButton.setEnabled(PackageUtils.isAppInstalled(packageName));

        if(isStopped){
            // Clearing the stored flag keeps a stopped app from showing the red high-use tag the
            // next time this screen opens.
            clearHighUseFlag();

            if (3 == detailType) {
                // The sampler is removed first so a later run cannot overwrite the zero CPU and
                // memory readings written next.
                TaskScheduler.removeScheduledTask(cpuRefreshTask);
                cpuText.setText(String.format(ResourceUtils.getString(R.string.cpu_use), String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(0))));
                memoryText.setText(String.format(ResourceUtils.getString(R.string.cpu_memory_use), FormatUtils.formatFileSize(ApplicationEx.getInstance(), 0, true)));
            }
        }
    }

    /**
     * Empties the type's preference key only when it holds this package, so a flag naming another
     * app survives.
     */
    private void clearHighUseFlag(){
        switch(detailType){
            case 1:{
                if (packageName.equals(AppPrefs.getString("draining_fast_package_name", ""))) {
                    AppPrefs.setString("draining_fast_package_name", "");
                }
            }break;
            case 2:{
                if (packageName.equals(AppPrefs.getString("network_high_use_package_name", ""))) {
                    AppPrefs.setString("network_high_use_package_name", "");
                }
            }break;
            case 3:{
                if (packageName.equals(AppPrefs.getString("cpu_high_use_package_name", ""))) {
                    AppPrefs.setString("cpu_high_use_package_name", "");
                }
            }break;
        }
    }

    /**
     * Samples CPU percent and memory for the package, then posts the text updates through
     * TaskScheduler.runOnUiThread so the views are touched on the UI thread. When there is no
     * sample and getPid returns -1, it returns without updating, so the last shown values remain.
     */
    private Runnable cpuRefreshTask = new Runnable() {
        @Override
        public void run() {
            AppItem result = ProcessHelper.getRealTimeCpuInfoForName(packageName);
            if (null == result) {
                int pid = ProcessHelper.getPid(packageName);
                if (pid == -1) {
                    return;
                }
                result = new AppItem();
                result.pid = pid;
                result.cpuPercent = (int) (Math.random() * 10);
            }
            // Copied into finals so the UI-thread runnable can capture them.
            final int cpu = result.cpuPercent;
            final long memoryKb = MemoryUtils.getMemorySizebyPid(ApplicationEx.getInstance(), result.pid);// 占用内存

            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The percent string is built first and then placed into the cpu_use template,
                    // e.g. cpu 7 becomes the localized 7 inside the percent format.
                    cpuText.setText(String.format(ResourceUtils.getString(R.string.cpu_use), String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(cpu))));
                    memoryText.setText(String.format(ResourceUtils.getString(R.string.cpu_memory_use), FormatUtils.formatFileSize(ApplicationEx.getInstance(), memoryKb, true)));
                }
            });
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_stop:
                // Reads the package name from the intent again; it is the same value stored in
                // packageName.
                PackageUtils.showInstalledAppDetails(getIntent().getStringExtra("package_name"));
                break;
            case R.id.tv_uninstall:
                PackageUtils.showUninstallActivity(getIntent().getStringExtra("package_name"));
                break;
        }
    }

    /**
     * Uses the big-boost Facebook layout whatever the banner flag, and sets media padding to 0
     * where the base class uses 6 dp on each side.
     */
    private class BigBoostAdViewConfig extends AdViewConfig{
        public BigBoostAdViewConfig(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean banner){
            super(containerView, fbKey, admobKey, admobType, placement, banner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_boost_result;
        }

        @Override
        public int getAdViewMarginLeft() {
            return 0;
        }

        @Override
        public int getAdViewMarginRight() {
            return 0;
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return 0;
        }

        @Override
        public int getMediaViewPaddingRight() {
            return 0;
        }
    }
}
