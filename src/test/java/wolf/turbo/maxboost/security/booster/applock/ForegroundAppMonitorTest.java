/*
 * Checks that ForegroundAppMonitor only starts polling once an app is in the locked list. With a
 * package installed, usage access pointing at it, and a password saved, creating LockCoverManager
 * and the monitor puts no cover on screen. Adding the package through LockerAppDao then leads to
 * the cover appearing in the window manager. reset runs both before and after the test, so no
 * singleton or bus carries into the next one.
 */
package wolf.turbo.maxboost.security.booster.applock;

import static org.junit.Assert.assertNull;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.app;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.cover;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.grantUsageAccess;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.install;
import static wolf.turbo.maxboost.security.booster.applock.AppLockFixture.waitFor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import thirdparty.locker.recovery.LockerPreferences;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.model.dao.LockerAppDao;

/** Polling of the app in front, which the lock cover rests on. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundAppMonitorTest {
    @Before
    @After
    public void reset() throws Exception {
        AppLockFixture.reset();
    }

    @Test
    public void firstSavedLockedAppStartsPolling() throws Exception {
        install("com.example.notes", false);
        grantUsageAccess("com.example.notes");
        new LockerPreferences(app()).putString(R.string.pref_key_password, "1234");
        // made as LionWorkService makes them, before any app is locked: no polling yet
        LockCoverManager.getInstance();
        ForegroundAppMonitor.getInstance();
        assertNull(cover());

        LockerAppDao.addLockerApp("com.example.notes");
        // The cover appears only after polling sees the locked package in front; waitFor idles for
        // up to about 10 s until then.
        waitFor(() -> cover() != null);
    }
}
