/*
 * Runs a home-screen card page that shows storage use as a circular bar plus ROM and SD card bars,
 * along with a live list of the apps using the most CPU, and switches between a yellow junk look
 * and a green optimal look. doInit builds the views inside a MainPageScrollView, creates the ad
 * loader and click handlers, and when the page is visible plays the entry animations and starts a
 * 5-second refresh that hands CPU data to the UI thread. refreshState runs on init, on resume and
 * on LongHolder events; it uses isOptimal and a stored previous status to choose the look, and
 * animates from yellow to green only when the state has just become optimal. Scroll snaps start or
 * stop the CPU refresh and can trigger an ad load, while hiding the page stops the refresh and
 * destroying it removes the task.
 */
package wolf.turbo.maxboost.security.booster.home.clean;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.ads.AdViewConfig;
import wolf.turbo.maxboost.security.booster.ads.AdViewManager;
import wolf.turbo.maxboost.security.booster.activity.CpuUsageListActivity;
import wolf.turbo.maxboost.security.booster.activity.JunkCleanActivity;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.FontManager;
import wolf.turbo.maxboost.security.booster.applock.JunkPreScanManager;
import wolf.turbo.maxboost.security.booster.applock.ServerConfigManager;
import wolf.turbo.maxboost.security.booster.d.a.PackageFilter;
import wolf.turbo.maxboost.security.booster.home.base.BasePage;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.holder.LongHolder;
import wolf.turbo.maxboost.security.booster.model.pojo.AppItem;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.util.Analytics;
import wolf.turbo.maxboost.security.booster.util.DateUtils;
import wolf.turbo.maxboost.security.booster.util.DefaultLockedApps;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;
import wolf.turbo.maxboost.security.booster.util.ProcessHelper;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.view.CircleProgressBar;
import wolf.turbo.maxboost.security.booster.view.MainPageScrollView;

public class CleanCardPage extends BasePage implements View.OnClickListener, MainPageScrollView.OnScrollListener {
    /**
     * Created in initAd; refreshed on scroll, and in becomeVisible when the card was last snapped
     * down.
     */
    private AdViewManager adLoader;
    /**
     * Set to true by a suctionType 4 snap and to false by a suctionType 3 snap; becomeVisible only
     * refreshes the ad and restarts the CPU task while this is true.
     */
    private boolean scrolledDown;
    /**
     * Set by CleanCardAdView.onAdShow; once true, scrolling no longer requests ads.
     */
    private boolean adShown;
    /**
     * Tells whether refreshTask is currently scheduled, so start and stop are idempotent; every
     * read and write happens inside a synchronized block on refreshTask.
     */
    private AtomicBoolean refreshScheduled = new AtomicBoolean(false);
    TextView storagePercentView;
    TextView circleStorageValue;
    CircleProgressBar storageCircleBar;
    TextView romValueView;
    ProgressBar romProgressBar;
    TextView sdcardValueView;
    ProgressBar sdcardProgressBar;
    TextView junkCleanButton;
    /**
     * Copy of the clean button inside cleanCardRoot; every text change to junkCleanButton is
     * repeated here so the two always show the same label.
     */
    TextView junkCleanButtonStub;
    /**
     * Inflated on its own and passed to scrollView.prepareContent; the card views it holds are
     * looked up through it, while the others come from the page's findViewById.
     */
    private ViewGroup cleanCardRoot;
    private MainPageScrollView scrollView;
    /**
     * Scheduled every 5000 ms by startRefreshTask; each run builds a new filtered list and posts
     * it to updateTopApps through runOnUiThread.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            final List<AppItem> apps = ProcessHelper.getRealTimeCpuUsageList(15, true);
            List<String> decodedPackages = PackageFilter.decodedPackages;
            // Skip filtered packages and the "top" process itself
            for (int i = apps.size() - 1; i >= 0; i--) {
                // The loop runs from the last index down, so removing an entry only shifts entries
                // that have already been checked.
                AppItem app = apps.get(i);
                if (decodedPackages.contains(app.packageName) || app.packageName.equals("top"))
                    apps.remove(app);
            }
            // The list is final, so the posted runnable can capture it; it is applied on the UI
            // thread because updateTopApps changes views.
            TaskScheduler.runOnUiThread(

                    new Runnable() {
                        @Override
                        public void run() {
                            updateTopApps(apps);
                        }
                    }
            );
        }
    };

    public CleanCardPage(Activity activity, int layoutId, boolean isInit) {
        super(activity, layoutId, isInit);
    }

    /**
     * initViews has to run first, because bindClickListeners and the animations use cleanCardRoot
     * and the view fields that it sets.
     */
    @Override
    protected void doInit() {
        initViews();
        initAd();
        bindClickListeners();
        // The animations and the CPU refresh only start here if the page is already visible;
        // otherwise becomeVisible and onScroll start them later.
        if (visible) {
            if (shouldPlayAnimation()) {
                playStorageAnimations();

            }
            startRefreshTask();
        }
    }

