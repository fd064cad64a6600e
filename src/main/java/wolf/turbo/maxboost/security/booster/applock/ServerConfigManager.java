/*
 * Holds switches (rating prompt, ad slots, charging-screen refresh) and a refresh interval parsed
 * from server JSON, using defaults until parsed. The constructor parses the first stored row from
 * ServerConfigDao, or fetches from the server when none is stored. Fetches run on TaskScheduler
 * and are throttled by "config_update_last_time" against updateInterval; a successful one is
 * parsed, timestamped and replaces the stored row. Every parse that completes posts
 * ServerConfigUpdatedEvent. Flags are AtomicBooleans read without locking, while the language list
 * shares the instance lock of parseConfig and getGoogleRateLanguageList.
 */
package wolf.turbo.maxboost.security.booster.applock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.dao.ServerConfigDao;
import wolf.turbo.maxboost.security.booster.model.holder.ServerConfigUpdatedEvent;
import wolf.turbo.maxboost.security.booster.model.pojo.ServerConfigInfo;
import wolf.turbo.maxboost.security.booster.util.JsonUtil;
import wolf.turbo.maxboost.security.booster.util.ServerConfigUtil;

/**
 * 服务器同步配置管理器
 */

public class ServerConfigManager {
    private static final String TAG = "ServerConfigManager";

    private static ServerConfigManager instance = null;

    private ArrayList<String> googleRateLanguages;
    /**
     * Minimum gap between fetches in ms; the default 2 * 60 * 60 * 1000 is 7,200,000 (2 hours).
     */
    private long updateInterval;
    private AtomicBoolean googleRateEnable;
    private AtomicBoolean chargingScreenOnRefresh;
    private AtomicBoolean splashAdEnable;
    private AtomicBoolean featureCardAdEnable;
    private AtomicBoolean mainCleanAdEnable;
    private AtomicBoolean mainBoostAdEnable;
    private AtomicBoolean mainSecurityAdEnable;

    public static ServerConfigManager getInstance() {
        if (instance == null) {

            synchronized (ServerConfigManager.class) {

                if (instance == null) {
                    instance = new ServerConfigManager();
                }
            }
        }
        return instance;
    }

    private ServerConfigManager() {
        updateInterval = 2 * 60 * 60 * 1000;
        googleRateEnable = new AtomicBoolean(true);
        chargingScreenOnRefresh = new AtomicBoolean(false);
        splashAdEnable = new AtomicBoolean(true);
        featureCardAdEnable = new AtomicBoolean(true);
        mainCleanAdEnable = new AtomicBoolean(true);
        mainBoostAdEnable = new AtomicBoolean(true);
        mainSecurityAdEnable = new AtomicBoolean(true);
        googleRateLanguages = new ArrayList<>();

        loadConfiguration();
    }

    public synchronized List<String> getGoogleRateLanguageList() {

        // Returns a shallow copy, so callers never see later changes; the lock keeps the copy from
        // being taken mid-rebuild.
        return (List<String>) googleRateLanguages.clone();
    }

    public boolean isGoogleRateEnable() {

        return googleRateEnable.get();
    }

    public boolean isFeatureCardAdEnable() {
        return featureCardAdEnable.get();
    }

    public boolean isSplashAdEnable() {
        return splashAdEnable.get();
    }

    public boolean isMainCleanAdEnable() {
        return mainCleanAdEnable.get();
    }

    public boolean isMainBoostAdEnable() {
        return mainBoostAdEnable.get();
    }

    public boolean isMainSecurityAdEnable() {
        return mainSecurityAdEnable.get();
    }

    public void tryRefreshServerConfig() {
        // Throttled like every fetch: inside the interval this returns without any request.
        updateConfigFromServer();
    }

    private void loadConfiguration() {

        List<ServerConfigInfo> configurationList = ServerConfigDao.getConfiguration();
        // Null or empty means nothing stored; otherwise only the first row is parsed and no fetch
        // is made at construction.
        if (configurationList == null || configurationList.size() == 0) {
            updateConfigFromServer();
        } else {

            String jsonData = configurationList.get(0).dataJson;
            parseConfig(jsonData);
        }
    }

