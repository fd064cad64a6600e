/*
 * Home-screen security page: a scrolling card list with scan, app-lock, cooler and shortcut cards,
 * an ad slot and an animated status circle. BasePage schedules doInit, which builds the card list
 * inside the scroll view, loads unhandled problems, prepares the ad manager, binds clicks and
 * paints the cards. After that, pageOnResume reloads problems and repaints. onScroll tracks
 * whether the list is scrolled in, to switch between the circle animation and ad requests. onClick
 * turns card taps into delayed activity launches that read the shared problems and lockerApps
 * lists.
 */
package wolf.turbo.maxboost.security.booster.home.clean;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.ads.AdViewConfig;
import wolf.turbo.maxboost.security.booster.ads.AdViewManager;
import wolf.turbo.maxboost.security.booster.activity.BatterySaveActivity;
import wolf.turbo.maxboost.security.booster.activity.BoostResultActivity;
import wolf.turbo.maxboost.security.booster.activity.ChildLockerActivity;
import wolf.turbo.maxboost.security.booster.activity.JunkCleanActivity;
import wolf.turbo.maxboost.security.booster.activity.SecurityScanActivity;
import wolf.turbo.maxboost.security.booster.activity.SecurityScanResultActivity;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.home.base.BasePage;
import wolf.turbo.maxboost.security.booster.applock.AppListManager;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.FontManager;
import wolf.turbo.maxboost.security.booster.applock.ServerConfigManager;
import wolf.turbo.maxboost.security.booster.model.dao.LockerAppDao;
import wolf.turbo.maxboost.security.booster.model.dao.SecurityProblemDao;
import wolf.turbo.maxboost.security.booster.model.pojo.SecurityProblemInfo;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.util.Analytics;
import wolf.turbo.maxboost.security.booster.util.DefaultLockedApps;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.util.NetworkUtils;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.util.ToastUtils;
import wolf.turbo.maxboost.security.booster.view.MainPageScrollView;

public class SecurityCardPage extends BasePage implements View.OnClickListener, MainPageScrollView.OnScrollListener {
    /**
     * Unhandled problems from SecurityProblemDao; its size picks the status colour and whether a
     * status tap opens a full scan or the result list.
     */
    private ArrayList<SecurityProblemInfo> problems = new ArrayList<>();
    private ViewGroup cardRoot;
    private AdViewManager adLoader;
    private View adRoot;
    /**
     * True while the card list is scrolled in, set and cleared only by onScroll; it decides
     * whether becoming visible refreshes the ad or restarts the circle animation.
     */
    private boolean scrolledIn;
    /**
     * Set by SecurityCardAd.onAdShow and not reset anywhere in this class, so once an ad has
     * shown, onScroll stops requesting new ones.
     */
    private boolean adShown;
    private MainPageScrollView scrollView;
    private Animation circleAnimation;
    private ImageView bgImage;
    /**
     * Strings from the last loadLockerApps result, cleared and refilled on each result and handed
     * to the app-lock screen; empty until a first result arrives.
     */
    private ArrayList<String> lockerApps = new ArrayList<String>();


    public SecurityCardPage(Activity activity, int layoutId, boolean isInit) {
        super(activity, layoutId, isInit);
    }

    /**
     * Opens the three shortcut screens at once, with no delay, and returns true so onClick stops;
     * any other id returns false and falls through to onClick's own switch.
     */
    public boolean onClickExtraButton(View v) {
        Intent intent = null;
        Log.d("lol", "onClickExtraButton " + v.getId());
        switch (v.getId()) {
            case R.id.layout_main_battery:
                intent = new Intent(activityRef.get(), BatterySaveActivity.class);
                activityRef.get().startActivity(intent);
                return true;
            case R.id.layout_main_boost:
                intent = new Intent(activityRef.get(), BoostResultActivity.class);
                activityRef.get().startActivity(intent);
                return true;
            case R.id.layout_main_cleaner:
                intent = new Intent(activityRef.get(), JunkCleanActivity.class);
                activityRef.get().startActivity(intent);
                return true;
            default:
                return false;
        }

    }

    @Override
    protected void doInit() {
        // Order matters: setupListeners assigns scrollView and cardRoot and fills problems, and
        // refreshCards reads all three.
        setupListeners();
        initAd();
        bindCardClicks();
        refreshCards();
    }

    private void initAd() {
        // Not in banner mode. The manager loads nothing by itself: ads load only through
        // refreshAD, from becomeVisible and onScroll.
        AdViewConfig config = new SecurityCardAd(getView(), "", "ca-app-pub-0000000000000000/0000000000", 2, "", false);
        adLoader = new AdViewManager(config);
        adLoader.setRefreshWhenClicked(true);
    }