    @Override
    public void onClick(View v) {
        // Each click path passes its own parent_type tag to the opened screen, so the destination
        // can tell which card element was tapped.
        switch (v.getId()) {

            case R.id.ll_card_cpu_info:
            case R.id.tv_cpu_usage_view:
                openCpuUsagePage("实时cpu-从主页卡片进入");
                break;
            case R.id.layout_storage_circle:
                openJunkCleanPage("垃圾清理-首页-圆形进度条");
                break;
            case R.id.ll_card_storage_space:
                openJunkCleanPage("垃圾清理-首页-柱状进度条");
                break;
            case R.id.tv_junk_clean_button:
                openJunkCleanPage("垃圾清理-首页-清理按钮");
                break;
            default:
                break;

        }
    }

    @Override
    public void pageOnResume() {
        super.pageOnResume();
        // Before init the view fields are still null, so refreshState is skipped.
        if (didInit()) {
            refreshState();
        }
    }


    @Override
    public void becomeVisible() {
        super.becomeVisible();
        if (didInit()) {
            // The ad refresh and CPU polling only resume if the card was left snapped down; a card
            // that is scrolled up stays idle until the next down snap.
            if (scrolledDown) {

                adLoader.refreshAD();
                startRefreshTask();
            }
            if (shouldPlayAnimation()) {
                playStorageAnimations();
            }
        }
    }

    @Override
    public void becomeInVisible() {
        super.becomeInVisible();
        // Clears refreshScheduled along with removing the task, so a later startRefreshTask
        // schedules it again.
        stopRefreshTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the scheduled refresh so it stops posting updates to this page's views.
        TaskScheduler.removeScheduledTask(refreshTask);
    }

    /**
     * The holder's value is never read; every LongHolder event just recomputes the storage and
     * junk state.
     */
    public void onEventMainThread(LongHolder holder) {
        refreshState();

    }

    /**
     * Only sets fonts, despite the name: it applies FontManager to text views in the page view and
     * to the storage and CPU sub-cards. The lookups are scoped to each sub-card container because
     * both contain an R.id.tv_card_title.
     */
    private void setupListeners() {
        FontManager.setFontTypeTransation(getView(),
                new int[]{R.id.tv_storage_percent,
                R.id.tv_circle_storage_title,
                R.id.tv_circle_storage_value,
                R.id.tv_junk_clean_button});


        if (cleanCardRoot != null) {
            FontManager.setFontTypeTransation(cleanCardRoot.findViewById(R.id.ll_card_storage_space)
                    , new int[]{R.id.tv_card_title, R.id.tv_rom_value, R.id.tv_rom_action, R.id.tv_sdcard_action}
            );
            FontManager.setFontTypeTransation(cleanCardRoot.findViewById(R.id.ll_card_cpu_info),
                    new int[]{R.id.tv_card_title, R.id.tv_line_high, R.id.tv_line_low, R.id.tv_usage_first,
                    R.id.tv_usage_second, R.id.tv_usage_third, R.id.tv_cpu_usage, R.id.tv_cpu_usage_view});
        }
    }

