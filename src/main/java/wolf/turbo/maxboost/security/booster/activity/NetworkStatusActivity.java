/*
 * Shows a live list of apps with their download and upload rates, the total rates for the device
 * and a label for the current connection, with banner ads above. On create, init looks up the
 * views, starts an ad manager and asks a background task for the monitored app list. That result
 * is summed on the UI thread into totals and handed to a new adapter. After that, EventBus
 * deliveries either replace the list and totals (EntryList) or rewrite the connection label
 * (NetworkState); registration happens in onCreate and is undone in onDestroy. Tapping a row or
 * its action button opens that app's detail page.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.ads.AdViewConfig;
import wolf.turbo.maxboost.security.booster.ads.AdViewManager;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.HotDotHelper;
import wolf.turbo.maxboost.security.booster.applock.MonitorManager;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.holder.EntryList;
import wolf.turbo.maxboost.security.booster.model.holder.NetworkState;
import wolf.turbo.maxboost.security.booster.model.pojo.AppRecord;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.util.Analytics;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.util.NetworkTypeNames;
import wolf.turbo.maxboost.security.booster.util.NetworkUtils;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.util.SpeedFormatter;
import wolf.turbo.maxboost.security.booster.view.ViewCache;

public class NetworkStatusActivity extends BaseActivity {
    /**
     * The list the adapter shows; it is replaced as a whole by each load or event, never edited in
     * place, and every replacement is followed by onListDataChanged.
     */
    public ArrayList<AppRecord> networkItems = new ArrayList();
    public NetworkSpeedAdapter speedAdapter;
    private AdViewManager bannerAd;
    public ListView blockList;
    /**
     * Download rate shown at the top, either summed from the rows or taken from an EntryList;
     * refreshSpeedTexts formats it together with totalUpBytes.
     */
    private long totalDownBytes;
    public TextView upSpeedText;
    public TextView downSpeedText;
    public TextView networkNameText;
    private TextView downUnitText;
    private TextView upUnitText;
    private long totalUpBytes;

    @Override
    public void onCreate(Bundle bundle) {
        // setContentView must run before initAdsBanner and init, since both look up views in this
        // layout.
        super.onCreate(bundle);
        setContentView(R.layout.activity_network_status);
        initAdsBanner();
        init();
        // The guard keeps the activity from being registered with EventBus a second time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }
    public void initAdsBanner() {
        // Loads a plain AdRequest into the layout's AdView; this is separate from the
        // AdViewManager banner that init builds over the whole decor view.
        AdView googleAdView = (AdView) this.findViewById(R.id.bannerAdView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        googleAdView.loadAd(adRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    private void exitPage() {
        // When the main screen is not alive and shouldBackToMain allows it, the back destination
        // is started before finishing so the user has a screen to return to.
        if (!MainActivity.isAlive && shouldBackToMain()) {
            startActivity(HotDotHelper.getBackDestIntent(this));
        }
        finish();
        Analytics.endTimedEvent("结果页停留时间");
    }

    public void init() {
        // 1800000 ms is 30 minutes. If the stored timestamp is 40 minutes old, the difference is
        // 2400000, which is at least 1800000, so the package is cleared and no row is drawn with
        // the red button. A timestamp of 0 (never set) is always cleared as well.
        if (System.currentTimeMillis() - AppPrefs.getLong("last_high_network_use_time", 0) >= 1800000) {
            AppPrefs.setString("network_high_use_package_name", "");
            AppPrefs.setLong("last_high_network_use_time", 0L);
        }
        this.setPageTitle(R.string.page_network);
        this.networkNameText = (TextView) findViewById(R.id.tv_network_name);
        // The adapter starts over the empty list and is rebuilt once data arrives.
        this.speedAdapter = new NetworkSpeedAdapter(this, this.networkItems);
        this.downSpeedText = (TextView) findViewById(R.id.tv_network_down);
        this.upSpeedText = (TextView) findViewById(R.id.tv_network_up);
        this.downUnitText = (TextView) findViewById(R.id.tv_network_down_unit);
        this.upUnitText = (TextView) findViewById(R.id.tv_network_up_unit);
        this.blockList = (ListView) findViewById(R.id.block_list);
        this.blockList.setAdapter(this.speedAdapter);
        //更新广告
        this.bannerAd = new AdViewManager(new NetworkBannerAd(this.getWindow().getDecorView(), "", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 0, "", true));
        // 300000 ms makes the banner refresh every 5 minutes.
        this.bannerAd.setRefreshInterval(300000);
        this.bannerAd.setRefreshWhenClicked(false);
        this.bannerAd.refreshAD();
        // Runs last because it writes into the text views and list found above.
        loadNetworkData();
    }

    private void loadNetworkData() {
        TaskScheduler.run(new Runnable() {
            public void run() {
                // getShowList runs on the TaskScheduler worker; only the UI-thread block below
                // touches views.
                final ArrayList<AppRecord> records = MonitorManager.instance().getShowList();
                TaskScheduler.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            networkItems = records;
                            // The totals are zeroed before summing, so repeated loads do not add
                            // onto earlier figures.
                            totalDownBytes = 0;
                            totalUpBytes = 0;
                            Iterator<AppRecord> it = networkItems.iterator();
                            while (it.hasNext()) {
                                AppRecord record = it.next();
                                // Totals are sums over the rows: downSpeed feeds the download figure
                                // and upSpeed the upload figure. For example, rows of 1000
                                // and 500 give 1500 down.
                                totalDownBytes += record.downSpeed;
                                totalUpBytes += record.upSpeed;
                            }
                            refreshSpeedTexts();
                            onListDataChanged();
                        } catch (Exception e) {
                            if (records != null && networkItems != null) {
                            }
                        }
                    }
                });
            }
        });
        // The connection label comes from the starting intent right away, while the app list is
        // still loading; NetworkState events overwrite it later.
        String data = getIntent().getStringExtra("network_currnet_status");
        networkNameText.setText(data);
    }

    /**
     * A new adapter is built on every change instead of notifying the old one. It is attached only
     * when the list is non-null, and its getCount treats a null list as empty.
     */
    public void onListDataChanged() {
        speedAdapter = new NetworkSpeedAdapter(this, networkItems);
        if (networkItems != null) {
            blockList.setAdapter(speedAdapter);
        }
    }

    private void refreshSpeedTexts() {
        // formatSizeByteToArray splits a byte count into a number in index 0 and a unit in index
        // 1. The unit view gets "/s" appended so it reads as a rate.
        String[] downSpeeds = FormatUtils.formatSizeByteToArray(this, this.totalDownBytes, true);
        String[] upSpeeds = FormatUtils.formatSizeByteToArray(this, this.totalUpBytes, true);
        this.downSpeedText.setText(downSpeeds[0]);
        this.downUnitText.setText(downSpeeds[1]+"/s");
        this.upSpeedText.setText(upSpeeds[0]);
        this.upUnitText.setText(upSpeeds[1]+"/s");
    }

    public void onEventMainThread(EntryList entryList) {
        Logger.d("Speedxx", "OnNetworkSpeedDataUpdated: " + entryList.totalUpSpeed + " " + entryList.totalDownSpeed);
        // clone makes a shallow copy, so later changes to the event's entry list do not change the
        // list the adapter is showing. The cast assumes entries is an ArrayList.
        this.networkItems = (ArrayList) entryList.entries.clone();
        // Here the download total comes from totalDownSpeed and the upload total from totalUpSpeed, not
        // from summing the rows.
        this.totalDownBytes = entryList.totalDownSpeed;
        this.totalUpBytes = entryList.totalUpSpeed;
        refreshSpeedTexts();
        onListDataChanged();
    }

    public void onEventMainThread(NetworkState state) {
        // The switch compares the connect type as a string. The literal "default" is a real case,
        // separate from the default branch, and any other string leaves the label unchanged.
        switch (state.getNetworkConnectType()) {
            case "scaning":
                this.networkNameText.setText(ResourceUtils.getString(R.string.scanning));
                return;
            case "connected":
                if (!state.getInfo().isConnected()) {
                    this.networkNameText.setText(ResourceUtils.getString(R.string.connect_fail_network));
                    return;
                } else if (state.getNetworkType() == 1) {
                    this.networkNameText.setText(state.getTitle());
                    return;
                } else {
                    this.networkNameText.setText(NetworkUtils.getNetWorkTypeName(this, state.getNetworkType()));
                    return;
                }
            case "connecting":
                this.networkNameText.setText(ResourceUtils.getString(R.string.connect_network));
                return;
            case "default":
                // For the "default" state, types listed in NetworkTypeNames show their mapped name
                // and any unlisted type shows the disconnected text.
                if (NetworkTypeNames.typeNames.containsKey(state.getNetworkType())) {
                    this.networkNameText.setText(NetworkTypeNames.typeNames.get(state.getNetworkType()));
                    return;
                } else {
                    this.networkNameText.setText(R.string.network_disconnect);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Returns the text between the first and the last double quote, because ".*" is greedy. For
     * example, "Home" in quotes becomes Home. Input without quotes makes find fail, group then
     * throws IllegalStateException, and the input comes back unchanged. A null input makes matcher
     * throw, which the Throwable catch absorbs, so null is returned.
     */
    public static String extractSSIDString(String ssid) {
        try {
            Matcher matcher = Pattern.compile("\"(.*)\"").matcher(ssid);
            matcher.find();
            ssid = matcher.group(1);
        } catch (IllegalStateException e) {
        } catch (Throwable ignore) {
        }
        return ssid;
    }

    /**
     * Adapter over the list reference it is given; the list is not copied.
     */
    public class NetworkSpeedAdapter extends BaseAdapter {
        private ArrayList<AppRecord> items;

        public NetworkSpeedAdapter(Context context, ArrayList<AppRecord> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int index) {
            return this.items.get(index);
        }

        @Override
        public long getItemId(int index) {
            // The row id is just its position.
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Click listeners are attached only when a row is inflated. Recycled rows keep the
            // same listeners, which read the position from the view tag set at the end of each
            // bind, so a reused row opens the app it currently shows.
            if (convertView == null) {
                convertView = LayoutInflater.from(NetworkStatusActivity.this).inflate(R.layout.layout_network_speed_item, null);

                ((LinearLayout) ViewCache.get(convertView, R.id.id_netspeed_item)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AppRecord item = (AppRecord) getItem((Integer) v.getTag());
                        Logger.d("speed", "item: " + item.packageName);
                        IntentUtils.showAppDetailPage(NetworkStatusActivity.this, 2, item.packageName, false, "App详情页-从实时网络进入");
                    }
                });
                ((TextView) ViewCache.get(convertView, R.id.tv_action)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AppRecord item = (AppRecord) getItem((Integer) v.getTag());
                        IntentUtils.showAppDetailPage(NetworkStatusActivity.this, 2, item.packageName, false, "App详情页-从实时网络进入");
                    }
                });
            }
            AppRecord item = (AppRecord) getItem(position);
            ((ImageView) ViewCache.get(convertView, R.id.id_netspeed_icon)).setImageDrawable(PackageUtils.getPackageIcon(item.packageName));
            ((TextView) ViewCache.get(convertView, R.id.id_netspeed_title)).setText(PackageUtils.getNameByPackage(item.packageName));
            ((TextView) ViewCache.get(convertView, R.id.id_netspeed_down_speed)).setText(SpeedFormatter.speedToString(item.downSpeed));
            ((TextView) ViewCache.get(convertView, R.id.id_netspeed_up_speed)).setText(SpeedFormatter.speedToString(item.upSpeed));

            // The row whose package matches the stored heavy-use package gets a red action button
            // and all others green. The stored value is cleared after 30 minutes in init.
            if (item.packageName.equals(AppPrefs.getString("network_high_use_package_name", ""))) {
                ((TextView) ViewCache.get(convertView, R.id.tv_action)).setBackgroundResource(R.drawable.btn_red_selector_round4dp);
            } else {
                ((TextView) ViewCache.get(convertView, R.id.tv_action)).setBackgroundResource(R.drawable.btn_green_ff00c858_selector_round4dp);
            }

            ((LinearLayout) ViewCache.get(convertView, R.id.id_netspeed_item)).setTag(position);
            ((TextView) ViewCache.get(convertView, R.id.tv_action)).setTag(position);
            return convertView;
        }
    }

    /**
     * Ad layout hooks for the banner: refresh on click, width, padding and revealing the
     * separator.
     */
    private class NetworkBannerAd extends AdViewConfig {
        public NetworkBannerAd(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean banner) {
            super(containerView, fbKey, admobKey, admobType, placement, banner);
        }

        @Override
        public void onRefreshClicked() {
            // Uses the outer bannerAd, which is assigned only after this config is constructed, so
            // this relies on clicks arriving after init has finished.
            NetworkStatusActivity.this.bannerAd.forceRefreshAD(true);
        }

        @Override
        public int getAdmobWidth() {
            // Requests an ad 16dp narrower than the width the base config computes.
            return super.getAdmobWidth() - ScreenUtils.dp2Px(16);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // The separator under the banner is shown only once an ad is displayed.
            NetworkStatusActivity.this.findViewById(R.id.ad_separator_bottom).setVisibility(View.VISIBLE);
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
}
