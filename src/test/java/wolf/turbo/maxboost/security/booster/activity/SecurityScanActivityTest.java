/*
 * Drives SecurityScanActivity under Robolectric for each kind of scan and checks the Intent it
 * starts next: the target screen, the problems carried in its "scan_result" extra, the feature
 * extra and the time stored for the last scan. Tests that need apps install them through ScanHost
 * and then call ScanHost.ready() so the package caches list them, and they wait on the main looper
 * until the scan hands over. The last two tests follow the scan sound player instead, across a
 * recreate and after back during the result animation.
 */
package wolf.turbo.maxboost.security.booster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.media.MediaPlayer;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.model.pojo.ScanResult;
import wolf.turbo.maxboost.security.booster.model.pojo.SecurityProblemInfo;
import wolf.turbo.maxboost.security.booster.view.FeatureFillView;

@RunWith(RobolectricTestRunner.class)
public class SecurityScanActivityTest {
    @Before
    public void setUp() {
        // Every test, including those that install no app, starts with media info set for the scan
        // sound and with the package caches read afresh.
        ScanHost.ready();
    }

    /**
     * setup() takes the activity through create, start, resume and visible before returning;
     * results come later on the main looper, so callers wait with ScanHost.awaitStarted.
     */
    private static SecurityScanActivity scan(Intent intent) {
        return Robolectric.buildActivity(SecurityScanActivity.class, intent).setup().get();
    }

    /**
     * A TreeMap sorts by package name, so its toString has a fixed order to compare against; a
     * package with several problems keeps only the subType put last.
     */
    private static Map<String, Integer> subTypes(Intent resultIntent) {
        Map<String, Integer> subTypes = new TreeMap<>();
        for (SecurityProblemInfo info : ScanHost.problems(resultIntent)) subTypes.put(info.packageName, info.subType);
        return subTypes;
    }

    /** The full scan, as the security tab starts it: Wi-Fi checks, fake-app check and virus scan over the user apps. */
    @Test
    public void fullScanListsVirusMalwareAndFakeApps() throws Exception {
        // The fourth app, with plain content and an ordinary label, must not show up in the result
        // map below.
        ScanHost.install("com.example.infected", "Infected", ScanHost.EICAR);
        ScanHost.install("com.example.adware", "Adware", ScanHost.MALWARE);
        ScanHost.install("com.example.whatsapp", "WhatsApp", "a copy of a well-known app");
        ScanHost.install("com.example.clean", "Clean", "a clean app");
        // Called again after installing, or the scan would read the package lists built in setUp,
        // which lack these four apps.
        ScanHost.ready();

        // An Intent with no scan_type extra gives the full scan.
        Intent next = ScanHost.awaitStarted(scan(new Intent()));

        assertEquals(SecurityScanResultActivity.class.getName(), next.getComponent().getClassName());
        // The EICAR app comes out with subType 0, while the MALWARE app and the WhatsApp-labelled
        // copy both come out with 5; the clean app is absent.
        assertEquals("{com.example.adware=5, com.example.infected=0, com.example.whatsapp=5}", subTypes(next).toString());
        assertEquals(64, next.getIntExtra(FeatureFillView.EXTRA_FEATURE, 0));
        assertTrue(AppPrefs.getLong("last_virus_scan", 0) > 0);
    }

    /** The malware scan counts score 7 only; an app whose APK can't be read is passed over. */
    @Test
    public void malwareScanSkipsVirusesAndUnreadableApps() throws Exception {
        ScanHost.install("com.example.infected", "Infected", ScanHost.EICAR);
        ScanHost.install("com.example.adware", "Adware", ScanHost.MALWARE);
        // A null content writes no APK file, so reading it fails; the expected map shows the
        // failure adds no problem and does not stop the others being scanned.
        ScanHost.install("com.example.broken", "Broken", null);
        ScanHost.ready();

        Intent next = ScanHost.awaitStarted(scan(new Intent().putExtra("scan_type", 32)));

        // Only the adware entry appears although the EICAR app is also installed, so this scan
        // type ignores the virus signature.
        assertEquals("{com.example.adware=5}", subTypes(next).toString());
    }

