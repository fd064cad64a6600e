/*
 * Exercises the child app-lock page under Robolectric. AppLockFixture installs apps, grants usage
 * access, types PINs, draws patterns and finds the lock cover; LockerPreferences and LockerAppDao
 * are read to see what the page stored. With usage access and no password, the page opens on
 * setting one. Without access, tapping an app's lock button first sends the user to the
 * usage-access settings, and the password and the lock follow once the result comes back. A system
 * app also needs a recovery email before it is locked.
 */
package wolf.turbo.maxboost.security.booster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.app;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.cover;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.drawPattern;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.find;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.grantUsageAccess;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.install;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.typePin;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import thirdparty.locker.recovery.LockerPreferences;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.applock.AppLockFixture;
import wolf.turbo.maxboost.security.booster.model.dao.LockerAppDao;
import wolf.turbo.maxboost.security.booster.service.LionWorkService;
import wolf.turbo.maxboost.security.booster.view.dialog.AuthorityGuideDialog;
import wolf.turbo.maxboost.security.booster.view.dialog.LockerEmailDialog;

/** The app lock page: first setup, the password panel, the usage-access guide and the settings menu. */
@RunWith(RobolectricTestRunner.class)
public class ChildLockerActivityTest {
    private LockerPreferences prefs;

    @Before
    @After
    public void reset() throws Exception {
        // Runs both before and after each test, so stored passwords, emails and locked apps are
        // wiped at both ends.
        AppLockFixture.reset();
        // Rebuilt after every reset, so it reads the preferences the fixture left.
        prefs = new LockerPreferences(app());
    }

    private static ListView list(Activity a, int id) {
        return a.findViewById(id);
    }

    /** The row of the list's position-th app, as shown (or as the adapter makes it before layout). */
    private static View row(Activity a, int listId, int position) {
        ListView list = list(a, listId);
        // getChildAt counts from the first visible row, which matches position here because each
        // list holds a single app.
        View shown = list.getChildAt(position);
        // Before layout the list has no children, so the row is built from the adapter instead.
        return shown != null ? shown : list.getAdapter().getView(position, null, list);
    }

    private static void fillEmail(Dialog d, String email) {
        ((EditText) d.findViewById(R.id.email_set_1st)).setText(email);
        ((EditText) d.findViewById(R.id.email_set_2nd)).setText(email);
        // The dialog takes the address twice, so both fields get the same one before confirming.
        d.findViewById(R.id.set_security_email_Confirm).performClick();
    }

    @Test
    public void firstUseSetsPinTwiceAsksEmailForSystemAppAndLocksChosenApps() throws Exception {
        install("com.whatsapp", false);
        install("com.example.notes", false);
        install("com.android.settings", true);
        grantUsageAccess("com.example.notes");
        ChildLockerActivity a = Robolectric.buildActivity(ChildLockerActivity.class).setup().get();

        // with usage access the page opens on setting the PIN, taken twice
        PasswordView pad = find(a.getWindow().getDecorView(), PasswordView.class);
        typePin(pad, "1234");
        // After one entry the lock type still reads 0. The second matching entry stores the PIN
        // and removes the pad.
        assertEquals(0, prefs.getCurrentLockTypeInt());
        typePin(pad, "1234");
        assertEquals("1234", prefs.getString(R.string.pref_key_password));
        assertNull(find(a.getWindow().getDecorView(), PasswordView.class));

        // The lists load asynchronously. whatsapp lands in the recommended list, notes in the
        // other-apps list, and the app installed with true in the system list.
        waitFor(() -> list(a, R.id.recomendgamelist).getAdapter().getCount() == 1
                && list(a, R.id.otherappsList).getAdapter().getCount() == 1
                && list(a, R.id.system_app_list).getAdapter().getCount() == 1);
        row(a, R.id.recomendgamelist, 0).findViewById(R.id.addBtn).performClick();
        // a system app needs a recovery email first
        row(a, R.id.system_app_list, 0).findViewById(R.id.addBtn).performClick();
        // The latest dialog is the one the system row's tap just opened; that tap does not lock
        // the app by itself.
        Dialog email = ShadowDialog.getLatestDialog();
        assertTrue(email instanceof LockerEmailDialog && email.isShowing());
        fillEmail(email, "parent@example.com");
        assertEquals("parent@example.com", prefs.getString(R.string.pref_key_lock_emailaddr));
        // Locking is written in the background, so the DAO is polled; containsAll leaves the order
        // open.
        waitFor(() -> LockerAppDao.getLockerAppList().containsAll(Arrays.asList("com.whatsapp", "com.android.settings")));

        // tapping a locked app again unlocks it
        row(a, R.id.recomendgamelist, 0).findViewById(R.id.addBtn).performClick();
        // equals is strict: the list must hold the settings package alone, so whatsapp was
        // removed, not left in.
        waitFor(() -> LockerAppDao.getLockerAppList().equals(Arrays.asList("com.android.settings")));
    }

    @Test
    public void secondEntryMustMatchAndTheSwitchTakesAPattern() throws Exception {
        grantUsageAccess("com.example.notes");
        ChildLockerActivity a = Robolectric.buildActivity(ChildLockerActivity.class).setup().get();
        View page = a.getWindow().getDecorView();
        PasswordView pad = find(page, PasswordView.class);
        typePin(pad, "1234");
        typePin(pad, "4321");
        assertEquals(app().getString(R.string.lock_password_mismatch), ShadowToast.getTextOfLatestToast());
        // A different second entry brings the mismatch toast, and the lock type stays 0.
        assertEquals(0, prefs.getCurrentLockTypeInt());

        // The title bar's switch swaps the PIN pad for a pattern grid within the same setup.
        a.findViewById(R.id.switch_input_panel).performClick();
        assertNull(find(page, PasswordView.class));
        PatternView pattern = find(page, PatternView.class);
        // the panel covers the page below the title bar's switch button
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(page.getHeight(), ((View) pattern.getParent()).getHeight());
        drawPattern(pattern, 0, 1, 2, 5);
        drawPattern(pattern, 0, 1, 2, 5);
        // Cells are stored as their indices joined into a string, so 0, 1, 2, 5 becomes 0125, and
        // the lock type becomes 2.
        assertEquals("0125", prefs.getString(R.string.pref_key_pattern));
        assertEquals(2, prefs.getCurrentLockTypeInt());
    }

