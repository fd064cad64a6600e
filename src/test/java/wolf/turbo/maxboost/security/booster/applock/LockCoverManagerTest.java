/*
 * Robolectric tests of the locker cover and its recovery flow. setUp installs NOTES, locks it and
 * waits until the lock list holds it. Each test then brings the cover up in one of two ways. One
 * posts a KeyValue foreground event on EventBus. The other grants usage access and creates
 * LionWorkService. The test then drives the PIN pad or pattern view inside the cover. Wrong
 * entries are read back through IllegalAccessDao and the menu and app-list screens. Recovery talks
 * to a local RecoveryServer reached through the locker.recovery.url system property, which
 * tearDown clears.
 */
package wolf.turbo.maxboost.security.booster.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.app;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.count;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.cover;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.drawPattern;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.find;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.grantUsageAccess;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.install;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.typePin;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.waitFor;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.recovery.server.RecoveryServer;
import de.greenrobot.event.EventBus;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import thirdparty.locker.recovery.LockerPreferences;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.activity.ChildLockerActivity;
import wolf.turbo.maxboost.security.booster.activity.ChildLockerMenuActivity;
import wolf.turbo.maxboost.security.booster.activity.IllegalAccessActivity;
import wolf.turbo.maxboost.security.booster.model.dao.IllegalAccessDao;
import wolf.turbo.maxboost.security.booster.model.dao.LockerAppDao;
import wolf.turbo.maxboost.security.booster.model.holder.KeyValue;
import wolf.turbo.maxboost.security.booster.service.LionWorkService;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;
import wolf.turbo.maxboost.security.booster.view.dialog.CountdownDialog;
import wolf.turbo.maxboost.security.booster.view.dialog.LockerEmailDialog;
import wolf.turbo.maxboost.security.booster.view.dialog.LockerProgressDialog;

/** The lock cover over a locked app in front, and password recovery from it. */
@RunWith(RobolectricTestRunner.class)
public class LockCoverManagerTest {
    /**
     * Package name locked in setUp and covered in every test.
     */
    private static final String NOTES = "com.example.notes";
    /**
     * Locker preferences where tests store the PIN, pattern and recovery email before the cover
     * appears.
     */
    private LockerPreferences prefs;
    /**
     * Set only by tests that call startServer; it stays null otherwise, which is why tearDown
     * checks it before stopping.
     */
    private RecoveryServer server;

    @Before
    public void setUp() throws Exception {
        // Reset runs both here and in tearDown, so each test starts and ends from the fixture's
        // reset state.
        AppLockFixture.reset();
        prefs = new LockerPreferences(app());
        install(NOTES, false);
        // Adding to the lock list completes asynchronously, so setUp waits until the list contains
        // NOTES before any test shows the cover.
        LockerAppDao.addLockerApp(NOTES);
        waitFor(() -> LockerAppDao.getLockerAppList().contains(NOTES));
    }

    @After
    public void tearDown() throws Exception {
        AppLockFixture.reset();
        if (server != null) {
            server.stop();
            // Clearing the property keeps later tests from reaching the stopped server's URL.
            System.clearProperty("locker.recovery.url");
        }
    }

    /** The cover for NOTES coming to the front, as ForegroundAppMonitor reports it. */
    private View showCover() {
        // The manager is created before the post so it exists to receive the event; idling the
        // main looper lets the cover be added before cover() is read.
        LockCoverManager.getInstance();
        EventBus.getDefault().post(new KeyValue(NOTES, ""));
        shadowOf(Looper.getMainLooper()).idle();
        return cover();
    }

