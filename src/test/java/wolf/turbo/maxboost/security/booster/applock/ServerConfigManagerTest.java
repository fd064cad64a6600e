/*
 * Robolectric tests of how ServerConfigManager fetches, applies and stores its server
 * configuration. Each test starts a local AppServer on a free port, points the app at it through
 * the booster.server.url system property and sets an ANDROID_ID. FreshProcess.start then starts
 * the app, which sends an update_controller request. The tests read the applied flags from
 * ServerConfigManager, the stored copy from ServerConfigDao and the timestamp from
 * config_update_last_time. These three decide whether a later tryRefreshServerConfig asks again.
 */
package wolf.turbo.maxboost.security.booster.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;

import com.appserver.AppServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import wolf.turbo.maxboost.security.booster.FreshProcess;
import wolf.turbo.maxboost.security.booster.activity.MainActivity;
import wolf.turbo.maxboost.security.booster.model.dao.ServerConfigDao;
import wolf.turbo.maxboost.security.booster.view.dialog.GradeGuideDialog;

/** The server configuration: fetched at the app's start, applied, stored, and the rate dialog's flag. */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigManagerTest {
    /**
     * Local config server, new for each test and stopped in tearDown.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = new AppServer(0).start();
        System.setProperty("booster.server.url", server.getUrl());
        // Requests carry this id; a test that clears it sees the request fail.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    @After
    public void tearDown() {
        System.clearProperty("booster.server.url");
        server.stop();
    }

    /**
     * Builds a reply with the rate flag (0 or 1) and languages en and de, update_interval in
     * hours, and the ad flags main_clean_ad 0, main_boost_ad 1, feature_card_ad 0.
     */
    private static JSONObject config(int rate, int hours) throws Exception {
        return new JSONObject().put("google_play_rate", new JSONObject().put("lang", new org.json.JSONArray(Arrays.asList("en", "de"))).put("enable", rate))
                .put("update_interval", hours).put("main_clean_ad", 0).put("main_boost_ad", 1).put("feature_card_ad", 0);
    }

    @Test
    public void theAppStartFetchesTheConfigAppliesAndKeepsIt() throws Exception {
        server.setConfig("*", config(0, 3));
        FreshProcess.start();
        // config_update_last_time becomes non-zero once the fetched config has been applied.
        FreshProcess.await(() -> AppPrefs.getLong("config_update_last_time", 0) != 0);
        ServerConfigManager config = ServerConfigManager.getInstance();
        assertFalse(config.isGoogleRateEnable());
        assertEquals(Arrays.asList("en", "de"), config.getGoogleRateLanguageList());
        assertFalse(config.isMainCleanAdEnable());
        assertTrue(config.isMainBoostAdEnable());
        assertFalse(config.isFeatureCardAdEnable());
        // main_security_ad is absent from the reply, so its default, on, is kept.
        assertTrue(config.isMainSecurityAdEnable()); // not in the config: on
        JSONObject request = server.received("update_controller").get(0);
        // The request body carries the id set in setUp and client_version "1".
        assertEquals("a1b2c3d4", request.getString("android_id"));
        assertEquals("1", request.getString("client_version"));

        // The stored copy is written asynchronously, so the test waits for its single row before
        // starting again.
        FreshProcess.await(() -> ServerConfigDao.getConfiguration().size() == 1);
        // the next start reads the stored copy, and within update_interval (3 h) asks nothing
        server.setConfig("*", config(1, 3));
        FreshProcess.start();
        ServerConfigManager.getInstance().tryRefreshServerConfig();
        Thread.sleep(500);
        assertFalse(ServerConfigManager.getInstance().isGoogleRateEnable());
        assertEquals(1, ServerConfigDao.getConfiguration().size());
        assertEquals(1, server.received("update_controller").size());
    }

    @Test
    public void aRateEntryWithoutLanguagesIsAppliedAndKept() throws Exception {
        // A rate entry that has an enable flag but no lang list.
        server.setConfig("*", new JSONObject().put("google_play_rate", new JSONObject().put("enable", 0)).put("main_boost_ad", 0));
        FreshProcess.start();
        FreshProcess.await(() -> ServerConfigDao.getConfiguration().size() == 1);
        assertFalse(ServerConfigManager.getInstance().isGoogleRateEnable());
        assertFalse(ServerConfigManager.getInstance().isMainBoostAdEnable());
        // The missing list is applied as an empty one.
        assertTrue(ServerConfigManager.getInstance().getGoogleRateLanguageList().isEmpty());
    }

    @Test
    public void aRefusedRequestKeepsTheDefaultsAndIsTriedAgain() throws Exception {
        server.setConfig("*", config(0, 2));
        // A null ANDROID_ID makes the request fail. The rate default (on) stays, no timestamp is
        // written and nothing is stored.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        FreshProcess.start();
        FreshProcess.await(() -> server.received("update_controller").size() == 1);
        // The sleep lets the failed reply be handled before the test checks that nothing changed.
        Thread.sleep(300);
        assertTrue(ServerConfigManager.getInstance().isGoogleRateEnable());
        assertEquals(0, AppPrefs.getLong("config_update_last_time", 0));
        assertTrue(ServerConfigDao.getConfiguration().isEmpty());

        // With the id back, a refresh asks again at once because no timestamp was kept; the second
        // request applies rate 0.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ServerConfigManager.getInstance().tryRefreshServerConfig();
        FreshProcess.await(() -> !ServerConfigManager.getInstance().isGoogleRateEnable());
        assertEquals(2, server.received("update_controller").size());
    }

    /** The connection drops while the config is read: the request counts as failed and is tried again. */
    @Test
    public void aDroppedReplyIsTriedAgain() throws Exception {
        server.setConfig("*", config(0, 2));
        // Loopback ServerSocket with a backlog of one that the app is pointed at instead of the
        // config server.
        try (ServerSocket dropping = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("booster.server.url", "http://127.0.0.1:" + dropping.getLocalPort() + "/");
            // the config request gets its headers and the body's first bytes; the app's other reports get nothing
            Thread reply = new Thread(() -> {
                // Loops over connections until one whose body contains update_controller; the
                // others are read and closed without a reply.
                for (boolean config = false; !config; ) {
                    try (Socket socket = dropping.accept()) {
                        InputStream in = socket.getInputStream();
                        String head = "";
                        while (!head.endsWith("\r\n\r\n")) head += (char) in.read();
                        Matcher length = Pattern.compile("(?i)content-length: (\\d+)").matcher(head);
                        // Reads exactly Content-Length bytes of body, or none when the header is
                        // absent.
                        byte[] body = in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
                        config = new String(body, StandardCharsets.UTF_8).contains("update_controller");
                        if (config) {
                            // Promises 100 bytes but sends only the first few and then closes, so
                            // the app's read fails partway through the body.
                            socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"data\"".getBytes(StandardCharsets.US_ASCII));
                            socket.getOutputStream().flush();
                        }
                    } catch (IOException e) {
                        // An accept failure, such as the socket closing when the try block ends,
                        // ends the thread.
                        return;
                    }
                }
            });
            reply.start();
            FreshProcess.start();
            // Waits until the thread has answered the config request and exited.
            FreshProcess.await(() -> !reply.isAlive());
        }
        // After the app is pointed back at the real server, a refresh retries. That server still
        // sees only one request, so the dropped reply was not kept as a success.
        Thread.sleep(300);
        System.setProperty("booster.server.url", server.getUrl());
        ServerConfigManager.getInstance().tryRefreshServerConfig();
        FreshProcess.await(() -> !ServerConfigManager.getInstance().isGoogleRateEnable());
        assertEquals(1, server.received("update_controller").size());
    }

    @Test
    public void theRateDialogFollowsTheServerFlag() throws Exception {
        server.setConfig("*", config(0, 2));
        FreshProcess.start();
        FreshProcess.await(() -> AppPrefs.getLong("config_update_last_time", 0) != 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Sleeps past the 5 s the dialog waits for, then pause and resume give the screen a chance
        // to check again.
        Thread.sleep(5100); // the dialog waits for 5 s of the screen's life
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With the rate flag 0, no GradeGuideDialog is showing.
        assertFalse(dialog instanceof GradeGuideDialog && dialog.isShowing());

        server.setConfig("*", config(1, 2));
        // Clearing the timestamp lets the refresh ignore update_interval and fetch rate 1.
        AppPrefs.setLong("config_update_last_time", 0L);
        ServerConfigManager.getInstance().tryRefreshServerConfig();
        FreshProcess.await(() -> ServerConfigManager.getInstance().isGoogleRateEnable());
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        // With the flag on, the next resume shows the rate dialog.
        assertTrue(dialog instanceof GradeGuideDialog && dialog.isShowing());
    }
}
