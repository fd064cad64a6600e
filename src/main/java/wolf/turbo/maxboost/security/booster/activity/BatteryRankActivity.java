/*
 * Shows apps ranked by their share of battery use, taken from a single PowerSaveManager stats
 * snapshot, with the snapshot's update time and a banner ad. initViews attaches the adapter, sets
 * up the ad, then copies the snapshot's app list into rankItems, which the adapter reads directly.
 * Because views are recycled, each row resets its styling on every bind before the first two
 * positions get their own colors.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.battery.manager.PowerSaveManager;
import com.battery.model.AppPowerItem;
import com.battery.model.ClientSession;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.ads.AdViewConfig;
import wolf.turbo.maxboost.security.booster.ads.AdViewManager;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.FontManager;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;
import wolf.turbo.maxboost.security.booster.util.BatteryFormatUtils;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.view.CircleProgressBar;
import wolf.turbo.maxboost.security.booster.view.ViewCache;

public class BatteryRankActivity extends BaseActivity {
    //耗电排行页面
    private ListView listView;
    private BatteryRankAdapter adapter;
    private AdViewManager adManager;

    /**
     * Filled once in initViews and read directly by the inner adapter.
     */
    private ArrayList<AppPowerItem> rankItems = new ArrayList<>();

    /**
     * Shared by all instances. The pattern gives month/day/year and a 24-hour time in the default
     * locale and time zone.
     */
    private static final DateFormat UPDATE_TIME_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm");
    //表示时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_rank);
        initViews();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate, so this notify also runs after initViews has filled
        // rankItems. rankItems is not reloaded here, so later resumes rebind the same snapshot.
        adapter.notifyDataSetChanged();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        adManager = null;
    }


    private void initViews() {

        findViewById(TextView.class, R.id.tv_title).setText(R.string.battery_use_rank);

        listView = findViewById(ListView.class, R.id.lv_battery_rank);
        // The adapter is attached before rankItems is filled; the onResume notify covers the
        // filled list.
        adapter = new BatteryRankAdapter();
        listView.setAdapter(adapter);

        adManager = new AdViewManager(new BatteryRankAdListener(getWindow().getDecorView(),

                "",
                "ca-app-pub-0000000000000000/0000000000",
                0,
                "",
                true));

        // The ad refreshes every 300,000 ms (5 minutes), and a click does not trigger a refresh.
        adManager.setRefreshInterval(5 * 60 * 1000);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
//广告刷新

        ClientSession statsData = PowerSaveManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).getStatsData();
        // addAll puts the snapshot's items into this activity's own list, and this is the only
        // place it is filled.
        rankItems.addAll(statsData.appList);