    /** The new-app check of an app whose APK can't be read: its result is an error (level 4), not a finished scan. */
    @Test
    public void singleAppScanOfAnUnreadableAppEndsInError() throws Exception {
        ScanHost.install("com.example.broken", "Broken", null);
        ScanHost.ready();

        // The package_name extra limits the scan to that one package.
        Intent next = ScanHost.awaitStarted(scan(new Intent().putExtra("scan_type", 16).putExtra("package_name", "com.example.broken")));

        // The single-app scan is read from the first result only.
        ScanResult result = ((ArrayList<ScanResult>) next.getSerializableExtra("scan_result")).get(0);
        assertEquals(4, result.state);
    }

    /** Offline the Wi-Fi scan has no check and ends at once; on an open Wi-Fi with an outside DNS the checks say so. */
    @Test
    public void wifiScanOfflineEndsAndOnWifiReportsUnsafeChecks() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the offline case.
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent offline = ScanHost.awaitStarted(scan(new Intent().putExtra("scan_type", 1)));
        // Offline, the Wi-Fi scan goes to SecurityResultAdActivity, not to the problem list.
        assertEquals(SecurityResultAdActivity.class.getName(), offline.getComponent().getClassName());
        assertEquals(32, offline.getIntExtra(FeatureFillView.EXTRA_FEATURE, 0));

        // Second scan in the same test, now on a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"Cafe\"");
        // The access point below carries the same BSSID, so its capabilities can be matched to the
        // connected network.
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setConnectionInfo(info);
        android.net.wifi.ScanResult accessPoint = new android.net.wifi.ScanResult();
        accessPoint.BSSID = "00:11:22:33:44:55";
        accessPoint.capabilities = "[ESS]"; // open
        shadowOf(wifi).setScanResults(java.util.Collections.singletonList(accessPoint));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0a01a8c0; // 192.168.1.10
        dhcp.gateway = 0x0101a8c0;   // 192.168.1.1
        dhcp.netmask = 0x00ffffff;
        dhcp.dns1 = 0x01010101;      // 1.1.1.1, outside the network
        shadowOf(wifi).setDhcpInfo(dhcp);
        Intent onWifi = ScanHost.awaitStarted(scan(new Intent().putExtra("scan_type", 1)));

        // Maps each check's name to its safe flag; the TreeMap keeps the names sorted for the
        // string compare.
        Map<String, Boolean> safe = new TreeMap<>();
        for (ScanResult result : (ArrayList<ScanResult>) onWifi.getSerializableExtra("scan_result")) {
            safe.put(result.scanType.name(), result.safe);
        }
        // The open network fails the encryption check and the outside DNS fails the DNS check,
        // while ARP and SSL pass.
        assertEquals("{ACTION_ARP_SAFE=true, ACTION_DNS_SAFE=false, ACTION_SSL_SAFE=true, ACTION_WIFI_ENCRYPT=false}", safe.toString());
        assertEquals(SecurityResultAdActivity.class.getName(), onWifi.getComponent().getClassName());
        assertFalse(AppPrefs.getLong("last_wifi_scan", 0) == 0);
    }

    /** A screen rebuilt by the system, as on a rotation, releases the scan sound of the one it replaces. */
    @Test
    public void recreatedScreenReleasesItsSound() {
        // setup() creates the activity and its scan sound player, read through the scanSoundPlayer
        // field.
        ActivityController<SecurityScanActivity> controller = Robolectric.buildActivity(SecurityScanActivity.class, new Intent()).setup();
        MediaPlayer first = controller.get().scanSoundPlayer;
        controller.recreate();
        // ShadowMediaPlayer reaches END only after release(), so the replaced instance's player
        // must have been released during recreate.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // Tears down the recreated instance the controller now holds.
        controller.pause().stop().destroy();
    }

    /** Back during the no-problem animation stops the sound; the speaker can still be tapped then. */
    @Test
    public void speakerTapAfterBackDuringResultAnimation() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ShadowChoreographer.setPaused(true); // frames come only as the clock is moved on
        // A Wi-Fi scan while offline, which ends at once as the test above shows.
        SecurityScanActivity activity = scan(new Intent().putExtra("scan_type", 1));
        // a released player refuses calls, as on a device
        shadowOf(activity.scanSoundPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // offline: the scan ends, the result animation runs
        // Back here must leave the screen open, as the assertion checks.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // With EMULATE set, the tap exercises the player in its state after back, and must still
        // turn audio_virus off.
        activity.findViewById(R.id.audio_icon).performClick();
        assertFalse(AppPrefs.getBoolean("audio_virus", true));
        // Puts the sound preference back to its default of true.
        AppPrefs.setBoolean("audio_virus", true);
    }
}