    /**
     * The steps run in order: attach the scroll listener, inflate the card, size the stub and
     * wrapper from DefaultLockedApps, give the content to scrollView, connect stub ids to the real
     * views, then cache the view fields. refreshState comes last because it reads every one of
     * those fields.
     */
    private void initViews() {
        scrollView = findViewById(MainPageScrollView.class, R.id.view_suction_card_view);
        scrollView.setListener(this);
        cleanCardRoot = (ViewGroup) LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.layout_clean_card_root, null);
        // The stub height and wrapper minimum height come from DefaultLockedApps, so the card
        // layout lines up with the values the scroll view is set up with.
        LinearLayout.LayoutParams stubParam = (LinearLayout.LayoutParams) cleanCardRoot.findViewById(R.id.layout_stub).getLayoutParams();
        stubParam.height = DefaultLockedApps.cardStubHeight;
        cleanCardRoot.findViewById(R.id.layout_stub).setLayoutParams(stubParam);
        ((LinearLayout) cleanCardRoot.findViewById(R.id.layout_card_wrapper)).setMinimumHeight(DefaultLockedApps.cardMinHeight);
        scrollView.prepareContent(activityRef.get(), cleanCardRoot);
        scrollView.setShadowBrotherView(findViewById(R.id.shadow_brother_view));
        // Each stub id inside cleanCardRoot is mapped to its real counterpart in the page view;
        // the double-brace form builds the HashMap as an anonymous subclass.
        scrollView.bindStubAction(new HashMap<Integer, View>() {{
            put(R.id.layout_storage_circle_stub, findViewById(R.id.layout_storage_circle));
            put(R.id.tv_junk_clean_button_stub, findViewById(R.id.tv_junk_clean_button));
        }});
        junkCleanButton = (TextView) findViewById(R.id.tv_junk_clean_button);
        junkCleanButtonStub = (TextView) cleanCardRoot.findViewById(R.id.tv_junk_clean_button_stub);
        storagePercentView = (TextView) findViewById(R.id.tv_storage_percent);
        circleStorageValue = (TextView) findViewById(R.id.tv_circle_storage_value);
        storageCircleBar = (CircleProgressBar) findViewById(R.id.pb_storage_circle_bar);
        storageCircleBar.setStartAngle(-90);
        storageCircleBar.setClockwise(true);
        romValueView = (TextView) cleanCardRoot.findViewById(R.id.tv_rom_value);
        romProgressBar = (ProgressBar) cleanCardRoot.findViewById(R.id.pb_storage_rom);
        sdcardValueView = (TextView) cleanCardRoot.findViewById(R.id.tv_sdcard_value);
        sdcardProgressBar = (ProgressBar) cleanCardRoot.findViewById(R.id.pb_storage_sdcard);
        // The SD card row is shown only when the external card reports a total size above zero;
        // otherwise it is removed from the layout.
        if (ScreenUtils.getExternalSDCardTotalSize() > 0) {
            cleanCardRoot.findViewById(R.id.layout_storage_sdcard).setVisibility(View.VISIBLE);
        } else {
            cleanCardRoot.findViewById(R.id.layout_storage_sdcard).setVisibility(View.GONE);
        }
        initCpuLabels();
        setupListeners();
        refreshState();
    }

    /**
     * The two guide labels are fixed at 70 and 30 percent. The three usage slots and the CPU
     * header start at 0 until the first refreshTask result arrives.
     */
    private void initCpuLabels() {

        ((TextView) cleanCardRoot.findViewById(R.id.tv_line_high)).setText(String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(70)));
        ((TextView) cleanCardRoot.findViewById(R.id.tv_line_low)).setText(String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(30)));

        ((TextView) cleanCardRoot.findViewById(R.id.tv_usage_first)).setText(String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(0)));
        ((TextView) cleanCardRoot.findViewById(R.id.tv_usage_second)).setText(String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(0)));
        ((TextView) cleanCardRoot.findViewById(R.id.tv_usage_third)).setText(String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(0)));
        ((TextView) cleanCardRoot.findViewById(R.id.tv_cpu_usage)).setText(getCpuUsageText(0));
    }

    /**
     * The header total sums cpuPercent over every entry in the list, not just the three shown.
     * For example, 12, 5 and 3 give "CPU: 20%". A slot with no matching entry keeps its previous
     * icon and value.
     */
    private void updateTopApps(List<AppItem> apps) {
        Logger.debug("cpu-card", "update card view!");
        int sum = 0;
        for (AppItem appItem : apps) sum += appItem.cpuPercent;
        ((TextView) cleanCardRoot.findViewById(R.id.tv_cpu_usage)).setText(getCpuUsageText(sum));
        AppItem item;
        if (apps.size() > 0) {
            item = apps.get(0);
            ImageView iconView = (ImageView) cleanCardRoot.findViewById(R.id.iv_icon_first);
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            iconView.setImageBitmap(PackageUtils.getPackageBitmapIcon(item.packageName));
            ((TextView) cleanCardRoot.findViewById(R.id.tv_usage_first)).setText(String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(item.cpuPercent)));
        }
        if (apps.size() > 1) {
            item = apps.get(1);
            ImageView iconView = (ImageView) cleanCardRoot.findViewById(R.id.iv_icon_second);
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            iconView.setImageBitmap(PackageUtils.getPackageBitmapIcon(item.packageName));
            ((TextView) cleanCardRoot.findViewById(R.id.tv_usage_second)).setText(String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(item.cpuPercent)));

        }
        if (apps.size() > 2) {
            item = apps.get(2);
            ImageView iconView = (ImageView) cleanCardRoot.findViewById(R.id.iv_icon_third);
            iconView.setImageBitmap(PackageUtils.getPackageBitmapIcon(item.packageName));
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            ((TextView) cleanCardRoot.findViewById(R.id.tv_usage_third)).setText(String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(item.cpuPercent)));

        }

    }

    /**
     * Bar progress is the percent truncated by the int cast, while the percent text is rounded:
     * for a storagePercent of 67.8 the circle gets 67 but the label reads 68.
     */
    private void refreshStorageViews() {
        storagePercentView.setText(getStoragePercentText());
        circleStorageValue.setText(getTotalStorageText());
        storageCircleBar.setProgress((int) ScreenUtils.storagePercent());

        romValueView.setText(getRomSizeText());
        romProgressBar.setProgress((int) ScreenUtils.romPercent());
        sdcardValueView.setText(getSdcardSizeText());
        sdcardProgressBar.setProgress((int) ScreenUtils.sdcardPercent());
    }

    /**
     * Yellow look. When the last pre-scan found junk, the button and its stub show pre_clean_desc
     * filled with the formatted size followed by "+"; otherwise they show junk_clean. Ends by
     * refreshing the storage numbers and bars.
     */
    private void showJunkState() {
        romProgressBar.setProgressDrawable(activityRef.get().getResources().getDrawable(R.drawable.drawable_storage_size_bar_yellow));
        sdcardProgressBar.setProgressDrawable(activityRef.get().getResources().getDrawable(R.drawable.drawable_storage_size_bar_yellow));
        storageCircleBar.setCirclePaintColor(ResourceUtils.getColor(R.color.color_FFFFB446));
        junkCleanButton.setBackgroundResource(R.drawable.btn_yellow_selector_round100dp);
        if (JunkPreScanManager.getInstance().getLastPreScanJunkSize() > 0) {
            String desc = FormatUtils.formatFileSize(activityRef.get(), JunkPreScanManager.getInstance().getLastPreScanJunkSize(), true) + "+";
            junkCleanButton.setText(String.format(ResourceUtils.getString(R.string.pre_clean_desc), desc));
            junkCleanButtonStub.setText(String.format(ResourceUtils.getString(R.string.pre_clean_desc), desc));
        } else {
            junkCleanButton.setText(R.string.junk_clean);
            junkCleanButtonStub.setText(R.string.junk_clean);
        }
        refreshStorageViews();
    }

    /**
     * Green look with the optimal label on the button and its stub; ends by refreshing the storage
     * numbers and bars.
     */
    private void showOptimalState() {
        romProgressBar.setProgressDrawable(ResourceUtils.getDrawable(R.drawable.drawable_storage_size_bar_green));

        sdcardProgressBar.setProgressDrawable(ResourceUtils.getDrawable(R.drawable.drawable_storage_size_bar_green));
        storageCircleBar.setCirclePaintColor(ResourceUtils.getColor(R.color.color_FF17E269));
        junkCleanButton.setBackgroundResource(R.drawable.btn_green_selector_round100dp);
        junkCleanButton.setText(R.string.optimal);
        junkCleanButtonStub.setText(R.string.optimal);
        refreshStorageViews();

    }

    private void refreshState() {
        // The hot dot is shown only when the stored feature value is exactly 1.
        findViewById(R.id.tv_hotDot_clean).setVisibility(1 == AppPrefs.getInt("last_hot_dot_feature", 0) ? View.VISIBLE : View.GONE);
        // There are three cases: optimal now after a non-optimal previous status plays the
        // animated transition, optimal now after an optimal previous status draws green directly,
        // and not optimal draws yellow. For example, with no pre-scanned junk, a clean 10 minutes
        // ago and a stored false, the transition plays and true is stored, so the next call draws
        // green without animation.
        if (isOptimal()) {
            if (!AppPrefs.getBoolean("last_junk_clean_status", false)) {
                playCleanTransition();

            } else {
                showOptimalState();

            }
        } else {
            showJunkState();
        }
        // isOptimal is evaluated again here rather than reusing the value above; it depends on the
        // current time and stored prefs.
        AppPrefs.setBoolean("last_junk_clean_status", isOptimal());


    }


    /**
     * Attaches the ad config to this page's view; after a click on the ad the loader refreshes.
     */
    private void initAd() {
        adLoader = new AdViewManager(
                new CleanCardAdView(
                        getView(),
                        "",
                        "ca-app-pub-0000000000000000/0000000000",
                        2, ""
                        , false));
        adLoader.setRefreshWhenClicked(true);

    }

    /**
     * Two targets are in the page view and three are in cleanCardRoot; every one of them goes to
     * onClick.
     */
    private void bindClickListeners() {
        findViewById(R.id.tv_junk_clean_button).setOnClickListener(this);
        findViewById(R.id.layout_storage_circle).setOnClickListener(this);
        cleanCardRoot.findViewById(R.id.ll_card_storage_space).setOnClickListener(this);
        cleanCardRoot.findViewById(R.id.ll_card_cpu_info).setOnClickListener(this);
        cleanCardRoot.findViewById(R.id.tv_cpu_usage_view).setOnClickListener(this);
    }

    private void openJunkCleanPage(final String parentType) {
        // The activity starts 200 ms after the tap on the UI thread, and the caller's tag travels
        // as the "parent_type" extra.
        TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
            @Override
            public void run() {
                final Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), JunkCleanActivity.class);
                intent.putExtra("parent_type", parentType);
                activityRef.get().startActivity(intent);

            }


        });


    }

    /**
     * Same delayed start as openJunkCleanPage, plus a "back_to_main" extra set to true.
     */
    private void openCpuUsagePage(final String parentType) {
        TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
            @Override
            public void run() {
                final Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), CpuUsageListActivity.class);
                intent.putExtra("parent_type", parentType);
                intent.putExtra("back_to_main", true);
                activityRef.get().startActivity(intent);

            }


        });
    }

    private String getStoragePercentText() {
        // "%.0f" rounds to a whole number, so 67.8 becomes "68", which is then put into the
        // format_percent resource string.
        String percent = String.format("%.0f", ScreenUtils.storagePercent());
        return String.format(ResourceUtils.getString(R.string.format_percent), percent);
    }

    /**
     * Used space is total minus available for each volume, and both volumes are added. For
     * example, 64 GB of ROM with 20 GB free and no SD card gives used 44 GB of 64 GB total.
     */
    private String getTotalStorageText() {
        long totalRom = ScreenUtils.getTotalRomSize();
        long usedRom = totalRom - ScreenUtils.getAvailableRomSize();
        long totalSdcard = ScreenUtils.getExternalSDCardTotalSize();
        long usedSdcard = totalSdcard - ScreenUtils.getExternalSDCardFressSize();
        String used = FormatUtils.formatFileSize(activityRef.get(), usedRom + usedSdcard, true, "0B") + " / " +
                FormatUtils.formatFileSize(activityRef.get(), totalRom + totalSdcard, true, "0B");
        return used;
    }


    /**
     * Only the used part, from index 0 up to the length of the formatted used size, gets the span,
     * so in "44 GB / 64 GB" just "44 GB" is coloured. The ClickableSpan only serves to style the
     * text through updateDrawState; its onClick does nothing and the underline is turned off.
     */
    private SpannableString getRomSizeText() {
        long totalRom = ScreenUtils.getTotalRomSize();
        long usedRom = totalRom - ScreenUtils.getAvailableRomSize();
        final String used = FormatUtils.formatFileSize(activityRef.get(), usedRom, true, "0B") + " / " +
                FormatUtils.formatFileSize(activityRef.get(), totalRom, true, "0B");
        final int color = pickStorageColor(ScreenUtils.storagePercent());
        SpannableString spannedText = new SpannableString(used);
        spannedText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        }, 0, FormatUtils.formatFileSize(activityRef.get(), usedRom, true, "0B").length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannedText;

    }

    /**
     * Same layout as getRomSizeText but for the external SD card; the colour is again based on the
     * overall optimal state.
     */
    private SpannableString getSdcardSizeText() {
        long totalSdcard = ScreenUtils.getExternalSDCardTotalSize();
        long usedSdcard = totalSdcard - ScreenUtils.getExternalSDCardFressSize();

        final String used = FormatUtils.formatFileSize(activityRef.get(), usedSdcard, true, "0B") + " / " +
                FormatUtils.formatFileSize(activityRef.get(), totalSdcard, true, "0B");
        final int color = pickStorageColor(ScreenUtils.storagePercent());
        SpannableString spannedText = new SpannableString(used);
        spannedText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        }, 0, FormatUtils.formatFileSize(activityRef.get(), usedSdcard, true, "0B").length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannedText;

    }

    /**
     * The coloured span starts right after the "CPU: " prefix and runs to the end, so only the
     * percentage is green. For example, a usage of 20 gives "CPU: " plus the format_percent text
     * for 20.
     */
    private SpannableString getCpuUsageText(final int usage) {
        String usageText = "CPU: " + String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(usage));
        final int color = ResourceUtils.getColor(R.color.color_FF00C858);
        SpannableString spannedText = new SpannableString(usageText);
        spannedText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        }, "CPU: ".length(), usageText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannedText;

    }

    /**
     * Green when isOptimal holds, yellow otherwise; these are the same two colours the state
     * methods use for the circle.
     */
    private int pickStorageColor(double storagePercent) {
        return isOptimal() ?
                activityRef.get().getResources().getColor(R.color.color_FF17E269) :
                activityRef.get().getResources().getColor(R.color.color_FFFFB446);
    }

    /**
     * Optimal requires that the last pre-scan found no junk and that a full or a half clean
     * happened within the last 120 minutes (7,200,000 ms). For example, with junk size 0, a full
     * clean 3 hours ago and a half clean 30 minutes ago, the result is true; any positive junk
     * size makes it false.
     */
    public static boolean isOptimal() {
        return JunkPreScanManager.getInstance().getLastPreScanJunkSize() <= 0 && (System.currentTimeMillis() - AppPrefs.getLong("last_junk_clean", 0) < 120 * 60 * 1000 || System.currentTimeMillis() - AppPrefs.getLong("last_half_junk_clean", 0) < 120 * 60 * 1000);
    }

    /**
     * The animations play if they have not run today according to the stored timestamp, or if they
     * have not run yet in this process.
     */
    private boolean shouldPlayAnimation() {
        return !DateUtils.isToday(AppPrefs.getLong("last_junk_clean_page_animation_time", 0)) || !animationPlayed;
    }

    /**
     * Static, so it is shared by every CleanCardPage in the process; once set, the animation stays
     * skipped for the rest of the day even on a new page instance.
     */
    static boolean animationPlayed = false;

    /**
     * The circle is reset to 0 before the target is set, so it grows from empty. The bars are
     * driven through their "progress" property from 0 over 1000 ms. The stored time and the static
     * flag are updated so shouldPlayAnimation returns false for the rest of the day.
     */
    private void playStorageAnimations() {
        int percent = (int) ScreenUtils.storagePercent();
        storageCircleBar.setProgressAnim(0);
        storageCircleBar.setProgressAnim(percent);
        storageCircleBar.setAnimationDuration(1000);
        storageCircleBar.startCustomAnimation();

        //rom
        percent = (int) ScreenUtils.romPercent();
        ObjectAnimator anim = ObjectAnimator.ofInt(romProgressBar, "progress", 0, percent);
        anim.setDuration(1000);
        anim.start();

        //sd
        percent = (int) ScreenUtils.sdcardPercent();
        anim = ObjectAnimator.ofInt(sdcardProgressBar, "progress", 0, percent);
        anim.setDuration(1000);
        anim.start();
        AppPrefs.setLong("last_junk_clean_page_animation_time", System.currentTimeMillis());
        animationPlayed = true;
    }


    /**
     * Starts three animations together: the circle colour and fill, the button background and
     * label, and the two bars; each lasts 3000 ms in total.
     */
    private void playCleanTransition() {
        animateCircleColor();
        animateCleanButton();
        animateProgressBars();

    }

    private void animateCleanButton() {


        TransitionDrawable transitionDrawable = (TransitionDrawable) ResourceUtils.getDrawable(R.transition.clean_btn_bg_transition);
        // Before Jelly Bean only setBackgroundDrawable exists; later versions use setBackground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            junkCleanButton.setBackgroundDrawable(transitionDrawable);
        } else {
            junkCleanButton.setBackground(transitionDrawable);
        }
        transitionDrawable.startTransition(3000);
        // Animating alpha from 1.0 to 1.0 changes nothing visible; it works as a 3000 ms animator
        // whose start callback switches the labels to optimal.
        ObjectAnimator transAnimator = ObjectAnimator.ofFloat(junkCleanButton, "alpha", 1.0f, 1.0f);
        transAnimator.setDuration(3000);
        transAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                junkCleanButton.setText(R.string.optimal);
                junkCleanButtonStub.setText(R.string.optimal);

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
        transAnimator.start();

    }

    /**
     * The colour fades from yellow to green over 3000 ms. Meanwhile the fill drains to 0 in 1000
     * ms and then refills to the current percent in 2000 ms, so both finish together.
     */
    private void animateCircleColor() {
        int fromColor = ResourceUtils.getColor(R.color.color_FFFFB446);
        int toColor = ResourceUtils.getColor(R.color.color_FF17E269);
        ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        colorAnim.setDuration(3000);
        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                storageCircleBar.setCirclePaintColor((int) animation.getAnimatedValue());

            }
        });

        storageCircleBar.setProgressAnim(0);
        storageCircleBar.setAnimationDuration(1000);
        storageCircleBar.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The listener is replaced before the second run starts, so the end of the refill
                // updates the percent and total texts instead of running this refill step again.
                storageCircleBar.setProgressAnim(((int) ScreenUtils.storagePercent()));
                storageCircleBar.setAnimationDuration(2000);
                storageCircleBar.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        storagePercentView.setText(getStoragePercentText());
                        circleStorageValue.setText(getTotalStorageText());
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                storageCircleBar.startCustomAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        colorAnim.start();
        storageCircleBar.startCustomAnimation();

    }

    /**
     * Builds a sequence for one bar: drain from its current progress to 0 in 1000 ms, then fill to
     * the new percent in 2000 ms. For example, a ROM bar at 70 with romPercent 65 goes 70 to 0 to
     * 65 over 3 s. The size text is built before the animation and set only when the set ends.
     */
    private AnimatorSet createBarAnimator(final boolean isRom) {
        ProgressBar bar = isRom ? romProgressBar : sdcardProgressBar;
        final SpannableString storageText = isRom ? getRomSizeText() : getSdcardSizeText();
        int percent = isRom ? (int) ScreenUtils.romPercent() : (int) ScreenUtils.sdcardPercent();
        ObjectAnimator drainAnimator = ObjectAnimator.ofInt(bar, "progress", bar.getProgress(), 0);
        drainAnimator.setDuration(1000);
        ObjectAnimator clearAnimator = ObjectAnimator.ofInt(bar, "progress", 0, percent);
        clearAnimator.setDuration(2000);
        AnimatorSet clearAnimatorSet = new AnimatorSet();
        clearAnimatorSet.play(drainAnimator).before(clearAnimator);
        clearAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                (isRom ? romValueView : sdcardValueView).setText(storageText);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return clearAnimatorSet;
    }

    /**
     * Each bar gets its own TransitionDrawable from a separate getDrawable call, and each fades
     * over 3000 ms to match the 3000 ms drain-and-fill sequence.
     */
    private void animateProgressBars() {
        TransitionDrawable transitionDrawableRom = (TransitionDrawable) ResourceUtils.getDrawable(R.transition.clean_progress_bg_transition);
        romProgressBar.setProgressDrawable(transitionDrawableRom);
        transitionDrawableRom.startTransition(3000);
        TransitionDrawable transitionDrawableSd = (TransitionDrawable) ResourceUtils.getDrawable(R.transition.clean_progress_bg_transition);
        sdcardProgressBar.setProgressDrawable(transitionDrawableSd);
        transitionDrawableSd.startTransition(3000);
        createBarAnimator(true).start();
        createBarAnimator(false).start();
    }


    /**
     * Ad layout settings for this card: 8 dp side margins and 24 dp media padding, both converted
     * with dp2Px. onAdShow also marks the ad as shown for this page.
     */
    private class CleanCardAdView extends AdViewConfig {

        public CleanCardAdView(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean banner) {
            super(containerView, fbKey, admobKey, admobType, placement, banner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_boost_result;
        }

        @Override
        public int getAdViewMarginLeft() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getAdViewMarginRight() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return ScreenUtils.dp2Px(24);

        }

        @Override
        public int getMediaViewPaddingRight() {
            return ScreenUtils.dp2Px(24);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            adShown = true;
        }
    }

    /**
     * The check and the flag update happen in one synchronized block, so calls from scroll, doInit
     * and becomeVisible schedule the task at most once. The first run has no delay and the period
     * is 5000 ms.
     */
    private void startRefreshTask() {
        synchronized (refreshTask) {
            if (!refreshScheduled.get()) {
                refreshScheduled.set(true);
                TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 5 * 1000, refreshTask);
            }

        }
    }

    /**
     * Does nothing if the task is not scheduled, and clears the flag so a later start can
     * reschedule it.
     */
    private void stopRefreshTask() {
        synchronized (refreshTask) {
            if (refreshScheduled.get()) {
                refreshScheduled.set(false);
                TaskScheduler.removeScheduledTask(refreshTask);
            }
        }
    }


    /**
     * Suction types other than 3 and 4 change nothing here. A type 4 event can both request an ad
     * and, when snapping, start the CPU refresh.
     */
    @Override
    public void onScroll(int scrollY, int suctionType, boolean snapping) {
        // Ad loads on scroll need suctionType 4, more than 5 dp of scroll, no ad shown yet and the
        // server switch enabled.
        if (4 == suctionType && scrollY > ScreenUtils.dp2Px(5) && !adShown && ServerConfigManager.getInstance().isMainCleanAdEnable()) {
            adLoader.refreshAD();
        }
        // Only a release that starts a snap changes scrolledDown. The event is logged once for
        // each change into the scrolled-down state.
        if (4 == suctionType && snapping) {
            if (!scrolledDown) {
                Analytics.logEvent("清理主页上滑");
            }
            scrolledDown = true;
            // Safe to repeat on every down snap because startRefreshTask does nothing when the
            // task is already scheduled.
            startRefreshTask();

        } else if (3 == suctionType && snapping) {

            // An up snap stops CPU polling, and becomeVisible will not restart it until the card
            // snaps down again.
            scrolledDown = false;
            stopRefreshTask();

        }


    }

}