    @Test
    public void lockingWithoutUsageAccessShowsGuideThenAsksPasswordAndLocksTheApp() throws Exception {
        install("com.example.notes", false);
        // The service is created up front, since the cover checked at the end comes from the
        // foreground monitor.
        Robolectric.buildService(LionWorkService.class).create();
        ChildLockerActivity a = Robolectric.buildActivity(ChildLockerActivity.class).setup().get();
        // With no usage access and no password, the page opens on its lists, not on the pad.
        assertNull(find(a.getWindow().getDecorView(), PasswordView.class));
        waitFor(() -> list(a, R.id.otherappsList).getAdapter().getCount() == 1);

        row(a, R.id.otherappsList, 0).findViewById(R.id.addBtn).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.intent.getAction());
        assertEquals(4096, settings.requestCode);
        // The guide appears after a delay, so 600 ms of main-looper time passes before looking for
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof AuthorityGuideDialog && guide.isShowing());

        // back from the settings with access given: the password, then the app is locked
        grantUsageAccess("com.example.notes");
        // The settings screen returns RESULT_CANCELED, yet the page still goes on to the password.
        // The flow follows the granted access, not the result code.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        PasswordView pad = find(a.getWindow().getDecorView(), PasswordView.class);
        typePin(pad, "1111");
        typePin(pad, "1111");
        // The pending app is locked only after the second matching PIN.
        waitFor(() -> LockerAppDao.getLockerAppList().contains("com.example.notes"));
        // the foreground monitor starts with the first locked app, and the app in front is covered
        waitFor(() -> cover() != null);
    }

    @Test
    public void lockingASystemAppWithoutUsageAccessAsksEmailOnceThePasswordIsSet() throws Exception {
        install("com.android.settings", true);
        ChildLockerActivity a = Robolectric.buildActivity(ChildLockerActivity.class).setup().get();
        waitFor(() -> list(a, R.id.system_app_list).getAdapter().getCount() == 1);

        row(a, R.id.system_app_list, 0).findViewById(R.id.addBtn).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        grantUsageAccess("com.android.settings");
        // The same settings round trip as the test above, this time for a system app.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        PasswordView pad = find(a.getWindow().getDecorView(), PasswordView.class);
        typePin(pad, "1111");
        typePin(pad, "1111");
        // the pending system app still needs its recovery email
        Dialog email = ShadowDialog.getLatestDialog();
        assertTrue(email instanceof LockerEmailDialog && email.isShowing());
        fillEmail(email, "parent@example.com");
        waitFor(() -> LockerAppDao.getLockerAppList().contains("com.android.settings"));
    }

    @Test
    public void menuChangesPasswordToPatternAndChangesEmail() throws Exception {
        // A stored PIN makes the page open on the pad asking for it; one entry unlocks it, not the
        // two needed when setting one.
        prefs.putString(R.string.pref_key_password, "1234");
        ChildLockerActivity a = Robolectric.buildActivity(ChildLockerActivity.class).setup().get();
        typePin(find(a.getWindow().getDecorView(), PasswordView.class), "1234");
        a.findViewById(R.id.img_right_titile).performClick();
        ShadowActivity.IntentForResult menuIntent = shadowOf(a).getNextStartedActivityForResult();
        // The menu is opened for a result, and its result code is handed back to the page by hand
        // below.
        assertEquals(8192, menuIntent.requestCode);

        ChildLockerMenuActivity menu = Robolectric.buildActivity(ChildLockerMenuActivity.class, menuIntent.intent).setup().get();
        menu.findViewById(R.id.layout_change_password).performClick();
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.list_of_pwdtype);
        // Position 1 of the type list leads to the pattern panel, as the checks that follow show,
        // and the menu finishes on the pick.
        types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
        assertTrue(menu.isFinishing());
        // The menu's result code goes to the page's onActivityResult under the original request,
        // which makes the page show pattern setup.
        shadowOf(a).receiveResult(menuIntent.intent, shadowOf(menu).getResultCode(), null);
        PatternView pattern = find(a.getWindow().getDecorView(), PatternView.class);
        assertNotNull(pattern);
        drawPattern(pattern, 2, 4, 6);
        drawPattern(pattern, 2, 4, 6);
        assertEquals("246", prefs.getString(R.string.pref_key_pattern));
        assertEquals(2, prefs.getCurrentLockTypeInt());

        // A menu built with no intent is enough to change the email.
        menu = Robolectric.buildActivity(ChildLockerMenuActivity.class).setup().get();
        menu.findViewById(R.id.layout_change_email).performClick();
        // The change-email row opens a form on the menu itself rather than a dialog, so the fields
        // are found on the activity.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.email_set).getVisibility());
        ((EditText) menu.findViewById(R.id.email_set_1st)).setText("new@example.com");
        ((EditText) menu.findViewById(R.id.email_set_2nd)).setText("new@example.com");
        menu.findViewById(R.id.set_security_email_Confirm).performClick();
        assertEquals("new@example.com", prefs.getString(R.string.pref_key_lock_emailaddr));
    }
}