    @Test
    public void lockedAppInFrontIsCoveredUntilTheRightPin() throws Exception {
        // Here the cover comes up through the service path: usage access for NOTES plus a created
        // LionWorkService, polled until cover() is non-null.
        prefs.putString(R.string.pref_key_password, "1234");
        grantUsageAccess(NOTES);
        Robolectric.buildService(LionWorkService.class).create();
        waitFor(() -> cover() != null);

        PasswordView pad = find(cover(), PasswordView.class);
        typePin(pad, "0000");
        // Each wrong PIN shows the invalid-password toast.
        assertEquals(app().getString(R.string.locker_invalid_password), ShadowToast.getTextOfLatestToast());
        typePin(pad, "1111");
        typePin(pad, "2222");
        // the fourth wrong PIN starts the countdown
        typePin(pad, "3333");
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertTrue(countdown instanceof CountdownDialog && countdown.isShowing());
        // Recording is asynchronous; the four wrong PINs end up as four IllegalAccessDao entries.
        waitFor(() -> IllegalAccessDao.getIllegalAccessInfoList().size() == 4);

        // The right PIN removes the cover at once, while the countdown dialog is still showing,
        // and stores a positive unlock time.
        typePin(pad, "1234");
        assertNull(cover());
        assertTrue(prefs.getLong(R.string.pref_key_powerclean_unlocktime) > 0);
        // the countdown (5 s after four failures) closes itself
        waitFor(() -> !countdown.isShowing());
    }

