/*
 * Shows the app-lock screen. It scans installed launchable apps and sorts them into three
 * collapsible lists: recommended apps, other apps and a few named system apps. Each row can toggle
 * a lock. Scan results arrive as EventBus events on the main thread, are buffered in listWaitApps
 * and are moved into the backing lists in batches. After each batch, updateUI sorts locked apps
 * first and refreshes the section counts. A lock tap needs a stored password and, on Lollipop and
 * later, stat-access permission; a blocked tap is remembered in pendingLockPackage and replayed
 * from onActivityResult or onPasswordViewHide.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.AppInfoManager;
import wolf.turbo.maxboost.security.booster.applock.FontManager;
import wolf.turbo.maxboost.security.booster.applock.UsageStatsPermissionHelper;
import wolf.turbo.maxboost.security.booster.util.Analytics;
import wolf.turbo.maxboost.security.booster.util.StringUtils;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;
import wolf.turbo.maxboost.security.booster.util.DefaultLockedApps;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;
import wolf.turbo.maxboost.security.booster.model.holder.LockerAppsChangedEvent;
import wolf.turbo.maxboost.security.booster.model.holder.AppScanFinishedEvent;
import wolf.turbo.maxboost.security.booster.model.holder.PermissionRequestedEvent;
import wolf.turbo.maxboost.security.booster.model.holder.IllegalAccessChangedEvent;
import wolf.turbo.maxboost.security.booster.model.holder.CategorizedItem;
import wolf.turbo.maxboost.security.booster.model.dao.LockerAppDao;
import wolf.turbo.maxboost.security.booster.model.dao.IllegalAccessDao;
import wolf.turbo.maxboost.security.booster.model.pojo.IllegalAccessInfo;
import wolf.turbo.maxboost.security.booster.view.ListViewForScrollView;
import wolf.turbo.maxboost.security.booster.view.ViewCache;
import wolf.turbo.maxboost.security.booster.view.dialog.LockerEmailDialog;
import wolf.turbo.maxboost.security.booster.view.dialog.LockerEmailDialog.EmailSetListener;
import wolf.turbo.maxboost.security.booster.password.UnlockTimer;
import wolf.turbo.maxboost.security.booster.password.UnlockTimer.PasswordMode;
import wolf.turbo.maxboost.security.booster.password.UnlockTimer.PasswordType;
import wolf.turbo.maxboost.security.booster.password.UnlockTimer.PasswordViewListener;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import thirdparty.locker.recovery.LockerPreferences;

/**
 * Acts as its own click listener for the section headers, menu, input switch and guide button. It
 * also receives onPasswordViewHide from the UnlockTimer built in initUI and onEmailSetSuc from
 * LockerEmailDialog.
 */
public class ChildLockerActivity extends BaseActivity implements OnClickListener, PasswordViewListener, EmailSetListener {

    private final static String tag = "ChildLockerActivity";

    /**
     * Replaced in onCreate by the caller's "showImportAppList" extra. The guide dialog previews
     * these apps, and the locker-card flows flip the lock on each entry.
     */
    private ArrayList<String> importAppList;
    private UnlockTimer passwordView;

    private EditText filterEdit;

    private ListViewForScrollView listRecommend;
    private ListViewForScrollView listOther;
    private ListViewForScrollView listSys;

    /**
     * Shared by updateUI for all three sections, so every list orders locked apps first and then
     * sorts by cached app name.
     */
    private LockedFirstComparator comparator;

    private List<String> listRecommendApps;
    private List<String> listOtherApps;
    private List<String> listSysApps;

    /**
     * Packages that have arrived from the scan but are not yet classified; flushPendingPackages
     * empties it.
     */
    private List<String> listWaitApps;
    /**
     * Kept equal to listWaitApps.size(), compared against batchSize, and reset to 0 only by
     * flushPendingPackages.
     */
    private int waitAppsCount;

    private Button guideConfirmButton;
    private Dialog guideDialog;

    /**
     * Locked packages shared by all three adapters and the comparator. toggleLockState edits it
     * before the DAO write, so a tap shows in the row and the sort order at once.
     */
    private List<String> lockerAppList;
    private AppListAdapter recommendAdapter;
    private AppListAdapter otherAdapter;
    /**
     * Formats the last illegal-access timestamp shown under each row.
     */
    static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private List<IllegalAccessInfo> illegalAccessInfos;
    private AppListAdapter systemAdapter;

    /**
     * Number of buffered packages that triggers a flush. It starts at 5 and is recomputed from the
     * package count when a scan runs.
     */
    private int batchSize = 5;
    /**
     * Packages already flushed into a section. Later scan events for them are ignored so a package
     * is not listed twice.
     */
    Set<String> processedPackages = new HashSet<String>();
    /**
     * Makes the reload of illegalAccessInfos and its merge into lastIllegalAccessTimes one step,
     * shared by loadAppInfo and onEventAsync.
     */
    private Object illegalAccessLock = new Object();

