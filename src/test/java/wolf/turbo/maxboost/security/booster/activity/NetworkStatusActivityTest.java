/*
 * Tests the network status screen and the traffic sampler behind it, with a TrafficStats shadow
 * whose per-uid counters grow by a fixed step on each read. setUp clears the shadow, installs
 * three packages with their own uids, steps and INTERNET permission or lack of it, and reports a
 * connected Wi-Fi network named HomeNet. The tests start LionWorkService so its sampler reads the
 * counters, open NetworkStatusActivity from the NETWORK toolbar action or the notification, and
 * poll the list with waitUntil. They check per-app speeds and the total, the high-use
 * notification, the network name after connectivity broadcasts, and that screen off stops sampling
 * while screen on starts it again.
 */
package wolf.turbo.maxboost.security.booster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static wolf.turbo.maxboost.security.booster.JunkNetworkTestSupport.waitUntil;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import wolf.turbo.maxboost.security.booster.JunkNetworkTestSupport;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.MonitorManager;
import wolf.turbo.maxboost.security.booster.broadcast.NetworkChangeReceiver;
import wolf.turbo.maxboost.security.booster.service.LionWorkService;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;
import wolf.turbo.maxboost.security.booster.util.SpeedFormatter;

/**
 * The Config line sends the app's TrafficStats uid reads through the shadow below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkStatusActivityTest.ShadowUidTraffic.class)
public class NetworkStatusActivityTest {
    /** The host's per-uid counters: each read adds the uid's step, as an app moving that much per sample. */
    @Implements(TrafficStats.class)
    public static class ShadowUidTraffic extends ShadowTrafficStats {
        /**
         * Receive and transmit steps per uid; a uid with no step always reads 0.
         */
        static final Map<Integer, long[]> steps = new ConcurrentHashMap<>();
        /**
         * Running totals per uid; concurrent maps because the sampler reads them while the test
         * thread changes steps.
         */
        static final Map<Integer, long[]> counters = new ConcurrentHashMap<>();

        @Implementation
        protected static long getUidRxBytes(int uid) {
            // Index 0 is receive and index 1 is transmit; each advances only on its own read.
            return advance(uid, 0);
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return advance(uid, 1);
        }

        private static long advance(int uid, int index) {
            long[] step = steps.get(uid);
            if (step == null) {
                return 0;
            }
            // The first read creates a zeroed pair; with a 300000 step, reads return 300000,
            // 600000 and so on, so any two reads differ by one step.
            long[] counter = counters.computeIfAbsent(uid, u -> new long[2]);
            return counter[index] += step[index];
        }
    }

    private Context app;

    @Before
    public void setUp() throws Exception {
        JunkNetworkTestSupport.reset();
        app = ApplicationEx.getInstance();
        // The maps are static, so they are cleared before each test.
        ShadowUidTraffic.steps.clear();
        ShadowUidTraffic.counters.clear();
        // 300000 B down and 30000 B up per 3 s sample, 3000 B down, and an app without INTERNET.
        install("com.example.streamer", "Streamer", 10101, 300000, 30000, true);
        install("com.example.chat", "Chat", 10102, 3000, 0, true);
        // Without INTERNET this app is expected to stay out of the list, which shows two rows.
        install("com.example.offline", "Offline", 10103, 9000, 9000, false);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The expected network name comes from this SSID.
        shadowOf(wifiInfo).setSSID("HomeNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    private void install(String pkg, String label, int uid, long rxStep, long txStep, boolean internet) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = internet ? new String[]{Manifest.permission.INTERNET} : new String[0];
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        // Marks the package as installed so the package queries see it.
        info.applicationInfo.flags |= ApplicationInfo.FLAG_INSTALLED;
        shadowOf(app.getPackageManager()).installPackage(info);
        ShadowUidTraffic.steps.put(uid, new long[]{rxStep, txStep});
    }

    private NetworkStatusActivity openFromToolbar() throws Exception {
        // The NETWORK toolbar action is expected to start NetworkStatusActivity from the
        // application context.
        JunkNetworkTestSupport.deliver(new Intent("wolf.turbo.maxboost.security.booster.action.NETWORK"));
        Intent open = shadowOf(ApplicationEx.getInstance()).getNextStartedActivity();
        assertEquals(NetworkStatusActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(NetworkStatusActivity.class, open).setup().get();
    }

    private View row(NetworkStatusActivity activity, int position) {
        ListView list = activity.findViewById(R.id.block_list);
        // Inflates a fresh row for the position, with no view to reuse.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void toolbarOpensPerAppSpeedsFromTheSampler() throws Exception {
        // Creating the service starts the sampler that reads the shadow's counters.
        Robolectric.buildService(LionWorkService.class).create();
        NetworkStatusActivity activity = openFromToolbar();
        assertEquals("HomeNet", text(activity.getWindow().getDecorView(), R.id.tv_network_name));

        ListView list = activity.findViewById(R.id.block_list);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        View first = row(activity, 0);
        assertEquals("Streamer", text(first, R.id.id_netspeed_title));
        // 300000 B per 3 s sample = 100000 B/s down, and 30000 / 3 = 10000 B/s up.
        assertEquals(SpeedFormatter.speedToString(100000), text(first, R.id.id_netspeed_down_speed));
        assertEquals(SpeedFormatter.speedToString(10000), text(first, R.id.id_netspeed_up_speed));
        assertEquals("Chat", text(row(activity, 1), R.id.id_netspeed_title));
        // The total down is (300000 + 3000) / 3 = 101000 B/s, split into a number and a unit shown
        // with "/s".
        String[] down = FormatUtils.formatSizeByteToArray(app, 101000, true);
        assertEquals(down[0], text(activity.getWindow().getDecorView(), R.id.tv_network_down));
        assertEquals(down[1] + "/s", text(activity.getWindow().getDecorView(), R.id.tv_network_down_unit));

        // A row click opens AppDetailActivity with detail_type 2 for the row's package.
        first.findViewById(R.id.id_netspeed_item).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("com.example.streamer", detail.getStringExtra("package_name"));
        assertEquals(2, detail.getIntExtra("detail_type", 0));
    }

    @Test
    public void fastAppRaisesTheHighUseNotification() throws Exception {
        Robolectric.buildService(LionWorkService.class).create();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // all below the threshold: speed samples and no notification (a first post takes about 1 s here)
        waitUntil(() -> MonitorManager.instance().getShowList().size() == 2);
        Thread.sleep(3000);
        assertNull(shadowOf(manager).getNotification(1024));

        // Chat now moves 3 MB per 3 s sample (1 MB/s), Streamer stays at 110 KB/s
        ShadowUidTraffic.steps.put(10102, new long[]{3000000, 0});
        waitUntil(() -> shadowOf(manager).getNotification(1024) != null);
        Notification notification = shadowOf(manager).getNotification(1024);
        // Inflates the notification's remote views to read the text it shows.
        View content = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals(app.getString(R.string.notify_network_harmful_app_tips, "Chat"), text(content, R.id.tv_content));
        // The notification's saved intent opens the screen, as tapping it would.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        NetworkStatusActivity activity = Robolectric.buildActivity(NetworkStatusActivity.class, open).setup().get();
        assertEquals("HomeNet", text(activity.getWindow().getDecorView(), R.id.tv_network_name));

        ListView list = activity.findViewById(R.id.block_list);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        View chat = row(activity, 0);
        assertEquals("Chat", text(chat, R.id.id_netspeed_title));
        // Chat, now the fastest, comes first with a red action button; Streamer keeps the green
        // one.
        assertEquals(R.drawable.btn_red_selector_round4dp,
                shadowOf(chat.findViewById(R.id.tv_action).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.btn_green_ff00c858_selector_round4dp,
                shadowOf(row(activity, 1).findViewById(R.id.tv_action).getBackground()).getCreatedFromResId());
    }

    @Test
    public void connectivityChangesRenameTheNetwork() throws Exception {
        // As HomePage registers it (HomePage:153-157) while the home screen is up.
        app.registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        NetworkStatusActivity activity = openFromToolbar();
        TextView name = activity.findViewById(R.id.tv_network_name);
        assertEquals("HomeNet", name.getText().toString());

        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(lte);
        // The LTE broadcast should rename the network to "4G".
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lte));
        waitUntil(() -> name.getText().toString().equals("4G"));

        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        // A disconnected network info switches the name to the network_disconnect string.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost));
        waitUntil(() -> name.getText().toString().equals(app.getString(R.string.network_disconnect)));
    }

    /** The screen events reach LionWorkService on the bus's background threads. */
    private void screen(String action) throws InterruptedException {
        app.sendBroadcast(new Intent(action));
        // Drains the main looper, then sleeps 500 ms so delivery on the background threads can
        // finish.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
    }

    @Test
    public void samplerStopsWithTheScreenAndStartsAgain() throws Exception {
        Robolectric.buildService(LionWorkService.class).create();
        // Waits for the sampler's first read of Streamer's counter.
        waitUntil(() -> ShadowUidTraffic.counters.containsKey(10101));
        // Start-up and screen-on both start the monitor; one screen-off must still stop it.
        screen(Intent.ACTION_SCREEN_ON);
        screen(Intent.ACTION_SCREEN_OFF);
        // Snapshots Streamer's receive total; 3.5 s is longer than one 3 s sample, so an unchanged
        // total means no read took place.
        long read = ShadowUidTraffic.counters.get(10101)[0];
        Thread.sleep(3500);
        assertEquals(read, ShadowUidTraffic.counters.get(10101)[0]);

        screen(Intent.ACTION_SCREEN_ON);
        // After screen on, reads start again and the total grows.
        waitUntil(() -> ShadowUidTraffic.counters.get(10101)[0] > read);
    }
}