    private void bindCardClicks() {
        // Every listed id must resolve under the page root or bindClick throws; all taps go to
        // onClick, which tries onClickExtraButton first.
        bindClicks(new int[]{R.id.layout_network_scan, R.id.layout_virus_scan, R.id.layout_spite_scan,
                R.id.layout_security_scan, R.id.layout_card_locker, R.id.tv_security_status, R.id.layout_main_battery,
                R.id.layout_main_boost, R.id.layout_main_cleaner}, this);
    }

    private void refreshCards() {
        // With two unhandled problems, for example, the status shows the warning string formatted
        // with 2 on yellow; with none it shows the plain scan label on green.
        if (problems.size() > 0) {
            findViewById(TextView.class, R.id.tv_security_status).setText(String.format(ResourceUtils.getString(R.string.un_deal_danger_tips), problems.size()));
            findViewById(TextView.class, R.id.tv_security_status).setBackgroundResource(R.drawable.btn_yellow_selector_round100dp);
            findViewById(ImageView.class, R.id.iv_security_bg).setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_security_bg_yellow));
            findViewById(ImageView.class, R.id.iv_security_center).setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_security_center_yellow));
        } else {
            findViewById(TextView.class, R.id.tv_security_status).setText(R.string.security_scan);
            findViewById(TextView.class, R.id.tv_security_status).setBackgroundResource(R.drawable.btn_green_selector_round100dp);
            findViewById(ImageView.class, R.id.iv_security_bg).setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_security_bg));
            findViewById(ImageView.class, R.id.iv_security_center).setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_security_center));
        }

        ((TextView) scrollView.getStubView(R.id.tv_security_status_stub)).setText(findViewById(TextView.class, R.id.tv_security_status).getText());

        // The stub label above is copied from the real status view, so both read the same after
        // each refresh. The hot dot shows only when this preference equals 16 and stays hidden
        // when it was never stored, since the default 0 differs.
        int lastHotFeatureShowType = AppPrefs.getInt("last_hot_dot_feature", 0);

        findViewById(R.id.tv_hotDot_security).setVisibility(16 == lastHotFeatureShowType ? View.VISIBLE : View.GONE);
        loadLockerApps();
    }


    private void startCircleAnimation() {
        // Image and animation are looked up once and then reused; if the image view is missing,
        // bgImage stays null, so the lookup repeats on the next call and nothing starts.
        if (bgImage == null) {
            bgImage = findViewById(ImageView.class, R.id.iv_security_bg);
            circleAnimation = AnimationUtils.loadAnimation(activityRef.get(), R.anim.security_circle_animation);
        }

        if (bgImage != null && circleAnimation != null) {
            bgImage.startAnimation(circleAnimation);
        }
    }

    private void stopCircleAnimation() {
        if (circleAnimation != null) {
            // Cancelling before the first start does nothing, since the animation is still unset.
            circleAnimation.cancel();
        }
    }

    @Override
    public void becomeVisible() {
        super.becomeVisible();
        // scrolledIn can only become true through onScroll, whose listener is set in doInit, so
        // adLoader already exists when this branch runs.
        if (scrolledIn) {
            adLoader.refreshAD();
        }

        // Together with the check above, this acts as an either-or: the circle animates only while
        // the card list is not scrolled in.
        if (!scrolledIn) {
            startCircleAnimation();
        }
    }

    @Override
    public void becomeInVisible() {
        super.becomeInVisible();
        stopCircleAnimation();
    }

    @Override
    public void pageOnResume() {
        super.pageOnResume();
        // Before doInit has run, scrollView is still unset and refreshCards would throw on it, so
        // resume does nothing until then.
        if (didInit()) {
            // Clearing first keeps repeated resumes from adding the same problems twice.
            problems.clear();
            problems.addAll(SecurityProblemDao.getUnHandleProblem());
            refreshCards();
        }
    }

    private void setupListeners() {
        // Called only from doInit; this private method is separate from BasePage's private
        // setupListeners of the same name and does not override it.
        scrollView = findViewById(MainPageScrollView.class, R.id.view_suction_card_view);
        scrollView.setListener(this);

        // The card list is inflated from the application object and sized from DefaultLockedApps
        // values before the scroll view takes it.
        cardRoot = (ViewGroup) LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.layout_security_card_root, null);
        LinearLayout.LayoutParams stubParams = (LinearLayout.LayoutParams) cardRoot.findViewById(R.id.layout_stub).getLayoutParams();
        stubParams.height = DefaultLockedApps.cardStubHeight;
        cardRoot.findViewById(R.id.layout_stub).setLayoutParams(stubParams);

        adRoot = cardRoot.findViewById(R.id.layout_ad_root);
        ((LinearLayout) cardRoot.findViewById(R.id.layout_card_wrapper)).setMinimumHeight(DefaultLockedApps.cardMinHeight);


        scrollView.prepareContent(activityRef.get(), cardRoot);
        scrollView.setShadowBrotherView(findViewById(R.id.shadow_brother_view));
        // Both stub ids are bound to the same layout_security_scan view of the page root.
        scrollView.bindStubAction(new HashMap<Integer, View>() {{
            put(R.id.tv_security_status_stub, findViewById(R.id.layout_security_scan));
            put(R.id.layout_security_scan_stub, findViewById(R.id.layout_security_scan));
        }});

        // This first load is what refreshCards at the end of doInit reads; pageOnResume replaces
        // it later.
        problems.addAll(SecurityProblemDao.getUnHandleProblem());
        FontManager.setFontTypeTransation(getView(), new int[]{R.id.tv_security_status});
        startCircleAnimation();
        initCooler();
        initClickCooler();
    }

    public void initCooler() {
        // Gives a whole number from 5 to 14: nextInt(10) yields 0 to 9, so a draw of 3 shows 8. It
        // is display text only and is drawn anew on each call.
        int val = new Random(System.currentTimeMillis()).nextInt(10) + 5;
        TextView coolerDescText = ((TextView) cardRoot.findViewById(R.id.tv_feature_fill_cooler_des));
        coolerDescText.setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.feature_fill_cooler_des), val + "")));
    }

    public void initClickCooler() {
        cardRoot.findViewById(R.id.tv_cpu_cooler).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is read from the weak reference at tap time, not when the listener
                // is set.
                ApplicationEx.getInstance().onClickCooler(activityRef.get());
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Shortcut cards return early here; every other id goes through the switch below.
        if (onClickExtraButton(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.layout_network_scan:
                // Network scan needs a connection; without one it shows a long toast and launches
                // nothing.
                if (!NetworkUtils.isConnected(activityRef.get())) {
                    ToastUtils.showToast(R.string.scan_need_network_tips, Toast.LENGTH_LONG);
                    return;
                } else {
                    // Each scan card opens the same scan screen, told apart only by its scan_type
                    // extra. The launch runs 200 ms later through TaskScheduler, and the activity
                    // is fetched from the weak reference only when the task runs.
                    final Intent wifiScanIntent = IntentUtils.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "安全扫描-WIFI");
                    wifiScanIntent.putExtra("scan_type", 1);
                    TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                        @Override
                        public void run() {
                            activityRef.get().startActivity(wifiScanIntent);
                        }
                    });
                }
                break;
            case R.id.layout_virus_scan:
                final Intent virusScanIntent = IntentUtils.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "安全扫描-病毒");
                virusScanIntent.putExtra("scan_type", 4);

                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(virusScanIntent);
                    }
                });
                break;
            case R.id.layout_spite_scan:
                final Intent malwareScanIntent = IntentUtils.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "安全扫描-恶意");
                malwareScanIntent.putExtra("scan_type", 32);

                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(malwareScanIntent);
                    }
                });
                break;
            case R.id.layout_card_locker:
                final Intent lockerIntent = IntentUtils.createActivityStartIntentWithFrom(activityRef.get(), ChildLockerActivity.class, "应用锁-从主页卡片进入");
                // With no apps locked yet, the lock screen is opened as a first visit under both
                // extras.
                boolean isFirstEnter = LockerAppDao.getLockerAppList().size() == 0;
                lockerIntent.putExtra("comeFromlockerCard", isFirstEnter);
                lockerIntent.putExtra("main_cardview_open_guide_dialog", isFirstEnter);
                lockerIntent.putStringArrayListExtra("showImportAppList", lockerApps);

                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(lockerIntent);
                    }
                });

                break;
            case R.id.layout_security_scan:
            case R.id.tv_security_status:
                // A clean state opens a full scan. Otherwise the result screen gets the current
                // problems list as a Serializable extra, so each entry must serialize.
                if (problems.size() == 0) {
                    final Intent fullScanIntent = IntentUtils.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "安全扫描-全盘");
                    TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                        @Override
                        public void run() {
                            activityRef.get().startActivity(fullScanIntent);
                        }
                    });
                } else {
                    final Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), SecurityScanResultActivity.class);
                    intent.putExtra("unHandle_problem", problems);
                    intent.putExtra("parent_type", "安全扫描-全盘");
                    TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                        @Override
                        public void run() {
                            activityRef.get().startActivity(intent);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    private class SecurityCardAd extends AdViewConfig {

        public SecurityCardAd(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean banner) {
            // Supplies the large ad layout, 8 dp side margins and 24 dp media padding, each
            // converted to pixels when asked.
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

    private void loadLockerApps() {
        // The result is cast unchecked to a list of strings used as package names for icons, while
        // toImport is the list LockerAppDao already holds.
        AppListManager.getInstance().getShouldAppLockerList(true, new AppListManager.ResultListener() {
            @Override
            public void onResult(Object result) {

                List<String> imported = (List<String>) result;
                List<String> toImport = LockerAppDao.getLockerAppList();
                // This updates views, which Android allows only on the UI thread, so the listener
                // must be called there.
                LinearLayout appLayoutsIn = (LinearLayout) scrollView.findViewById(R.id.layout_card_locker_apps);
                // The row and lockerApps are emptied before refilling, so repeated refreshes
                // neither stack icons nor duplicate entries.
                appLayoutsIn.removeAllViews();
                lockerApps.clear();
                lockerApps.addAll(imported);
                // Once any app is in LockerAppDao, the card hides the check view and shows the
                // count; with 3 apps, for example, the description is formatted with 3. Otherwise
                // it lists icons from imported.
                if (toImport.size() != 0) {
                    scrollView.findViewById(R.id.tv_locker_card_check).setVisibility(View.GONE);
                    String cardResString = ResourceUtils.getString(R.string.locker_card_des_none);
                    scrollView.findViewById(TextView.class, R.id.tv_locker_card_des).setText(Html.fromHtml(String.format(cardResString, FormatUtils.formatLocaleInteger(toImport.size()))));
                } else {
                    scrollView.findViewById(R.id.tv_locker_card_check).setVisibility(View.VISIBLE);
                    // The tip text shows when imported is empty; otherwise the fill description
                    // shows above the icons.
                    scrollView.findViewById(TextView.class, R.id.tv_locker_card_des).setText(imported.size() == 0 ? ResourceUtils.getString(R.string.locker_tip) : ResourceUtils.getString(R.string.feature_fill_locker_des));

                    // more than four apps: three icons followed by a "more" icon
                    for (int i = 0; i < (imported.size() > 4 ? 3 : imported.size()); i++) {
                        ImageView imageView = new ImageView(ApplicationEx.getInstance());
                        imageView.setImageBitmap(PackageUtils.getPackageBitmapIcon(imported.get(i)));
                        // Each icon is 40 dp square with a 16 dp gap on its right and sits on the
                        // row's bottom.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
                        params.rightMargin = ScreenUtils.dp2Px(16);
                        params.gravity = Gravity.BOTTOM;
                        imageView.setLayoutParams(params);
                        appLayoutsIn.addView(imageView);
                    }

                    // Worked counts: 4 apps give four icons and no extra; 6 apps give three icons
                    // plus this one, four views in all.
                    if (imported.size() > 4) {
                        ImageView imageView = new ImageView(ApplicationEx.getInstance());
                        imageView.setBackgroundResource(R.drawable.ico_more);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
                        params.rightMargin = ScreenUtils.dp2Px(16);
                        params.gravity = Gravity.BOTTOM;
                        imageView.setLayoutParams(params);
                        appLayoutsIn.addView(imageView);
                    }

                }
            }

        });
    }

    @Override
    public void onScroll(int scrollY, int state, boolean isStableState) {
        // An ad is requested only in state 4 past 5 dp, while none has shown and the server config
        // allows it; every such scroll event before an ad shows asks again.
        if (4 == state && scrollY > ScreenUtils.dp2Px(5) && !adShown && ServerConfigManager.getInstance().isMainSecurityAdEnable()) {
            adLoader.refreshAD();
        }

        // A stable state 4 marks the list as scrolled in: the analytics event fires only on the
        // change from out to in, and the circle stops.
        if (4 == state && isStableState) {
            if (!scrolledIn) {
                Analytics.logEvent("安全主页上滑");
            }
            scrolledIn = true;
            stopCircleAnimation();
        }

        else if (3 == state && isStableState) {
            // A stable state 3 marks it scrolled out again and restarts the circle; other states
            // and unstable events leave scrolledIn unchanged.
            scrolledIn = false;
            startCircleAnimation();
        }
    }
}
