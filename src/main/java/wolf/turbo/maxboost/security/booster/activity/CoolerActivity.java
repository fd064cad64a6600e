package wolf.turbo.maxboost.security.booster.activity;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.MemoryCleaner;
import wolf.turbo.maxboost.security.booster.home.clean.HomePage;
import wolf.turbo.maxboost.security.booster.model.holder.FlagLevel;
import wolf.turbo.maxboost.security.booster.model.pojo.ProcessItem;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.util.BatteryUtils;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.view.FeatureFillView;

/**
 * CPU cooler: stops the running apps that heat the phone, keeps the lowered temperature for 30
 * minutes and hands the degrees dropped (0 when it was cooled in the last 30 minutes) to
 * CoolerResultActivity as the long intent_data.
 */
public class CoolerActivity extends BaseActivity implements MemoryCleaner.CleanCallback {
    private int temperature;
    private int stoppedApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        temperature = getIntent().getIntExtra("org_temperature", 0);
        if (temperature <= 0) {
            temperature = BatteryUtils.getDeviceTemperature(this);
        }
        if (HomePage.isOptimalForCpuCooler()) {
            showResult(0);
            return;
        }
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                ArrayList<ProcessItem> list = MemoryCleaner.getInstance().getCanCleanList(true, true);
                // Apps stopped by an earlier cooling that still run under the same pid are not
                // counted again.
                for (int i = list.size() - 1; i >= 0; i--) {
                    ProcessItem app = list.get(i);
                    ProcessItem cached = AppPrefs.cachedAppCache.get(app.name);
                    if (cached != null && cached.pid == app.pid) {
                        list.remove(i);
                    } else {
                        AppPrefs.cachedAppCache.put(app.name, app);
                    }
                }
                stoppedApps = list.size();
                MemoryCleaner.getInstance().doMemoryClean(CoolerActivity.this, list, 0);
            }
        });
    }

    @Override
    public void onCleanStart() {
    }

    @Override
    public void onClean(String packageName, long memSize) {
    }

    @Override
    public void onCleanFinish() {
        // One degree for each app stopped, at most a tenth of the temperature.
        int dropped = Math.min(stoppedApps, temperature / 10);
        AppPrefs.setLong("last_cooler_time", System.currentTimeMillis());
        AppPrefs.setKeepTemperature(temperature - dropped);
        showResult(dropped);
    }

    private void showResult(long dropped) {
        Intent intent = IntentUtils.createActivityStartIntent(this, CoolerResultActivity.class);
        intent.putExtra("intent_data", dropped);
        intent.putExtra("back_to_main", shouldBackToMain());
        startActivity(intent);
        EventBus.getDefault().post(new FlagLevel(false, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE, 0)));
        finish();
    }
}
