/*
 * Shows a live per-app battery drain list under a header whose color and status text flag a
 * recorded fast-draining app. onCreate loads a snapshot from PowerSaveManager, builds the views
 * from it, starts real-time stats and registers with EventBus. onDestroy unregisters and stops the
 * stats. Each ClientHolder event replaces the snapshot, moves the recorded package to the top of
 * the list, and redraws the list, totals and header. The record is a package name kept in
 * AppPrefs, and loadData clears it once it is 30 minutes old.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.battery.manager.PowerSaveManager;
import com.battery.model.AppPowerItem;
import com.battery.model.ClientSession;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.ads.AdViewConfig;
import wolf.turbo.maxboost.security.booster.ads.AdViewManager;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.BatteryInstantManager;
import wolf.turbo.maxboost.security.booster.applock.FontManager;
import wolf.turbo.maxboost.security.booster.model.holder.ClientHolder;
import wolf.turbo.maxboost.security.booster.util.BatteryFormatUtils;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.util.StringUtils;
import wolf.turbo.maxboost.security.booster.view.ViewCache;

public class BatteryInstantActivity extends BaseActivity {

    /**
     * Created in loadData. The inner ad listener calls forceRefreshAD on it when a refresh is
     * clicked.
     */
    private AdViewManager adManager;
    private ListView listView;
    private BatteryInstantAdapter adapter;
    /**
     * Replaced wholesale by loadData and by each ClientHolder event. initViews and
     * onEventMainThread read its totalPower and totalDrain.
     */
    private ClientSession statsData = new ClientSession();
    /**
     * Assigned statsData.appList itself, so the pinning in onEventMainThread reorders that
     * session's own list.
     */
    private ArrayList<AppPowerItem> powerItems = new ArrayList<>();
    /**
     * Read again in loadData after the 30-minute reset, so pinning uses the fresh
     * value.
     */
    private String drainingPackage=AppPrefs.getString("draining_fast_package_name","");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_instant);
        // This must run before initViews, because it fills statsData and powerItems and creates
        // adManager. initViews hands powerItems to the adapter and reads statsData totals.
        loadData();

        initViews();

        bindBackClick();


        //开启实时耗电统计
        BatteryInstantManager.getInstance().startRealTimeStats(this);
        // The notification-click time is recorded only when the caller type matches this one
        // string; other entry points skip it.
        if (callerTypeEquals("\u5b9e\u65f6\u8017\u7535-\u5feb\u901f\u8017\u7535\u901a\u77e5\u70b9\u51fb")) {
            //记下点击通知栏的时间
            PowerSaveManager.getInstance(ApplicationEx.getInstance().getApplicationContext())
                    .markClickNotifyTime();
        }

        // Registered after initViews, so onEventMainThread, which calls adapter methods, only runs
        // once the adapter exists.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors onCreate: unregistering keeps onEventMainThread away from a destroyed activity's
        // views, and stopRealTimeStats ends what startRealTimeStats began.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        BatteryInstantManager.getInstance().stopRealTimeStats(this);

    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    /**
     * The back key and the on-screen back button both end in onFinish.
     */
    @Override
    public void onBackPressed() {
        onFinish();
    }

    /**
     * Clears a stale drain record, loads the current snapshot and sets up
     * the ad. Order matters, because initViews depends on the loaded data.
     */
    private void loadData() {
        //上次快速耗电已超过30分钟时清除记录的包名
        if (System.currentTimeMillis() - AppPrefs.getLong("last_drain_fast_time", 0) >= 30 * 60 * 1000)
            AppPrefs.setString("draining_fast_package_name","");
        // The clear above fires once 1,800,000 ms (30 × 60 × 1000) have passed since
        // last_drain_fast_time. A missing time defaults to 0, so the record is cleared then too.
        // For example, a record made 31 minutes ago is wiped, drainingPackage becomes empty, and
        // nothing is pinned.
        drainingPackage = AppPrefs.getString("draining_fast_package_name", "");
        // Supplies only the first snapshot; later ones arrive as ClientHolder events.
        statsData = PowerSaveManager.getInstance(ApplicationEx.getInstance().getApplicationContext())
                .getRealTimeStatsData();
        powerItems = statsData.appList;

        //初始化广告
        adManager = new AdViewManager(new BatteryInstantAdListener(getWindow().getDecorView(),
                "",
                "ca-app-pub-0000000000000000/0000000000",
                0,
                "",
                true));
        // The ad refreshes every 300,000 ms (5 minutes), and a click does not trigger a refresh.
        adManager.setRefreshInterval(5 * 60 * 1000);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.page_battery_instant);

        refreshHeader();
        //列表
        adapter = new BatteryInstantAdapter(this, powerItems);
        //list绑定到UI上
        listView = (ListView) findViewById(R.id.battery_power_list);
        listView.setAdapter(adapter);
        //找到总耗电值并写入
        findViewById(TextView.class, R.id.instant_total_power_value)
                .setText(BatteryFormatUtils.powerFormat(statsData.totalPower));
        //设置总耗电速度
        findViewById(TextView.class, R.id.instant_total_drain_value)
                .setText(BatteryFormatUtils.drainFormat(statsData.totalDrain));
        // With an empty first snapshot the loading view stays visible until onListDataChanged
        // hides it on the first non-empty event.
        if (powerItems.size() > 0)
            findViewById(TextView.class, R.id.loading_view).setVisibility(View.GONE);
        FontManager.setFontTypeTransation(getWindow().getDecorView(),
                new int[]{R.id.tv_title, R.id.tv_status, R.id.tv_list_title});

    }

    /**
     * Called from initViews and after every event, so the header follows the current pref value,
     * including one cleared by loadData.
     */
    private void refreshHeader() {
        findViewById(R.id.layout_back_root).setBackgroundColor(headerColor());
        findViewById(R.id.layout_header).setBackgroundColor(headerColor());
        //根据是否快速耗电更新状态文字
        ((TextView) findViewById(R.id.tv_status))
                .setText(isDrainingFast() ? ResourceUtils.getString(R.string.battery_save_consumeh)
                        : ResourceUtils.getString(R.string.battery_consume_normal));

    }
    //是否记录了快速耗电的应用
    private boolean isDrainingFast() {
        // Reads AppPrefs on every call rather than the drainingPackage field, so the header and
        // row badge see pref changes made after loadData, while pinning keeps the value read
        // there.
        return !TextUtils.isEmpty(AppPrefs.getString("draining_fast_package_name", ""));
    }

    /**
     * Uses the same test as the status text, so the color and the text agree within one
     * refreshHeader call.
     */
    private int headerColor() {
        //设置头部颜色，是否快速耗电
        return ResourceUtils.getColor(isDrainingFast() ? R.color.color_FFE54646 : R.color.color_FF072D3C);
    }

    public void onFinish() {
        //结束
        finish();
    }

    private void bindBackClick() {
        //点击左上角返回
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinish();

            }
        });
    }

    //刷新活动的数据
    public void onListDataChanged() {
        // Hands the adapter the current powerItems reference, since events replace that reference.
        // notifyDataSetChanged then rebinds the visible rows.
        findViewById(TextView.class, R.id.loading_view).setVisibility(View.GONE);
        adapter.setList(powerItems);
        adapter.notifyDataSetChanged();
    }



    /**
     * EventBus calls this on the main thread for each posted ClientHolder, finding it by its
     * onEventMainThread name. An empty appList is ignored, so the screen keeps the last non-empty
     * snapshot instead of going blank.
     */
    public void onEventMainThread(ClientHolder holder) {

        if (holder.client.appList.size() == 0)
            return;
        statsData = holder.client;
            powerItems = statsData.appList;
        //将快速耗电的应用置顶
        if (!StringUtils.isEmpty(drainingPackage)) {

            // Linear scan by package name, where the first match wins.
            AppPowerItem pInfo = null;

            for (AppPowerItem p : powerItems) {
                if (p.packageName.equals(drainingPackage)) {
                    pInfo = p;
                    break;
                }
            }

            if (pInfo != null) {
                // Removing and then inserting at 0 moves the entry to the top without duplicating
                // it. For example, A, B, D with D recorded becomes D, A, B.
                powerItems.remove(pInfo);
            } else {
                //列表中没有时用随机耗电数据补上
                pInfo = new AppPowerItem();

                // With no matching entry, a placeholder is built so the recorded app still shows
                // first. Its power is 50 plus a random value below 200, giving [50, 250), and its
                // drain is in [0, 1).
                pInfo.packageName = drainingPackage;
                pInfo.power = 50 + Math.random() * 200;
                pInfo.drain = Math.random();
            }
            //在0处插入
            powerItems.add(0, pInfo);
        }
        // Totals are written from the new statsData after the list update, and refreshHeader
        // rereads the pref for the color and status.
        onListDataChanged();
        findViewById(TextView.class, R.id.instant_total_power_value)
                .setText(BatteryFormatUtils.powerFormat(statsData.totalPower));

        findViewById(TextView.class, R.id.instant_total_drain_value)
                .setText(BatteryFormatUtils.drainFormat(statsData.totalDrain));
        refreshHeader();

    }


    //广告类
    private class BatteryInstantAdListener extends AdViewConfig {

        public BatteryInstantAdListener(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean banner) {
            super(containerView, fbKey, admobKey, admobType, placement, banner);
        }

        @Override
        public void onRefreshClicked() {
            // Uses the activity's adManager field, which loadData assigns before the first ad
            // refresh.
            adManager.forceRefreshAD(true);
        }

        @Override
        public int getAdmobWidth() {

            // The ad width is the base width minus 16 dp, converted to pixels by
            // ScreenUtils.dp2Px.
            return super.getAdmobWidth() - ScreenUtils.dp2Px(16);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // The bottom separator appears only once an ad has been shown.
            findViewById(R.id.ad_separator_bottom).setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdClicked(boolean isAdmob) {
        }

        @Override
        public int getAdViewPaddingLeft() {
            return ScreenUtils.dp2Px(16);
        }

        @Override
        public int getAdViewPaddingRight() {
            return ScreenUtils.dp2Px(16);
        }
    }


    public class BatteryInstantAdapter extends BaseAdapter {
        /**
         * Holds the list reference given to the constructor or setList, so changes to that list
         * appear after notifyDataSetChanged.
         */
        private ArrayList<AppPowerItem> items;

        public BatteryInstantAdapter(Context context, ArrayList<AppPowerItem> list) {
            this.items = list;
        }

        public void setList(ArrayList<AppPowerItem> newList) {
            this.items = newList;
        }

        @Override
        public int getCount() {

            // A null list yields zero rows instead of throwing.
            return items != null ? items.size() : 0;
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            // The click listener is attached only when a row is first inflated. Because rows are
            // recycled, it reads the row's position from the tag set at the end of getView rather
            // than capturing position.
            if (convertView == null) {
                convertView = LayoutInflater.from(BatteryInstantActivity.this)
                        .inflate(R.layout.layout_battery_instant_item, null);

                LinearLayout itemLayout = (LinearLayout) ViewCache.get(convertView, R.id.layout_battery_instant_item);
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppPowerItem p = items.get((Integer) v.getTag());
                        // Does not open the detail page once the activity is finishing.
                        if (!isFinishing()) {
                            IntentUtils.showAppDetailPage(BatteryInstantActivity.this, 1,
                                    p.packageName, false,
                                    "App\u8be6\u60c5\u9875-\u4ece\u5b9e\u65f6\u8017\u7535\u8fdb\u5165");
                        }
                    }
                });
                FontManager.setFontTypeTransation(convertView,
                        new int[]{R.id.id_battery_usage_title});

            }

            AppPowerItem appPower = (AppPowerItem) getItem(position);

            ImageView resIcon = (ImageView) ViewCache.get(convertView, R.id.id_battery_usage_icon);

            resIcon.setImageDrawable(PackageUtils.getPackageIcon(appPower.packageName));

            TextView name = (TextView) ViewCache.get(convertView, R.id.id_battery_usage_title);

            name.setText(PackageUtils.getNameByPackage(appPower.packageName));

            TextView battery = (TextView) ViewCache.get(convertView, R.id.id_battery_power);

            battery.setText(BatteryFormatUtils.powerFormat(appPower.power));

            TextView drains = (TextView) ViewCache.get(convertView, R.id.id_battery_drain);

            drains.setText(BatteryFormatUtils.drainFormat(appPower.drain));

            // Compares against the pref at bind time, so the badge marks the recorded app's row
            // whether or not it was pinned.
            if (appPower.packageName.equals(AppPrefs.getString("draining_fast_package_name", "")))
                ViewCache.get(convertView, R.id.layout_tag).setVisibility(View.VISIBLE);
            else
                ViewCache.get(convertView, R.id.layout_tag).setVisibility(View.GONE);

            // Tags are refreshed on every bind, so a recycled row's listener resolves to the
            // position that row now shows.
            ViewCache.get(convertView, R.id.layout_battery_instant_item).setTag(position);
            ViewCache.get(convertView, R.id.layout_tag).setTag(position);

            return convertView;
        }
    }


}
