/*
 * Hosts the home screen: a three-page ViewPager (clean, boost, security) with matching tab labels,
 * a sliding cursor under the active tab, and a left navigation drawer. Tab changes from label
 * clicks and from swipes both go through selectTab, which moves the cursor, recolors the labels
 * and tells the pages which one is visible. Lifecycle callbacks forward pause and resume to the
 * current page, show a rating prompt on resume under preference-based limits, and exit the process
 * on a double back press. EventBus events trigger a recreate or an update dialog.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.appupdate.sdk.core.ConnectionManager;
import com.valuepotion.sdk.ValuePotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.FontManager;
import wolf.turbo.maxboost.security.booster.applock.HotDotHelper;
import wolf.turbo.maxboost.security.booster.applock.NotificationHelper;
import wolf.turbo.maxboost.security.booster.applock.ServerConfigManager;
import wolf.turbo.maxboost.security.booster.log.CallerInfo;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.home.base.BasePage;
import wolf.turbo.maxboost.security.booster.home.base.PagePagerAdapter;
import wolf.turbo.maxboost.security.booster.home.clean.CleanCardPage;
import wolf.turbo.maxboost.security.booster.home.clean.HomePage;
import wolf.turbo.maxboost.security.booster.home.clean.SecurityCardPage;
import wolf.turbo.maxboost.security.booster.password.UnlockTimer;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.model.holder.ManagerHolder;
import wolf.turbo.maxboost.security.booster.model.holder.StartTimeHolder;
import wolf.turbo.maxboost.security.booster.util.Analytics;
import wolf.turbo.maxboost.security.booster.util.DateUtils;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.util.LanguageManager;
import wolf.turbo.maxboost.security.booster.util.PlayStoreUtil;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.util.ShortcutHelper;
import wolf.turbo.maxboost.security.booster.util.ToastUtils;
import wolf.turbo.maxboost.security.booster.view.dialog.ActionDialog;
import wolf.turbo.maxboost.security.booster.view.dialog.GradeGuideDialog;
import wolf.turbo.maxboost.security.booster.view.dialog.UpdateDialog;
import wolf.turbo.maxboost.security.booster.view.drawer.CustomDurationDrawerLayout;
import wolf.turbo.maxboost.security.booster.view.drawer.DrawerDragHelper;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Preference keys for the last time each feature ran; hasEnoughUsage counts a key as used when
     * its stored value is above zero.
     */
    public String[] lastActionTimeKeys = new String[]{"last_boost_time", "last_security_scan", "last_battery_save", "last_junk_clean", "last_cooler_time"};
    /**
     * Set true in onCreate and false in onDestroy, so other code can check whether a home screen
     * instance exists.
     */
    public static boolean isAlive = false;
    private List<BasePage> pages = new ArrayList<>();
    private ViewPager viewPager;
    private ImageView cursorView;
    private int cursorStartX;
    private int tabWidth;
    private Matrix cursorMatrix = new Matrix();
    /**
     * -1 means no tab has been selected yet; selectTab treats that case as the first placement and
     * skips the cursor animation.
     */
    private int currentTab = -1;
    private int previousTab = -1;
    private GradeGuideDialog rateGuideDialog;
    private boolean isRateShown = false;
    private CustomDurationDrawerLayout drawerLayout;
    private ScrollView leftContainer;
    private DrawerDragHelper leftDragger = null;
    /**
     * Set when the activity object is built, so onResume can wait 5 seconds from creation before
     * offering the rating dialog.
     */
    private long createdTime = System.currentTimeMillis();
    /**
     * Set only by a confirmed double back press; onDestroy then ends the whole process instead of
     * just this activity.
     */
    private boolean exitRequested = false;
    private long lastBackPressTime;
    private UpdateDialog dialog;
    private int tabStep;
    /**
     * Maps tab index to its label view so selectTab can dim the previous label and highlight the
     * new one; only indexes 0, 1 and 2 exist.
     */
    private Map<Integer, Integer> tabIdMap = new HashMap<Integer, Integer>() {
        {
            put(1, R.id.tv_boost_tab);
            put(0, R.id.tv_clean_tab);
            put(2, R.id.tv_security_tab);
        }
    };
    private ConnectionManager libraryHelper;

    public void initValuePotion() {
        ValuePotion.init(this, "YOUR_VALUEPOTION_CLIENT_ID", "YOUR_VALUEPOTION_SECRET_KEY");
    }

    @Override
    protected void onStart() {
        super.onStart();
        ValuePotion.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ValuePotion.getInstance().onStop(this);
    }

    /**
     * Opens the store page through the market scheme and, if no app handles that, falls back to
     * the https store page; a failure of the fallback is not caught.
     */
    public void goToMarket(String packageName) {

        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initValuePotion();

        setContentView(R.layout.activity_main);
        // Pages must exist before selectTab, which indexes into pages and tabIdMap.
        initPages();
        bindClickListeners();
        createShortcuts();
        // The starting tab comes from HotDotHelper and must be 0, 1 or 2, because pages and
        // tabIdMap hold only those indexes.
        selectTab(HotDotHelper.getHotDotFeaturePageInfo(), false);
        isAlive = true;
        // Registration enables the two onEventMainThread handlers below; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Relies on currentTab having been set by selectTab in onCreate; with -1 the pages.get
        // call would throw.
        onResumeSetup();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses(); //获取系统全部进程的信息
        long now = System.currentTimeMillis();
        // Example: a resume 3 seconds after creation skips the prompt; any resume after 5 seconds
        // lets showRateDialog apply its own checks.
        if (now - createdTime >= 5000) {
            showRateDialog();
        }
        Logger.debug("memory_detect", getClass().getName() + "-" + CallerInfo._FUNC_());


    }

    @Override
    protected void onPause() {
        super.onPause();
        // pages is filled in initPages during onCreate, and selectTab has set currentTab
        // by the time onPause runs.
        pages.get(currentTab).pageOnPause();
        pages.get(currentTab).becomeInVisible();
        Logger.debug("memory_detect", getClass().getName() + "-" + CallerInfo._FUNC_());
    }

    @Override
    public void onBackPressed() {
        // lastBackPressTime starts at 0, so the first press always shows the hint; a second press
        // within 3000 ms exits.
        long now = System.currentTimeMillis();
        if (now - lastBackPressTime > 3000) {
            ToastUtils.showToast(R.string.quit_tips, Toast.LENGTH_SHORT);
        } else {
            exitRequested = true;
            finish();
            // finish with exitRequested set leads to onDestroy killing the process.
            UnlockTimer.resetUnLockTime();
        }
        lastBackPressTime = now;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // Every page gets onDestroy, not just the visible one, since all three were created in
        // initPages.
        for (BasePage page : pages) {
            page.onDestroy();
        }

        isAlive = false;
        EventBus.getDefault().unregister(this);

        if (exitRequested) {
            // 记录进程退出的时间
            AppPrefs.setLong("last_restart_time", System.currentTimeMillis());
            // Reached only after a double back press; a recreate or a system-driven destroy leaves
            // exitRequested false and keeps the process.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void logActivity() {
    }

    /**
     * EventBus calls this on the main thread. recreate destroys and rebuilds this activity, which
     * runs onDestroy without killing the process and registers the new instance again.
     */
    public void onEventMainThread(StartTimeHolder event) {
        AppPrefs.setBoolean("language_change_refresh", true);
        recreate();
        Logger.debug("memory_detect", getClass().getName() + "-" + CallerInfo._FUNC_());
    }

    /**
     * Keeps the delivered manager, shows an update dialog built from it, and stores the time it
     * was shown; onDestroy dismisses this dialog.
     */
    public void onEventMainThread(ManagerHolder holder) {
        libraryHelper = holder.getManager();
        dialog = new UpdateDialog(this, libraryHelper);
        dialog.show();
        AppPrefs.setLong("last_check_dialog_time", System.currentTimeMillis());
    }
    private void initPages() {
        // In tab order: 0 clean, 1 boost, 2 security.
        pages.add(new CleanCardPage(this, R.layout.layout_clean_page, true));
        pages.add(new HomePage(this, R.layout.layout_boost_page, true));
        pages.add(new SecurityCardPage(this, R.layout.layout_security_page, true));

        viewPager = (ViewPager) findViewById(R.id.layout_content_container);
        // The adapter asks for page views by position; each page runs initLazy only the first time
        // its view is requested.
        viewPager.setAdapter(new PagePagerAdapter(pages.size(), new PagePagerAdapter.PageProvider() {
            @Override
            public View getViewPage(int position) {
                BasePage page = pages.get(position);
                if (!page.didInit()) {
                    page.initLazy();
                }
                return page.getView();
            }
        }));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Logger.debug("updateTab", "onPageSelected" + position);
                // A swipe reaches selectTab here; when the change came from selectTab itself,
                // currentTab already equals position and the call returns at once.
                selectTab(position, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        cursorView = (ImageView) findViewById(R.id.iv_cursor);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // With the three pages added above, tabWidth and tabStep are a third of the screen width.
        tabWidth = displayMetrics.widthPixels / pages.size();
        tabStep = displayMetrics.widthPixels / pages.size();
        // Left offset that centers a 64dp cursor in the first of three equal slots. Example: width
        // 1080 px with 64dp = 192 px gives (1080 - 576) / 6 = 84, and 84 + 96 = 180, the middle of
        // the first 360 px slot.
        cursorStartX = (displayMetrics.widthPixels - ScreenUtils.dp2Px(64) * 3) / 6;

        // Image matrix offset of half the free width plus one tab step; with 1080 px and 192 px
        // that is 444 + 360 = 804.
        cursorMatrix.setTranslate((displayMetrics.widthPixels - ScreenUtils.dp2Px(64)) / 2 + tabStep * 1, 0);
        cursorView.setImageMatrix(cursorMatrix);
        cursorView.setX(cursorStartX);

        drawerLayout = (CustomDurationDrawerLayout) findViewById(R.id.simple_navigation_drawer);
        leftContainer = findViewById(ScrollView.class, R.id.layout_LeftContainer);
        // The drawer content takes 80% of the screen width, set before layout through its existing
        // layout params.
        leftContainer.getLayoutParams().width = (int) (ScreenUtils.getScreenWidth() * 0.8);

        drawerLayout.setDrawerListener(new CustomDurationDrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        leftDragger = drawerLayout.getLeftDragger();

        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tv_clean_tab, R.id.tv_boost_tab, R.id.tv_security_tab});
    }

    private void bindClickListeners() {
        int[] viewIds = {
                R.id.tv_boost_tab,
                R.id.tv_clean_tab,
                R.id.tv_security_tab,

                R.id.layout_locker,
                R.id.layout_security,
                R.id.layout_battery_save,
                R.id.layout_cpu_cooler,
                R.id.layout_setting,
                R.id.layout_feedback,
                R.id.layout_rating,
                R.id.layout_share,
                R.id.layout_drawer_menu,
                R.id.tv_test,
        };

        bindClicks(viewIds, this);
    }

    private void createShortcuts() {
        // Each shortcut is created once; its preference flag is set only after createShortcut
        // returns, so a failure there leaves the flag unset for a later launch.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                if (!AppPrefs.getBoolean("boost_shortcut_created", false)) {
                    ShortcutHelper.createShortcut(getString(R.string.tab_boost), ShortcutActivity.class.getName(), R.drawable.ic_shortcut_boost, "快捷菜单-加速");
                    AppPrefs.setBoolean("boost_shortcut_created", true);
                }

                if (!AppPrefs.getBoolean("security_shortcut_created", false)) {
                    ShortcutHelper.createShortcut(getString(R.string.security_scan), ShortcutSecurityActivity.class.getName(), R.drawable.ic_shortcut_security, "快捷菜单-安全");
                    AppPrefs.setBoolean("security_shortcut_created", true);
                }
            }
        });
    }

    /**
     * Moves the cursor, updates label colors and page visibility. Returns early for the current
     * tab, which also stops the loop between setCurrentItem and onPageSelected.
     */
    private void selectTab(int tab, boolean animation) {
        if (currentTab == tab) {
            return;
        } else {
            Logger.debug("updateTab", currentTab + "  --  " + tab);
        }

        // On the first selection there is no real previous tab, so 0 stands in; when the first tab
        // is 0, onTabSwitched sees previous equal to current and hides nothing.
        if (currentTab == -1) {
            previousTab = 0;
        } else {
            previousTab = currentTab;
        }

        TranslateAnimation cursorAnimation = null;
        // Cursor X positions for tabs 1 and 2. With cursorStartX 84 and tabStep 360 these are 444
        // and 804.
        int tab1X = cursorStartX + tabStep;
        int tab2X = cursorStartX + tabStep * 2;
        switch (tab) {
            case 0:
                if (currentTab == 1) {
                    cursorAnimation = new TranslateAnimation(tab1X, cursorStartX, 0, 0);
                } else if (currentTab == 2) {
                    cursorAnimation = new TranslateAnimation(tab2X, cursorStartX, 0, 0);
                }
                break;

            case 1:
                if (currentTab == 0 || currentTab == -1) {
                    cursorAnimation = new TranslateAnimation(cursorStartX, tab1X, 0, 0);
                } else if (currentTab == 2) {
                    cursorAnimation = new TranslateAnimation(tab2X, tab1X, 0, 0);
                }
                // First selection: the cursor jumps straight to its slot, and the animation built
                // above is never started.
                if (currentTab == -1) {
                    cursorView.setX(tab1X);
                }
                break;
            case 2:
                if (currentTab == 0 || currentTab == -1) {
                    cursorAnimation = new TranslateAnimation(cursorStartX, tab2X, 0, 0);
                } else if (currentTab == 1) {
                    cursorAnimation = new TranslateAnimation(tab1X, tab2X, 0, 0);
                }
                if (currentTab == -1) {
                    cursorView.setX(tab2X);
                }
                break;
        }

        // on the first selection the cursor is placed directly, without animation
        if (currentTab != -1) {
            // X is reset to 0 so the animation's from and to values act as absolute positions, and
            // fillAfter keeps the cursor at the end point. Example: going from tab 0 to tab 2
            // slides from 84 to 804 over 300 ms.
            cursorView.setX(0);
            if (cursorAnimation == null) {
                // A zero-distance animation keeps the later code path the same when no case built
                // one.
                cursorAnimation = new TranslateAnimation(0, 0, 0, 0);
            }

            cursorAnimation.setFillAfter(true);
            cursorAnimation.setDuration(300);
            cursorView.startAnimation(cursorAnimation);
        }

        // Must be assigned before onTabSwitched, whose setCurrentItem call comes back through
        // onPageSelected and must hit the early return.
        currentTab = tab;
        findViewById(TextView.class, tabIdMap.get(previousTab)).setTextColor(ResourceUtils.getColor(R.color.color_8EFFFFFF));
        findViewById(TextView.class, tabIdMap.get(currentTab)).setTextColor(ResourceUtils.getColor(R.color.white));

        onTabSwitched();
        logTabEvent();
    }

    private void logTabEvent() {
        switch (currentTab) {
            case 0:
                Analytics.logEvent("首页-清理");
                break;
            case 1:
                Analytics.logEvent("首页-加速");
                break;
            case 2:
                Analytics.logEvent("首页-安全");
                break;
        }
    }

    private void onTabSwitched() {
        // Hides the previous page only when it differs, then marks the current page visible.
        viewPager.setCurrentItem(currentTab);
        if (previousTab != currentTab) {
            pages.get(previousTab).becomeInVisible();
        }
        pages.get(currentTab).becomeVisible();
    }

    /**
     * Starts the activity at once; the delayed runnable scheduled 600 ms later does nothing.
     */
    private void startActivityWithDelay(Intent intent) {
        startActivity(intent);
        TaskScheduler.scheduleTaskOnUiThread(600, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatch by clicked view id: drawer entries open their screens with a parent_type extra
        // naming the entry point, the rating entry opens the store, and the three tab labels call
        // selectTab with their index.
        switch (v.getId()) {

            case R.id.layout_locker: {
                Intent intent = IntentUtils.createActivityStartIntent(this, ChildLockerActivity.class);
                intent.putExtra("parent_type", "应用锁页面-侧边栏");
                startActivityWithDelay(intent);
                break;
            }
            case R.id.layout_security: {
                Intent intent = IntentUtils.createActivityStartIntent(this, SecurityScanActivity.class);
                intent.putExtra("scan_type", 1);
                intent.putExtra("parent_type", "安全扫描-侧边栏-WIFI");
                startActivityWithDelay(intent);
                break;
            }
            case R.id.layout_battery_save: {
                Intent intent = IntentUtils.createActivityStartIntent(this, BatterySaveActivity.class);
                intent.putExtra("parent_type", "省电页面-侧边栏");
                startActivityWithDelay(intent);
                break;
            }
            case R.id.layout_cpu_cooler:
                ApplicationEx.getInstance().onClickCooler(this);
                break;

            case R.id.layout_setting:
                startActivityWithDelay(IntentUtils.createActivityStartIntent(this, SettingActivity.class));
                break;

            case R.id.layout_rating:
                goToMarket(getPackageName());
                break;

            case R.id.layout_drawer_menu:
                drawerLayout.openDrawer(leftContainer);
                break;

            case R.id.tv_test: {
                sendTestNotifications();
                break;
            }

            case R.id.tv_clean_tab:
                selectTab(0, true);
                break;
            case R.id.tv_boost_tab:
                selectTab(1, true);
                break;
            case R.id.tv_security_tab:
                selectTab(2, true);
                break;
        }
    }

    /**
     * Fires one notification of each kind from the tv_test button, using fixed sample values.
     */
    private void sendTestNotifications() {
        NotificationHelper.getInstance().sendBoostNotification();
        NotificationHelper.getInstance().sendHighTemperatureNotification(80);
        NotificationHelper.getInstance().sendBatteryLowPowerNotification();
        NotificationHelper.getInstance().sendJunkCleanNotification(120000L);
        NotificationHelper.getInstance().sendWifiSecurityCheckNotification("wolf.turbo.maxboost.security.booster");
        NotificationHelper.getInstance().sendBatteryDrainFastNotification("wolf.turbo.maxboost.security.booster");
        NotificationHelper.getInstance().sendNetWorkOccupantNotification("wolf.turbo.maxboost.security.booster");
        NotificationHelper.getInstance().sendOneTapSaveBattery();
        NotificationHelper.getInstance().responseHighCpuAlarm();
    }

    private void onResumeSetup() {
        pages.get(currentTab).pageOnResume();
        pages.get(currentTab).becomeVisible();
    }

    /**
     * Conditions are checked in order and the first match decides; only when the activity is not
     * finishing, no dialog is open, the server enables it, it was not shown today, it was
     * cancelled fewer than 3 times and it was never confirmed does it return true.
     */
    private boolean shouldShowRateDialog() {

        boolean shouldShowGoogleRate = false;

        if (isFinishing()) {
            // activity finished, dont show it
            Logger.debug("rate_dialog", "1");
        } else if (rateGuideDialog != null) {
            // dialog is showing, dont show again
        } else if (!ServerConfigManager.getInstance().isGoogleRateEnable()) {
            Logger.debug("rate_dialog", "2");
        } else if (DateUtils.isToday(AppPrefs.getLong("last_show_rate_dialog_time", 0))) {
            // dont show duplicated in same day
            Logger.debug("rate_dialog", "3");
        } else if (AppPrefs.getInt("cancel_gp_guide_grade_numbers", 0) >= 3) {
            Logger.debug("rate_dialog", "4-" + AppPrefs.getInt("cancel_gp_guide_grade_numbers", 0));
        } else if (AppPrefs.getBoolean("confirmed_rate_dialog", false)) {
            // already gave rate
            Logger.debug("rate_dialog", "5");
        } else if (true) {
            Logger.debug("rate_dialog", "6");
            shouldShowGoogleRate = true;
        } else {
            Logger.debug("rate_dialog", "7");
        }

        return shouldShowGoogleRate;
    }

    /**
     * Counts the keys in lastActionTimeKeys with a stored time above zero; two or more gives true,
     * e.g. boost and junk clean used but nothing else.
     */
    private boolean hasEnoughUsage() {
        int timeCount = 0;

        for (int i = 0; i < lastActionTimeKeys.length; i++) {
            if (AppPrefs.getLong(lastActionTimeKeys[i], 0) > 0) {
                timeCount++;
            }
        }

        return (timeCount >= 2);
    }

    private void showRateDialog() {
        if (shouldShowRateDialog()) {

            // Cancelling adds to the counter that shouldShowRateDialog caps at 3; confirming, once
            // the store page opens, sets the flag that blocks the dialog for good. Both clear
            // rateGuideDialog so a later resume can show it again.
            rateGuideDialog = new GradeGuideDialog(this, new ActionDialog.ActionListener() {
                @Override
                public void onCancel() {
                    AppPrefs.setInt("cancel_gp_guide_grade_numbers", AppPrefs.getInt("cancel_gp_guide_grade_numbers", 0) + 1);
                    rateGuideDialog = null;
                }

                @Override
                public void onOk() {
                    if (openGooglePlay()) {
                        AppPrefs.setBoolean("confirmed_rate_dialog", true);
                    }
                    rateGuideDialog = null;
                }
            });

            rateGuideDialog.show();
            // Storing the show time makes the isToday check block a second prompt on the same day.
            AppPrefs.setLong("last_show_rate_dialog_time", System.currentTimeMillis());
        }
    }

    private boolean isGoogleRateLanguage() {
        return ServerConfigManager.getInstance().getGoogleRateLanguageList().contains(LanguageManager.get().getLanguage());
    }

    /**
     * Tries the URI from PlayStoreUtil first, then the market scheme; returns false only when both
     * startActivity calls throw, so onOk sets the confirmed flag only when a store screen was
     * opened.
     */
    private boolean openGooglePlay() {
        try {
            final String pkg = getPackageName();
            startActivity(new Intent(Intent.ACTION_VIEW, PlayStoreUtil.getGooglePlay(pkg)));
        } catch (Exception e) {
            final String pkg = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
            } catch (Exception ex) {
                return false;
            }

        }
        return true;
    }

}