    private void updateConfigFromServer() {

        long now = System.currentTimeMillis();
        long lastUpdateTime = AppPrefs.getLong("config_update_last_time", 0);
        // E.g. with the 2-hour interval and a last update 90 minutes ago, 5,400,000 < 7,200,000
        // and nothing is fetched; with no stored time (0) the first fetch always goes ahead.
        if (now - lastUpdateTime < updateInterval) {
            return;
        }

        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {

                ServerConfigUtil.sendUpdateRequestPost(new ServerConfigUtil.UpdateCallback() {
                    @Override
                    public void onDataUpdated(boolean hasFailed, String json) {

                        // On failure no timestamp is written, so the next refresh call tries again
                        // at once.
                        if (hasFailed) {
                            Logger.d(TAG, "getConfigFromServer fail");
                            return;
                        }

                        Logger.d(TAG, "getConfigFromServer Suc");
                        // parseConfig handles its own JSON errors, so the timestamp and save below
                        // run either way.
                        parseConfig(json);
                        // update last update time
                        AppPrefs.setLong("config_update_last_time", System.currentTimeMillis());

                        // save to db
                        ServerConfigDao.removeConfigurationInfo();
                        // Removing before saving keeps one stored row, which loadConfiguration
                        // reads as get(0).
                        ServerConfigDao.saveConfiguration(json);
                    }
                });
            }
        });
    }

    private synchronized void parseConfig(String json) {

        try {

            JSONObject root = new JSONObject(json);
            // A body without "data" throws here; it is caught below, nothing changes and no event
            // is posted.
            JSONObject data = root.getJSONObject("data");

            JSONObject googleJson = JsonUtil.getJSONObject(data, "google_play_rate", null);
            // The whole block is optional; when absent the previous languages and flag stay.
            if (googleJson != null) {

                JSONArray langJson = JsonUtil.getJSONArray(googleJson, "lang", new JSONArray());
                // The language list is replaced as a whole, not merged; without "lang" it is emptied.
                googleRateLanguages.clear();
                for (int index = 0; index < langJson.length(); index++) {

                    googleRateLanguages.add(langJson.getString(index));
                }

                int googleEnable = JsonUtil.getInt(googleJson, "enable", 1);
                // Only exactly 1 enables; a missing "enable" defaults to 1.
                googleRateEnable.set(googleEnable == 1);
            }

            int hour = JsonUtil.getInt(data, "update_interval", 2);
            // Values of 0 or below keep the current interval; e.g. 6 gives 6 * 60L * 60 * 1000 =
            // 21,600,000 ms, with 60L keeping the math in long.
            if (hour > 0) {
                updateInterval = hour * 60L * 60 * 1000;
            }

            int chargingScreen = JsonUtil.getInt(data, "charging_page_screen_on_refresh", 0);
            // Each switch is on only for exactly 1, so 2 also means off; the charging refresh
            // defaults to 0 and the ad switches to 1.
            chargingScreenOnRefresh.set(chargingScreen == 1);

            int splashPage = JsonUtil.getInt(data, "splash_page_advertisement", 1);
            splashAdEnable.set(splashPage == 1);

            int featureCard = JsonUtil.getInt(data, "feature_card_ad", 1);
            featureCardAdEnable.set(featureCard == 1);

            int mainPageClean = JsonUtil.getInt(data, "main_clean_ad", 1);
            mainCleanAdEnable.set(mainPageClean == 1);

            int mainPageBoost = JsonUtil.getInt(data, "main_boost_ad", 1);
            mainBoostAdEnable.set(mainPageBoost == 1);

            int mainPageSecurity = JsonUtil.getInt(data, "main_security_ad", 1);
            mainSecurityAdEnable.set(mainPageSecurity == 1);

            // Posted only after every field above is set.
            EventBus.getDefault().post(new ServerConfigUpdatedEvent());

        } catch (JSONException e) {

            // An error partway leaves fields read before it already updated.
            Logger.error(e);
        }
    }
}