//加列表数据

        String updateTime = UPDATE_TIME_FORMAT.format(new Date(statsData.updateTime));

        // statsData.updateTime is taken as epoch milliseconds by new Date, and the formatted time
        // is placed into the last_update_time string by String.format.
        findViewById(TextView.class, R.id.tv_update_time).setText(String.format(ResourceUtils.getString(R.string.last_update_time), updateTime));
        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tv_update_time});
    }
   //配置广告
    private class BatteryRankAdListener extends AdViewConfig {

        public BatteryRankAdListener(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean banner) {
            super(containerView, fbKey, admobKey, admobType, placement, banner);
        }

        @Override
        public void onRefreshClicked() {
            // Refreshes through the outer activity's adManager.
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
            // The top separator appears only once an ad has been shown.
            findViewById(R.id.ad_separator_top).setVisibility(View.VISIBLE);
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
   //耗电排行列表，前两名高亮显示

    private class BatteryRankAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rankItems.size();
        }

        @Override
        public Object getItem(int position) {
            return rankItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (null == convertView) {

                convertView = getLayoutInflater().inflate(R.layout.layout_battery_rank_item, null);
                // Fonts are applied only at inflation because they stay on the views when a row is
                // recycled.
                FontManager.setFontTypeTransation(convertView, new int[]{R.id.tv_app_name, R.id.tv_battery_percent});
            }

            // Every bind first applies the default grey colors and text size, so a recycled row
            // styled for position 0 or 1 loses that styling before the checks below. The rank
            // shown is position + 1, so position 0 shows 1. The progress is (int)(percent × 100),
            // so 0.456 gives 45.
            AppPowerItem p = (AppPowerItem) getItem(position);
            //列表赋值
            ((TextView) ViewCache.get(convertView, R.id.tv_rank_num)).setText("" + (position + 1));
            ((TextView) ViewCache.get(convertView, R.id.tv_rank_num)).setTextColor(ResourceUtils.getColor(R.color.color_3D4E586A));

            ((ImageView) ViewCache.get(convertView, R.id.iv_app_icon)).setImageDrawable(PackageUtils.getPackageIcon(p.packageName));
            ((TextView) ViewCache.get(convertView, R.id.tv_app_name)).setText(PackageUtils.getNameByPackage(p.packageName));
            //写入百分比
            ((TextView) ViewCache.get(convertView, R.id.tv_battery_percent)).setText(BatteryFormatUtils.percentFormatPrecise(p.percent,0));
            ((TextView) ViewCache.get(convertView, R.id.tv_battery_percent)).setTextColor(ResourceUtils.getColor(R.color.text_third_level_color));
            // The layout's 14sp, which a recycled first row may have changed for "100%".
            ((TextView) ViewCache.get(convertView, R.id.tv_battery_percent)).setTextSize(14);
            //进度条
            ((CircleProgressBar) ViewCache.get(convertView, R.id.battery_consume_circle_bar)).setCirclePaintColor(ResourceUtils.getColor(R.color.text_third_level_color));
            ((CircleProgressBar) ViewCache.get(convertView, R.id.battery_consume_circle_bar)).setCircleProgressBgColor(ResourceUtils.getColor(R.color.color_144E586A));
            ((CircleProgressBar) ViewCache.get(convertView, R.id.battery_consume_circle_bar)).setProgress((int)(p.percent*100));

            // Only the top row can get the larger text. When its percent formats as "100%", the
            // size becomes 30 px converted by ScreenUtils.px2Dp, which setTextSize then applies in
            // sp units.
            if (0 == position) {
                if(BatteryFormatUtils.percentFormatPrecise(p.percent,0).equals("100%") )
                    ((TextView) ViewCache.get(convertView, R.id.tv_battery_percent)).setTextSize(ScreenUtils.px2Dp(30.0F));

                ((TextView) ViewCache.get(convertView, R.id.tv_rank_num)).setTextColor(ResourceUtils.getColor(R.color.color_FFE54646));
                ((TextView) ViewCache.get(convertView, R.id.tv_battery_percent)).setTextColor(ResourceUtils.getColor(R.color.color_E54646));
                ((CircleProgressBar) ViewCache.get(convertView, R.id.battery_consume_circle_bar)).setCirclePaintColor(ResourceUtils.getColor(R.color.color_E54646));
                ((CircleProgressBar) ViewCache.get(convertView, R.id.battery_consume_circle_bar)).setCircleProgressBgColor(ResourceUtils.getColor(R.color.color_144E586A));
            }
            // The second row gets its own color set, and rows from index 2 on keep the defaults
            // applied above.
            if (1 == position) {
                ((TextView) ViewCache.get(convertView, R.id.tv_rank_num)).setTextColor(ResourceUtils.getColor(R.color.color_worst));
                ((TextView) ViewCache.get(convertView, R.id.tv_battery_percent)).setTextColor(ResourceUtils.getColor(R.color.color_FFB446));
                ((CircleProgressBar) ViewCache.get(convertView, R.id.battery_consume_circle_bar)).setCirclePaintColor(ResourceUtils.getColor(R.color.color_FFB446));
                ((CircleProgressBar) ViewCache.get(convertView, R.id.battery_consume_circle_bar)).setCircleProgressBgColor(ResourceUtils.getColor(R.color.color_144E586A));
            }



            return convertView;
        }
    }

}