    @Test
    public void wrongPinsOnTheCoverAreListedFromTheMenuAndFromTheAppsRow() throws Exception {
        prefs.putString(R.string.pref_key_password, "1234");
        // showCover is enough here, since only the pad is needed and not the service path.
        PasswordView pad = find(showCover(), PasswordView.class);
        typePin(pad, "0000");
        typePin(pad, "1111");
        // Two wrong PINs give two stored records.
        waitFor(() -> IllegalAccessDao.getIllegalAccessInfoList().size() == 2);

        // The menu entry starts IllegalAccessActivity; the test builds it from the intent the menu
        // started.
        ChildLockerMenuActivity menu = Robolectric.buildActivity(ChildLockerMenuActivity.class).setup().get();
        menu.findViewById(R.id.layout_illegal_access_entry).performClick();
        IllegalAccessActivity all = Robolectric.buildActivity(IllegalAccessActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView records = all.findViewById(R.id.lv_illegal_access);
        assertEquals(2, records.getAdapter().getCount());
        View first = records.getAdapter().getView(0, null, records);
        // The row shows the app's display name as PackageUtils resolves it from the package.
        assertEquals(PackageUtils.getNameByPackage(NOTES), ((TextView) first.findViewById(R.id.tv_app_name)).getText().toString());

        ChildLockerActivity page = Robolectric.buildActivity(ChildLockerActivity.class).setup().get();
        // The locker page is opened by typing the PIN; its app list then fills asynchronously with
        // the one locked app.
        typePin(find(page.getWindow().getDecorView(), PasswordView.class), "1234");
        ListView apps = page.findViewById(R.id.otherappsList);
        waitFor(() -> apps.getAdapter().getCount() == 1);
        // Tapping that app's row starts IllegalAccessActivity with NOTES in the package_name
        // extra.
        apps.getAdapter().getView(0, null, apps).findViewById(R.id.layout_root).performClick();
        Intent forApp = shadowOf(page).getNextStartedActivity();
        assertEquals(IllegalAccessActivity.class.getName(), forApp.getComponent().getClassName());
        assertEquals(NOTES, forApp.getStringExtra("package_name"));
    }

    @Test
    public void coverLeavesWithTheAppAndComesBackWithOnePad() throws Exception {
        prefs.putString(R.string.pref_key_password, "1234");
        assertNotNull(showCover());
        // Another package now in front, with NOTES as the one before it, so the cover must go.
        EventBus.getDefault().post(new KeyValue("com.example.other", NOTES));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cover());

        // NOTES back in front must give a cover holding exactly one PasswordView, not a second pad
        // added to a reused cover.
        EventBus.getDefault().post(new KeyValue(NOTES, "com.example.other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(cover(), PasswordView.class));
    }

    @Test
    public void patternSetAfterStartIsAskedAndAWrongOneStaysRedForASecond() throws Exception {
        // The manager exists before the pattern is set, so the test checks that a pattern set
        // afterwards is still the one asked for.
        LockCoverManager.getInstance();
        grantUsageAccess(NOTES);
        ChildLockerActivity page = Robolectric.buildActivity(ChildLockerActivity.class).setup().get();
        // Switching the input panel and drawing 0-4-8 twice sets that pattern as the lock.
        page.findViewById(R.id.switch_input_panel).performClick();
        PatternView setPattern = find(page.getWindow().getDecorView(), PatternView.class);
        drawPattern(setPattern, 0, 4, 8);
        drawPattern(setPattern, 0, 4, 8);

        PatternView pattern = find(showCover(), PatternView.class);
        // With a pattern set, the cover shows no PIN pad.
        assertNull(find(cover(), PasswordView.class));
        // The wrong pattern "01" stays on the view until one second of looper time passes, then
        // reads back as "".
        drawPattern(pattern, 0, 1);
        assertEquals("01", pattern.getPatternString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", pattern.getPatternString());
        drawPattern(pattern, 0, 4, 8);
        // The right pattern removes the cover.
        assertNull(cover());
    }

    /**
     * Opens the cover's more menu and taps retrieve, returning the progress dialog that sends the
     * mail; the cast holds only when an email is already stored, since without one an email dialog
     * appears instead.
     */
    private LockerProgressDialog retrieve() {
        View cover = showCover();
        cover.findViewById(R.id.layout_app_lock_cover_more).performClick();
        cover.findViewById(R.id.layout_retrieve).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (LockerProgressDialog) ShadowDialog.getLatestDialog();
    }

    private void startServer() throws Exception {
        // Port 0 lets the server take a free port; its url reaches the app through the system
        // property.
        server = new RecoveryServer(0);
        System.setProperty("locker.recovery.url", server.url());
    }

    @Test
    public void forgottenPinIsMailedThroughTheRecoveryServer() throws Exception {
        startServer();
        prefs.putString(R.string.pref_key_password, "1234");
        prefs.putString(R.string.pref_key_lock_emailaddr, "parent@example.com");
        LockerProgressDialog dialog = retrieve();
        // Sending is asynchronous; success shows as the success layout becoming visible.
        waitFor(() -> dialog.findViewById(R.id.layout_locker_email_send_success).getVisibility() == View.VISIBLE);
        assertEquals(1, server.sentMails().size());
        assertEquals("parent@example.com", server.sentMails().get(0).to);
        assertEquals("1234", server.sentMails().get(0).pin);
        // The address is shown masked, for example "parent" keeps its first four letters and
        // becomes "pare***".
        assertTrue(((TextView) dialog.findViewById(R.id.tv_locker_dialog_email)).getText().toString().contains("pare***@example.com"));
        // Three seconds after success the dialog has closed itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void patternGoesAsPictureAndABusyServerShowsFailure() throws Exception {
        startServer();
        // A busy server refuses the mail, so the fail layout shows and nothing is recorded.
        server.setBusy(true);
        prefs.putString(R.string.pref_key_pattern, "0125");
        prefs.putString(R.string.pref_key_lock_emailaddr, "parent@example.com");
        LockerProgressDialog dialog = retrieve();
        waitFor(() -> dialog.findViewById(R.id.layout_locker_email_send_fail).getVisibility() == View.VISIBLE);
        assertEquals(0, server.sentMails().size());

        server.setBusy(false);
        // Moving another app to the front drops the cover, so retrieve() can bring up a fresh one.
        EventBus.getDefault().post(new KeyValue("com.example.other", NOTES));
        LockerProgressDialog again = retrieve();
        waitFor(() -> again.findViewById(R.id.layout_locker_email_send_success).getVisibility() == View.VISIBLE);
        // With a pattern instead of a PIN, the mail carries a PNG picture of the pattern.
        assertNotNull(server.sentMails().get(0).patternPng);
    }

    @Test
    public void recoveryWithoutEmailAsksForOneFirst() throws Exception {
        startServer();
        prefs.putString(R.string.pref_key_password, "1234");
        View cover = showCover();
        cover.findViewById(R.id.layout_app_lock_cover_more).performClick();
        cover.findViewById(R.id.layout_retrieve).performClick();
        // No email is stored, so retrieve opens LockerEmailDialog instead of sending.
        Dialog email = ShadowDialog.getLatestDialog();
        assertTrue(email instanceof LockerEmailDialog && email.isShowing());
        ((EditText) email.findViewById(R.id.email_set_1st)).setText("parent@example.com");
        ((EditText) email.findViewById(R.id.email_set_2nd)).setText("parent@example.com");
        // After the address is entered twice and confirmed, the mail goes out without a second tap
        // on retrieve.
        email.findViewById(R.id.set_security_email_Confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> server.sentMails().size() == 1);
    }
}
