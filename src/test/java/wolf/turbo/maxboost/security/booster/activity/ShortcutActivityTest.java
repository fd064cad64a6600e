package wolf.turbo.maxboost.security.booster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import wolf.turbo.maxboost.security.booster.Host;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.applock.AppInfoManager;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.util.ShortcutHelper;

/** The home-screen boost shortcut, as MainActivity creates it: ShortcutActivity boosts in place. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class ShortcutActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void neverBoosted() {
        AppPrefs.setLong("last_boost_time", 0L);
    }

    private TextView boostFromShortcut() {
        ShortcutHelper.createShortcut(app.getString(R.string.tab_boost), ShortcutActivity.class.getName(),
                R.drawable.ic_shortcut_boost, "快捷菜单-加速");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent request = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", request.getAction());
        Intent shortcut = request.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        ShortcutActivity activity = Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup().get();
        TextView result = activity.findViewById(R.id.tvAppOptimization);
        Host.await(() -> result.length() > 0);
        return result;
    }

    @Test
    public void shortcutStopsTheRunningAppAndShowsTheBoost() {
        Host.run("com.example.game");
        long before = System.currentTimeMillis();

        String result = boostFromShortcut().getText().toString();

        // one app stopped: 2 to 6 %
        assertTrue(result, result.matches(app.getString(R.string.boost_memory, "[2-6]%")));
        Host.await(() -> "com.example.game".equals(Host.lastStopped()));
        assertTrue(AppPrefs.getLong("last_boost_time", 0) >= before);
    }

    /** Thirteen running apps: three rounds of four icons, a last round of one, then the result. */
    @Test
    public void lastRoundOfOneIconEndsWithTheResult() throws Exception {
        String[] running = new String[13];
        for (int i = 0; i < running.length; i++) {
            running[i] = "com.example.app" + i;
        }
        Host.run(running);
        // Frames 250 ms apart: each round of icons has flown before the next tick comes, as when a tick runs late.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(250));
        TextView result = Robolectric.buildActivity(ShortcutActivity.class).setup().get().findViewById(R.id.tvAppOptimization);
        Host.await(() -> result.length() > 0);

        // 13 apps stopped: 12 to 16 %
        String text = result.getText().toString();
        assertTrue(text, text.matches(app.getString(R.string.boost_memory, "1[2-6]%")));
    }

    /** Only this app installed and nothing running: a single icon flies, then the result shows. */
    @Test
    public void singlePackageEndsWithBestPerformance() {
        Host.run();
        assertEquals(1, AppInfoManager.getInstance().getPackageInfoList(true).size());

        assertEquals(app.getString(R.string.best_performance), boostFromShortcut().getText().toString());
    }
}