    // 每个应用最近一次非法访问记录
    // Written on the event thread, read while rows are bound on the UI thread.
    private ConcurrentHashMap<String, Long> lastIllegalAccessTimes = new ConcurrentHashMap<String, Long>();
    private int refreshCount = 0;
    /**
     * Lower-cased filter text; empty means no filtering.
     */
    private String currentSearchText = "";

    /**
     * Set once the first scan has been scheduled. Until then the text watcher skips updateUI, and
     * later loadAppInfo calls do not rescan.
     */
    private boolean dataLoaded = false;
    /**
     * Package whose lock tap was blocked by a missing password or permission; null when nothing is
     * waiting.
     */
    private String pendingLockPackage;

    /**
     * The visibility flags all start false, and changeViewVisible hides the list while the flag is
     * false, so the first click on a section header collapses it.
     */
    private AtomicBoolean otherAppsVisible = new AtomicBoolean(false);
    private AtomicBoolean recommendVisible = new AtomicBoolean(false);
    private AtomicBoolean fromLockerCard = new AtomicBoolean(false);
    private AtomicBoolean isFinishPasswordSettingfromGuideDialog = new AtomicBoolean(false);
    private AtomicBoolean sysVisible = new AtomicBoolean(false);
    /**
     * Request code used when the stat-access settings screen is opened; onActivityResult compares
     * against it.
     */
    private static final int REQ_CODE_USAGE_STATS_PERMISSION = 4096;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_locker);
        app = ApplicationEx.getInstance();
        listRecommendApps = new ArrayList<String>();
        listOtherApps = new ArrayList<String>();
        listSysApps = new ArrayList<String>();
        listWaitApps = new ArrayList<String>();
        lockerAppList = new ArrayList<String>();
        comparator = new LockedFirstComparator();
        importAppList = new ArrayList<String>();
        // Replaces the empty list with the stored lock list so that rows bound before loadAppInfo
        // already show lock state.
        lockerAppList = LockerAppDao.getLockerAppList();

        // The guard prevents double registration; onDestroy unregisters the activity.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initUI();
        bindClickListeners();

        // A false result means no password view is on screen, so apps load immediately. Otherwise
        // loading waits until onPasswordViewHide calls loadAppInfo.
        if (!checkPasswordAndPermission()) {
            loadAppInfo();
        }
        Intent intent = getIntent();
        importAppList = intent.getStringArrayListExtra("showImportAppList");
        // Locker-card flow: the guide dialog appears when no password is stored, or when one is
        // stored and the caller set "main_cardview_open_guide_dialog".
        if (intent.getBooleanExtra("comeFromlockerCard", false)) {

            lockerAppList = LockerAppDao.getLockerAppList();
            fromLockerCard.set(true);
            if (UnlockTimer.isPasswordStored(this)) {
                if (intent.getBooleanExtra("main_cardview_open_guide_dialog", false)) {
                    showGuideDialog();
                }
            } else {// 弹出对话框
                showGuideDialog();
            }
        }
    }

    /**
     * Builds the guide dialog with a row of app icons taken from importAppList, plus a "more" icon
     * when the list is long.
     */
    private void showGuideDialog() {
        View guideView = getLayoutInflater().inflate(R.layout.dialog_locker_guide, null);
        FontManager.setFontTypeTransation(guideView, new int[] { R.id.tv_locker_guide_title, R.id.tv_locker_guide_content });
        guideConfirmButton = (Button) guideView.findViewById(R.id.btn_locker_guide_confirm);
        LinearLayout layout = (LinearLayout) guideView.findViewById(R.id.layout_featrue_fill_locker_apps);
        // At most four apps get their own icon. For example, 4 apps show 4 icons with no "more"
        // icon, while 5 apps show only 3 icons followed by the "more" icon added below.
        for (int i = 0; i < (importAppList.size() > 4 ? 3 : importAppList.size()); i++) {
            RelativeLayout relativeLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_guide_locker_item, null).getRootView();
            ImageView imageView = (ImageView) relativeLayout.getChildAt(0);
            imageView.setImageBitmap(PackageUtils.getPackageBitmapIcon(importAppList.get(i)));
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
            linearParams.rightMargin = ScreenUtils.dp2Px(24);
            relativeLayout.setLayoutParams(linearParams);
            layout.addView(relativeLayout);
        }
        if (importAppList.size() > 4) {
            ImageView imageView = new ImageView(ApplicationEx.getInstance());
            imageView.setBackgroundResource(R.drawable.ico_more);

            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
            linearParams.rightMargin = ScreenUtils.dp2Px(24);
            imageView.setLayoutParams(linearParams);
            layout.addView(imageView);
        }
        guideDialog = new Dialog(this, R.style.dialog);
        // Dismissing the dialog clears fromLockerCard. The confirm handler dismisses it too, then
        // sets the flag again 500 ms later.
        guideDialog.setCanceledOnTouchOutside(true);
        guideDialog.setContentView(guideView);
        guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                fromLockerCard.set(false);
            }
        });
        guideDialog.getWindow().setWindowAnimations(R.style.lokerGuideDialogWindowAnim);// 添加动画
        guideDialog.show();
        // The click reaches onClick's btn_locker_guide_confirm case.
        guideConfirmButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: it first closes a change-password view, then clears focus from
        // the filter box, and only then finishes the activity.
        if (passwordView != null && passwordView.currentMode() == UnlockTimer.PasswordMode.CHANGE_PASSWORD) {
            // When setting password in changing password mode back
            passwordView.hidePasswordView();
            findViewById(R.id.switch_input_panel_ripple).setVisibility(View.GONE);

        } else if (filterEdit.isFocused()) {
            filterEdit.clearFocus();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Runs on return from the stat-access settings screen. The permission is checked
            // again, because the result code does not say whether it was granted.
            if (REQ_CODE_USAGE_STATS_PERMISSION == requestCode) {
                // Card flow: with access and a password, every imported app is flipped. Without a
                // password the set-password view opens, and onPasswordViewHide later finishes the
                // flow.
                if (fromLockerCard.get()) {
                    boolean havePermission = UsageStatsPermissionHelper.isStatAccessPermissionAllow(this, false);
                    if (havePermission) {
                        if (UnlockTimer.isPasswordStored(this)) {
                            // toggleLockState flips rather than sets, so an imported app that is
                            // already locked becomes unlocked.
                            for (int i = 0; i < importAppList.size(); i++) {
                                recommendAdapter.toggleLockState(importAppList.get(i));
                                recommendAdapter.notifyDataSetChanged();
                            }
                            fromLockerCard.set(false);
                        } else {
                            Analytics.logEvent("\u5e94\u7528\u9501-\u6388\u6743-\u6210\u529f");
                            requestPasswordView(PasswordMode.SET_PASSWORD);
                        }
                    } else {
                        // Access was still refused, so the card flow ends without changing any
                        // lock.
                        fromLockerCard.set(false);
                    }
                } else {
                    boolean havePermission = UsageStatsPermissionHelper.isStatAccessPermissionAllow(this, false);
                    // Replays the tap that was blocked for permission. When no password exists
                    // yet, pendingLockPackage is kept so onPasswordViewHide can apply it after the
                    // password is set.
                    if (havePermission && pendingLockPackage != null) {
                        if (UnlockTimer.isPasswordStored(this)) {
                            if (!StringUtils.isEmpty(pendingLockPackage)) {
                                // All adapters share lockerAppList, so the adapter chosen here
                                // only decides which row is redrawn. A package missing from the
                                // recommended list's current items goes to otherAdapter.
                                if (recommendAdapter.items.contains(pendingLockPackage)) {
                                    recommendAdapter.toggleLockState(pendingLockPackage);
                                } else {
                                    otherAdapter.toggleLockState(pendingLockPackage);
                                }
                            }
                            pendingLockPackage = null;
                        } else {
                            Analytics.logEvent("\u5e94\u7528\u9501-\u6388\u6743-\u6210\u529f");
                            requestPasswordView(PasswordMode.SET_PASSWORD);
                        }
                        // Posted whenever access is granted and a package was pending, even if
                        // only the password view was opened.
                        EventBus.getDefault().post(new LockerAppsChangedEvent());
                    }
                }
            } else if (8192 == requestCode) {
                if (RESULT_FIRST_USER == resultCode) {
                    // 进入更改输入密码
                    requestPasswordView(PasswordMode.CHANGE_PASSWORD);
                }
            }

        } catch (Exception e) {
            // Any failure while replaying a result is only logged, and the activity stays open.
            Logger.error(e);
        }
    }

    /**
     * Resets passwordInputStarted and sets the input-switch icon to match UnlockTimer.passwordType
     * before the view is shown in the given mode.
     */
    private void requestPasswordView(PasswordMode mode) {
        UnlockTimer.passwordInputStarted = false;
        if (PasswordType.DIGITS4 == UnlockTimer.passwordType) {
            findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_shoushi);
        } else {
            findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_jianpan);
        }
        passwordView.showPasswordView(mode);
    }

    public void onContainerClicked(View view) {
        // Dropping focus here means a later back press finishes the activity instead of only
        // clearing focus.
        filterEdit.clearFocus();
    }

    public void onMenuClicked(View view) {
        // Opens the menu with request code 8192; onActivityResult handles the reply.
        startActivityForResult(new Intent(ChildLockerActivity.this, ChildLockerMenuActivity.class), 8192);
    }

    private void initUI() {
        filterEdit = (EditText) findViewById(R.id.et_app_filter);
        listRecommend = (ListViewForScrollView) findViewById(R.id.recomendgamelist);
        listOther = (ListViewForScrollView) findViewById(R.id.otherappsList);
        listSys = (ListViewForScrollView) findViewById(R.id.system_app_list);
        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[] { R.id.tv_locker_title, R.id.tv_important_app, R.id.tv_app_others, R.id.tv_app_sys });

        // Each adapter starts with the backing list itself, not a copy, so packages added by
        // flushPendingPackages appear without reassigning items. Type 2, used for the system list,
        // makes a lock tap require an email address first.
        recommendAdapter = new AppListAdapter(this, listRecommend, listRecommendApps, 1);
        listRecommend.setAdapter(recommendAdapter);
        otherAdapter = new AppListAdapter(this, listOther, listOtherApps, 3);
        listOther.setAdapter(otherAdapter);
        systemAdapter = new AppListAdapter(this, listSys, listSysApps, 2);
        listSys.setAdapter(systemAdapter);

        // The password view reports back through onPasswordViewHide because this activity is
        // passed as its listener.
        passwordView = new UnlockTimer(this, this);
        setPageTitle(R.string.page_app_locker);
        findViewById(ImageView.class, R.id.img_right_titile).setBackgroundResource(R.drawable.ic_settings);

        filterEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Concatenating with "" turns the CharSequence into a String before lower-casing,
                // so matching ignores case.
                currentSearchText = ("" + s).toLowerCase();
                // Every keystroke rebuilds each adapter's items from the full backing list.
                // Clearing the text points the adapters back at the backing lists themselves.
                recommendAdapter.items = filterByKeyword(listRecommendApps);
                otherAdapter.items = filterByKeyword(listOtherApps);
                systemAdapter.items = filterByKeyword(listSysApps);
                // Before the scan is scheduled there is nothing to sort or count. The first flush
                // after loading calls updateUI instead.
                if (dataLoaded)
                    updateUI();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void bindClickListeners() {
        // The menu icon, the input switch and the three section headers all route to onClick; the
        // guide button is bound separately in showGuideDialog.
        bindClicks(new int[] { R.id.img_right_titile, R.id.switch_input_panel, R.id.otherapps, R.id.recommendgames, R.id.system_apps }, this);
    }

    /**
     * Returns true when a password view has been shown, or the result of showPasswordView for
     * log-in. It returns false only when no password is stored and set-password cannot be offered,
     * either before KitKat or without stat access.
     */
    private boolean checkPasswordAndPermission() {
        boolean isReady = true;
        if (UnlockTimer.isPasswordStored(this)) {
            Log.d("pwd", "password isn't empty, have to log in...");
            isReady = passwordView.showPasswordView(PasswordMode.LOG_IN);
        } else {
            // Example: with no password, on KitKat or later and with access granted, the
            // set-password view opens and the result is true. Without access the result is false,
            // and onCreate loads the lists at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && UsageStatsPermissionHelper.isStatAccessPermissionAllow(this, true)) {
                passwordView.showPasswordView(PasswordMode.SET_PASSWORD);
            } else {
                isReady = false;
            }
        }
        return isReady;
    }

    /**
     * Matches cached app names case-insensitively by substring; for instance "cam" keeps a package
     * named "Camera". With no filter text it returns src itself, so updateUI's sort then reorders
     * the backing list directly.
     */
    private List<String> filterByKeyword(List<String> src) {
        if (!StringUtils.isEmpty(currentSearchText)) {
            List<String> results = new ArrayList<String>();
            for (String packageName : src) {
                String appName = AppInfoManager.getInstance().getAppNameFromCache(packageName);
                if (appName.toLowerCase().contains(currentSearchText)) {
                    results.add(packageName);
                }
            }
            return results;
        } else {
            return src;
        }
    }

    /**
     * Returns true when a lock tap may proceed. Before Lollipop only a stored password is needed:
     * without one, the tap is remembered (outside the card flow) and set-password opens. On
     * Lollipop and later only stat access is checked. Outside the card flow, a missing permission
     * opens the settings request; inside the card flow the method just returns false. Callers pass
     * "" to trigger these prompts without a particular package.
     */
    private boolean checkStatPermission(String packageName) {
        boolean isAllowStatAccess = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (!UnlockTimer.isPasswordStored(this)) {
                if (!fromLockerCard.get()) {
                    pendingLockPackage = packageName;
                }
                requestPasswordView(PasswordMode.SET_PASSWORD);
                isAllowStatAccess = false;
            }
        } else {
            if (!UsageStatsPermissionHelper.isStatAccessPermissionAllow(this, true)) {
                if (fromLockerCard.get()) {
                    isAllowStatAccess = false;
                } else {

                    Analytics.onStartSession(ApplicationEx.getInstance());
                    Analytics.logEvent("\u5e94\u7528\u9501-\u6388\u6743");
                    Analytics.onEndSession(ApplicationEx.getInstance());

                    UsageStatsPermissionHelper.requestStatAccessPermission(this);
                    isAllowStatAccess = false;
                }
            }
        }

        return isAllowStatAccess;
    }

    /**
     * Reveals the menu icon and announces the lock list when a password exists. The scan itself
     * runs only on the first call, guarded by dataLoaded, after the lists are cleared and lock and
     * illegal-access data are reloaded.
     */
    private void loadAppInfo() {
        if (UnlockTimer.isPasswordStored(this)) {
            findViewById(R.id.img_right_titile).setVisibility(View.VISIBLE);
            EventBus.getDefault().post(new LockerAppsChangedEvent());
        }
        if (!dataLoaded) {
            processedPackages.clear();
            listRecommendApps.clear();
            listOtherApps.clear();
            listSysApps.clear();

            lockerAppList = LockerAppDao.getLockerAppList();

            synchronized (illegalAccessLock) {
                illegalAccessInfos = IllegalAccessDao.getIllegalAccessInfoList();
                updateIllegalAccessTimes();
            }

            scheduleAppScan();
            dataLoaded = true;
        }
    }

    /**
     * For each section, an empty item list hides the header. Otherwise the items are sorted
     * locked-first and the count is shown in locale format. The recommended list is always
     * notified; the other two are notified after all headers are set.
     */
    private void updateUI() {
        Logger.d("ChildLockerActivity", "updateUI start");
        if (recommendAdapter.items.size() == 0) {
            findViewById(R.id.recommendgames).setVisibility(View.GONE);
        } else {
            findViewById(R.id.recommendgames).setVisibility(View.VISIBLE);
            Collections.sort(recommendAdapter.items, comparator);
            findViewById(TextView.class, R.id.tv_recommendgamescount).setText(FormatUtils.formatLocaleInteger(recommendAdapter.items.size()));
        }
        recommendAdapter.notifyDataSetChanged();

        if (otherAdapter.items.size() == 0) {
            findViewById(R.id.otherapps).setVisibility(View.GONE);

        } else {
            findViewById(R.id.otherapps).setVisibility(View.VISIBLE);
            Collections.sort(otherAdapter.items, comparator);
            findViewById(TextView.class, R.id.tv_otherAppCount).setText(FormatUtils.formatLocaleInteger(otherAdapter.items.size()));
        }
        if (systemAdapter.items.size() == 0) {
            findViewById(R.id.system_apps).setVisibility(View.GONE);
        } else {
            findViewById(R.id.system_apps).setVisibility(View.VISIBLE);
            Collections.sort(systemAdapter.items, comparator);
            findViewById(TextView.class, R.id.tv_sys_app_count).setText(FormatUtils.formatLocaleInteger(systemAdapter.items.size()));
        }
        otherAdapter.notifyDataSetChanged();
        systemAdapter.notifyDataSetChanged();
        refreshCount = 0;

        Logger.d("ChildLockerActivity", "updateUI end");
    }

    /**
     * Keeps the newest timestamp per package and never removes entries. Example: records (a, 100),
     * (a, 250), (a, 180) leave a mapped to 250.
     */
    private void updateIllegalAccessTimes() {
        for (IllegalAccessInfo info : illegalAccessInfos) {
            if (lastIllegalAccessTimes.containsKey(info.packageName)) {
                long latestTimestamp = lastIllegalAccessTimes.get(info.packageName);
                if (info.timeStamp > latestTimestamp) {
                    lastIllegalAccessTimes.put(info.packageName, info.timeStamp);
                }
            } else {
                lastIllegalAccessTimes.put(info.packageName, info.timeStamp);
            }
        }
    }

    /**
     * EventBus calls onEventAsync off the main thread, so the reload and merge are done under
     * illegalAccessLock. Rows bound later read the new times.
     */
    public void onEventAsync(IllegalAccessChangedEvent event) {
        synchronized (illegalAccessLock) {
            illegalAccessInfos = IllegalAccessDao.getIllegalAccessInfoList();
            updateIllegalAccessTimes();
        }
    }

    /**
     * Buffers each scanned package and flushes after batchSize arrivals so the lists are re-sorted
     * in steps, not on every event. Only packages already flushed are skipped.
     */
    public void onEventMainThread(CategorizedItem event) {
        if (isFinishing()) {
            return;
        }
        if (processedPackages.contains(event.title)) {
            return;
        }

        // Only these four system packages go to the system list. Any other system app is buffered
        // and classified like a user app.
        if (event.category == CategorizedItem.Category.SYS) {
            if (event.title.equals("com.android.systemui") || event.title.equals("com.android.dialer") || event.title.equals("com.android.settings")
                    || event.title.equals("com.android.packageinstaller")) {
                listSysApps.add(event.title);
            }
        }
        listWaitApps.add(event.title);

        waitAppsCount++;

        if (waitAppsCount >= batchSize) {
            flushPendingPackages();
            updateUI();
        }
    }

    /**
     * Flushes the last partial batch once the scan reports that it has finished.
     */
    public void onEventMainThread(AppScanFinishedEvent event) {
        if (isFinishing()) {
            return;
        }

        if (waitAppsCount > 0) {
            flushPendingPackages();
            updateUI();
        }
    }

    /**
     * Packages already in the system list are only marked as processed. The rest go to the
     * recommended list when DefaultLockedApps names them, and to the other list otherwise.
     */
    private void flushPendingPackages() {
        for (int i = 0; i < listWaitApps.size(); i++) {
            String packageName = listWaitApps.get(i);
            if (!listSysApps.contains(packageName)) {
                if (DefaultLockedApps.packageNames.contains(packageName)) {
                    listRecommendApps.add(packageName);
                } else {
                    listOtherApps.add(packageName);
                    Log.d("app", packageName);
                }
            }
            processedPackages.add(packageName);
        }

        listWaitApps.clear();
        waitAppsCount = 0;
    }

    /**
     * After a 500 ms delay, lists packages and posts one CategorizedItem per package. Packages
     * without a launch intent and this app itself are skipped.
     */
    private void scheduleAppScan() {
        TaskScheduler.schedule(500L, new Runnable() {

            @Override
            public void run() {
                Logger.d(tag, "start parseApps");
                List<PackageInfo> packages = AppInfoManager.getInstance().getPackageInfoList(false);
                // Roughly 30 flushes per scan, never batches under 5. For example, 300 packages
                // give batches of 10, while 90 give max(3, 5) = 5.
                batchSize = Math.max(packages.size() / 30, 5);
                // The loop stops queuing work once the activity is finishing.
                for (int i = 0; i < packages.size() && !isFinishing(); i++) {

                    final PackageInfo p = packages.get(i);
                    final String packageName = p.packageName;

                    // if app can run
                    if (getPackageManager().getLaunchIntentForPackage(p.packageName) == null) {
                        continue;
                    }
                    // ignore self
                    if (p.packageName.equals(getPackageName())) {
                        continue;
                    }
                    TaskScheduler.scheduleInQueue(new Runnable() {
                        public void run() {
                            // is system app
                            if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                                EventBus.getDefault().post(new CategorizedItem(packageName, CategorizedItem.Category.SYS));
                            } else {
                                EventBus.getDefault().post(new CategorizedItem(packageName, CategorizedItem.Category.NOTDECISION));
                            }
                        }
                    });

                }
                // Queued after the per-package tasks, so onEventMainThread(AppScanFinishedEvent)
                // can flush whatever is left in the buffer.
                TaskScheduler.scheduleInQueue(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new AppScanFinishedEvent());
                    }
                });

                Logger.d(tag, "end parseApps");
            }
        });

    }

    /**
     * The flag records the next action rather than the current state: while it is false the list
     * is hidden with the arrow at 0 degrees; while it is true the list is shown with the arrow at
     * 180 degrees.
     */
    public void changeViewVisible(ListView list, ImageView img, AtomicBoolean isVisible) {
        if (!isVisible.get()) {
            list.setVisibility(View.GONE);
            img.setRotation(0f);
            isVisible.set(true);

        } else {

            img.setRotation(180f);
            list.setVisibility(View.VISIBLE);
            isVisible.set(false);
        }
    }


    // 内嵌适配器
    private class AppListAdapter extends BaseAdapter {
        /**
         * Used by refreshPackageRow to find a row's child view.
         */
        private ListView listView;
        /**
         * Either a backing list from the activity or a filtered copy from filterByKeyword.
         * Positions in getView and the click handlers index into it.
         */
        private List<String> items;
        /**
         * 1 = recommended, 2 = system, 3 = other. Only the value 2 changes behaviour, by requiring
         * an email before locking.
         */
        private int listType;

        public AppListAdapter(Context context, ListView listView, List<String> items, int type) {
            super();
            this.listView = listView;
            this.items = items;
            this.listType = type;
        }

        /**
         * Rebinds one row in place instead of notifying the whole adapter. The item's position is
         * used as a child index of the ListView, and nothing happens when the package is not in
         * items or has no child view.
         */
        private void refreshPackageRow(String packageName) {
            int position = -1;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).equals(packageName)) {
                    position = i;
                    break;
                }
            }
            if (position != -1) {
                View view = listView.getChildAt(position);
                if (view != null) {
                    bindItemView(view, position);
                }
            }
        }

        // 对应锁的状态更新
        private void toggleLockState(String packageName) {
            // Flips the package in the shared lockerAppList and redraws its row immediately. The
            // DAO write and the LockerAppsChangedEvent happen later inside a TaskScheduler task.
            // The final flag captures the direction for that task.
            final boolean removing;
            if (lockerAppList.contains(packageName)) {
                lockerAppList.remove(packageName);
                removing = true;
            } else {
                lockerAppList.add(packageName);
                removing = false;
                Analytics.logEvent("\u5e94\u7528\u9501-\u52a0\u9501\u6210\u529f");
            }
            refreshPackageRow(packageName);
            TaskScheduler.run(new Runnable() {
                public void run() {
                    if (removing) {
                        LockerAppDao.removeLockerApp(packageName);
                    } else {
                        LockerAppDao.addLockerApp(packageName);
                    }
                    EventBus.getDefault().post(new LockerAppsChangedEvent());
                }
            });

        }

        /**
         * Fills icon, label, lock image and illegal-access text for the package at position. It
         * stores the position on the lock button, where both click handlers read it.
         */
        private void bindItemView(View view, int position) {
            String packageName = items.get(position);
            // icon
            ((ImageView) ViewCache.get(view, R.id.process_icon)).setImageDrawable(PackageUtils.getPackageIcon(packageName));
            // label
            String label = AppInfoManager.getInstance().getAppNameFromCache(packageName);
            ((TextView) ViewCache.get(view, R.id.tv_processname)).setText(label);
            // add/remove button
            if (lockerAppList.contains(packageName)) {
                ((ImageView) ViewCache.get(view, R.id.addBtn)).setImageResource(R.drawable.app_locked);
            } else {
                ((ImageView) ViewCache.get(view, R.id.addBtn)).setImageResource(R.drawable.app_unlock);
            }

            // 最新的
            if (lastIllegalAccessTimes.containsKey(packageName)) {
                final String ilTimeRemind = getResources().getString(R.string.illegal_access_last_time_info);
                String ilTime = DATE_FORMAT.format(new Date(lastIllegalAccessTimes.get(packageName)));
                ((TextView) ViewCache.get(view, R.id.tv_illegal_access_count)).setText(String.format(ilTimeRemind, ilTime));
            } else {
                ((TextView) ViewCache.get(view, R.id.tv_illegal_access_count)).setText(R.string.no_illegal_access_tips);
            }

            // add/remove button
            ((ImageView) ViewCache.get(view, R.id.addBtn)).setTag(position);
        }

        @Override
        public int getCount() {
            // Reports no rows while the activity is finishing, so no rows are bound during
            // teardown.
            return !isFinishing() ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Listeners are attached only when a row is first inflated. They read the position
            // from the button tag at click time, so recycled rows act on their current package.
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.app_locker_list_item, parent, false);
                FontManager.setFontTypeTransation(view, new int[] { R.id.tv_processname });

                ((ImageView) ViewCache.get(view, R.id.addBtn)).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is refreshed by bindItemView on every bind, so it holds this
                        // row's current index into items.
                        int position = (Integer) v.getTag();
                        final String packageName = items.get(position);
                        if (!lockerAppList.contains(packageName)) {
                            Analytics.logEvent("\u5e94\u7528\u9501-\u52a0\u9501");
                        }
                        if (checkStatPermission(packageName)) {
                            LockerPreferences mPreferences = new LockerPreferences(ApplicationEx.getInstance());
                            String emailAddr = mPreferences.getString(R.string.pref_key_lock_emailaddr);
                            // System-list locks need a stored email address. Without one,
                            // LockerEmailDialog collects it and onEmailSetSuc completes the
                            // toggle.
                            if (2 == listType && StringUtils.isEmpty(emailAddr)) {
                                final LockerEmailDialog mLockerEmailDialog = new LockerEmailDialog(ChildLockerActivity.this);
                                mLockerEmailDialog.setCanceledOnTouchOutside(true);
                                mLockerEmailDialog.setData(packageName);
                                mLockerEmailDialog.setListener(ChildLockerActivity.this);
                                mLockerEmailDialog.getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                                mLockerEmailDialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                mLockerEmailDialog.show();
                            } else {
                                toggleLockState(packageName);
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            pendingLockPackage = packageName;
                            TaskScheduler.scheduleTaskOnUiThread(500L, new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getDefault().post(new PermissionRequestedEvent());
                                }
                            });
                        }
                    }
                });
                ((FrameLayout) ViewCache.get(view, R.id.layout_root)).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The root's click handler looks up the lock button inside the clicked
                        // view and takes the position from that button's tag.
                        int position = (Integer) ((ImageView) ViewCache.get(v, R.id.addBtn)).getTag();
                        String pkgName = items.get(position);
                        // The detail screen opens only for packages with a recorded illegal
                        // access.
                        if (lastIllegalAccessTimes.containsKey(pkgName)) {
                            Intent intent = new Intent(ChildLockerActivity.this, IllegalAccessActivity.class);
                            intent.putExtra("package_name", pkgName);
                            startActivity(intent);
                        }
                    }
                });
            }

            bindItemView(view, position);
            return view;
        }
    }

    @Override
    public void onEmailSetSuc(String pkgName) {
        // The email dialog is only opened for system-list packages, so the toggle is routed to the
        // system adapter.
        systemAdapter.toggleLockState(pkgName);

    }

    /**
     * Runs when the password view closes. It first loads the app lists, then either finishes the
     * locker-card flow or replays a tap that was blocked by the missing password, and finally
     * re-checks permission with an empty package.
     */
    @Override
    public void onPasswordViewHide() {
        findViewById(R.id.img_right_titile).setVisibility(View.VISIBLE);
        loadAppInfo();
        if (fromLockerCard.get()) {
            if (UnlockTimer.isPasswordStored(this)) {
                // Each imported app is flipped, as in onActivityResult, so an already locked app
                // is unlocked.
                for (int i = 0; i < importAppList.size(); i++) {
                    recommendAdapter.toggleLockState(importAppList.get(i));
                    recommendAdapter.notifyDataSetChanged();
                }

                isFinishPasswordSettingfromGuideDialog.set(true);
                fromLockerCard.set(false);
            }
            checkStatPermission("");
        } else {
            if (pendingLockPackage != null) {
                if (UnlockTimer.isPasswordStored(this)) {
                    if (recommendAdapter.items.contains(pendingLockPackage)) {
                        recommendAdapter.toggleLockState(pendingLockPackage);
                    } else if (systemAdapter.items.contains(pendingLockPackage)) {
                        LockerPreferences mPreferences = new LockerPreferences(ApplicationEx.getInstance());
                        String emailAddr = mPreferences.getString(R.string.pref_key_lock_emailaddr);
                        if (StringUtils.isEmpty(emailAddr)) {
                            LockerEmailDialog dlg = new LockerEmailDialog(this);
                            dlg.setCanceledOnTouchOutside(true);
                            dlg.setData(pendingLockPackage);
                            dlg.setListener(this);
                            dlg.getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                            dlg.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            dlg.show();
                        } else {
                            systemAdapter.toggleLockState(pendingLockPackage);
                        }
                    } else {
                        otherAdapter.toggleLockState(pendingLockPackage);
                    }
                    // Cleared only when a password exists; otherwise the package stays pending for
                    // the next hide.
                    pendingLockPackage = null;
                }
            }

            checkStatPermission("");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.switch_input_panel:
                Log.d("pwd", "switch input panel.");
                // Switches between DIGITS4 and PATTERN, updates the icon and reopens the view. It
                // reopens in change mode when a password exists and in set mode otherwise.
                if (PasswordType.DIGITS4 == UnlockTimer.passwordType) {
                    UnlockTimer.passwordType = PasswordType.PATTERN;
                } else {
                    UnlockTimer.passwordType = PasswordType.DIGITS4;
                }
                UnlockTimer.passwordInputStarted = false;
                if (PasswordType.DIGITS4 == UnlockTimer.passwordType) {
                    findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_shoushi);
                } else {
                    findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_jianpan);
                }
                passwordView.showPasswordView(UnlockTimer.isPasswordStored(this) ? PasswordMode.CHANGE_PASSWORD : PasswordMode.SET_PASSWORD);
                break;

            case R.id.recommendgames:// 推荐布局点击事件
                // Each header passes its own list, arrow and flag to changeViewVisible.
                changeViewVisible(listRecommend, (ImageView) findViewById(R.id.iv_recommend_arrow), recommendVisible);
                break;

            case R.id.system_apps:// 系统布局点击事件
                Log.d("pwd", "system clicked.");
                changeViewVisible(listSys, (ImageView) findViewById(R.id.iv_sys_arrow), sysVisible);
                break;

            case R.id.otherapps:// 其他布局点击事件
                Log.d("pwd", "otherapps clicked.");
                changeViewVisible(listOther, (ImageView) findViewById(R.id.iv_other_arrow), otherAppsVisible);
                break;

            case R.id.btn_locker_guide_confirm:
                // With access already granted, the imported apps are flipped when the dialog came
                // from the main card and a password exists. Otherwise the set-password view opens.
                if (checkStatPermission("")) {
                    if (getIntent().getBooleanExtra("main_cardview_open_guide_dialog", false)) {
                        if (UnlockTimer.isPasswordStored(this)) {
                            for (int i = 0; i < importAppList.size(); i++) {
                                recommendAdapter.toggleLockState(importAppList.get(i));
                                recommendAdapter.notifyDataSetChanged();
                            }
                            fromLockerCard.set(false);
                        } else {
                            requestPasswordView(PasswordMode.SET_PASSWORD);
                        }
                    } else {
                        requestPasswordView(PasswordMode.SET_PASSWORD);
                    }
                } else {
                    // Before Lollipop the check fails only for lack of a password, and
                    // checkStatPermission has already opened set-password.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Analytics.logEvent("\u5e94\u7528\u9501-\u6388\u6743");
                        UsageStatsPermissionHelper.requestStatAccessPermission(this);
                        TaskScheduler.scheduleTaskOnUiThread(500L, new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new PermissionRequestedEvent());
                            }
                        });
                    }
                }
                // Dismissing runs the listener that clears fromLockerCard. The task scheduled just
                // after restores it 500 ms later, so the permission result or the password hide
                // still takes the card branch.
                guideDialog.dismiss();
                // 延迟处理
                TaskScheduler.scheduleTaskOnUiThread(500L, new Runnable() {
                    @Override
                    public void run() {
                        fromLockerCard.set(true);
                    }
                });
                break;

            case R.id.img_right_titile:
                // Opens the menu screen for the change-password result.
                onMenuClicked(view);
                break;

        }

    }

    // 已加锁的排在前面，其余按应用名排序
    public class LockedFirstComparator implements Comparator<String> {
        @Override
        public int compare(String s, String t) {
            int ret = 0;
            boolean lockedS = lockerAppList.contains(s);
            boolean lockedT = lockerAppList.contains(t);
            // Example: s locked and t unlocked gives -1, which puts s first.
            if ((lockedS || lockedT) && lockedS != lockedT) {
                ret = lockedS ? -1 : 1;
            } else {
                String sCh = AppInfoManager.getInstance().getAppNameFromCache(s);
                String tCh = AppInfoManager.getInstance().getAppNameFromCache(t);

                // When a package or its cached name is null, the pair is treated as equal (0).
                if (s != null && t != null && sCh != null && tCh != null) {
                    ret = sCh.compareTo(tCh);
                }
            }

            return ret;
        }
    }

}
