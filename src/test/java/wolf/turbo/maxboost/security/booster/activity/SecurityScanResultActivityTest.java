/*
 * Opens SecurityScanResultActivity the way the toolbar broadcast does, with problems stored
 * beforehand through SecurityProblemDao, and follows uninstalls through the package-removed
 * receiver. setUp installs an app for each package the tests store a problem for, then refreshes
 * the caches. The tests check the counts the screen shows, which package the one-tap fix removes,
 * what stays stored after back, and the hand-over to SecurityResultAdActivity once no problem
 * remains.
 */
package wolf.turbo.maxboost.security.booster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.broadcast.PackageChangeReceiver;
import wolf.turbo.maxboost.security.booster.broadcast.SecurityScanActionReceiver;
import wolf.turbo.maxboost.security.booster.model.dao.SecurityProblemDao;
import wolf.turbo.maxboost.security.booster.model.pojo.SecurityProblemInfo;

@RunWith(RobolectricTestRunner.class)
public class SecurityScanResultActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ScanHost.install("com.example.infected", "Infected", ScanHost.EICAR);
        ScanHost.install("com.example.adware", "Adware", ScanHost.MALWARE);
        ScanHost.ready();
    }

    /**
     * Saves one problem for pkg with the given subType; the tests read such entries back through
     * getUnHandleProblem.
     */
    private static void store(String pkg, int subType) {
        SecurityProblemInfo info = new SecurityProblemInfo();
        info.packageName = pkg;
        info.subType = subType;
        SecurityProblemDao.addProblemInfo(info, true);
    }

    /** The toolbar button's broadcast (its manifest receiver) opens the stored problems. */
    private ActivityController<SecurityScanResultActivity> openFromToolbar() {
        // onReceive is called directly with the toolbar action; the activity it starts is recorded
        // on the application's shadow.
        new SecurityScanActionReceiver().onReceive(app, new Intent("wolf.turbo.maxboost.security.booster.action.SECURITY_SCAN"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SecurityScanResultActivity.class.getName(), opened.getComponent().getClassName());
        // The intent goes through a parcel first, so the screen gets its extras as after a real
        // delivery.
        return Robolectric.buildActivity(SecurityScanResultActivity.class, ScanHost.parcelled(opened)).setup();
    }

    /** The system tells the app's package receiver of the removal, as after the uninstall screen. */
    private void uninstall(String pkg) throws InterruptedException {
        // The package leaves the package manager before the receiver runs, so the receiver finds
        // it gone.
        shadowOf(app.getPackageManager()).deletePackage(pkg);
        new PackageChangeReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
        // The stored problem goes away only later, so the test waits until no unhandled problem
        // names pkg.
        ScanHost.await(() -> SecurityProblemDao.getUnHandleProblem().stream().noneMatch(p -> p.packageName.equals(pkg)));
    }

    private static String text(SecurityScanResultActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The virus comes checked and is uninstalled by one tap; the unchecked malware is ignored and stays stored. */
    @Test
    public void fixUninstallsCheckedVirusAndIgnoredMalwareStaysStored() throws Exception {
        store("com.example.infected", 0);
        store("com.example.adware", 5);
        ActivityController<SecurityScanResultActivity> controller = openFromToolbar();
        SecurityScanResultActivity activity = controller.get();
        // Two problems are listed, but only the virus starts checked, so the fix button counts
        // one.
        assertEquals("2 problems need your attention", text(activity, R.id.tv_problem_desc));
        assertEquals("Resolve All (1)", text(activity, R.id.tv_one_tap_fix));

        // The tap opens the system uninstall screen only for the checked package.
        activity.findViewById(R.id.tv_one_tap_fix).performClick();
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.infected", uninstall.getDataString());
        uninstall("com.example.infected");
        // Pauses and resumes the screen, as on returning from the uninstall screen, before the
        // texts are read again.
        controller.pause().resume();

        assertEquals("1 problems need your attention", text(activity, R.id.tv_problem_desc));
        assertEquals(View.GONE, activity.findViewById(R.id.lv_virus).getVisibility());
        // With only the unchecked malware left, the fix button is disabled.
        assertFalse(activity.findViewById(R.id.tv_one_tap_fix).isEnabled());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        List<SecurityProblemInfo> stored = SecurityProblemDao.getUnHandleProblem();
        assertEquals(1, stored.size());
        // The ignored malware stays in the store after leaving the screen.
        assertEquals("com.example.adware", stored.get(0).packageName);
    }

    /** When the last problem's app goes, the screen hands over to the secure result page. */
    @Test
    public void lastProblemRemovedOpensSecureResult() throws Exception {
        store("com.example.adware", 5);
        SecurityScanResultActivity activity = openFromToolbar().get();
        assertEquals("Resolve All (1)", text(activity, R.id.tv_one_tap_fix));

        // No pause or resume here: the removal alone makes the screen hand over.
        uninstall("com.example.adware");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SecurityResultAdActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        SecurityResultAdActivity result = Robolectric.buildActivity(SecurityResultAdActivity.class, next).setup().get();
        // The feature fill view appears only after a while, so the test waits for it before the
        // check.
        ScanHost.await(() -> result.findViewById(R.id.view_feature_fill_view).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, result.findViewById(R.id.view_feature_fill_view).getVisibility());
    }
}
