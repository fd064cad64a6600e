/*
 * Fills the problem table with two rows: one for a package installed through ScanHost and one for
 * a package that was never installed. It then runs ProblemCleanupAction once and expects only the
 * installed package's row to remain.
 */
package wolf.turbo.maxboost.security.booster.task.action;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import wolf.turbo.maxboost.security.booster.activity.ScanHost;
import wolf.turbo.maxboost.security.booster.model.dao.SecurityProblemDao;
import wolf.turbo.maxboost.security.booster.model.pojo.SecurityProblemInfo;

@RunWith(RobolectricTestRunner.class)
public class ProblemCleanupActionTest {
    /** At start-up the stored problems of apps no longer installed are dropped. */
    @Test
    public void dropsProblemsOfRemovedApps() throws Exception {
        ScanHost.install("com.example.adware", "Adware", ScanHost.MALWARE);
        for (String pkg : new String[]{"com.example.adware", "com.example.gone"}) {
            SecurityProblemInfo info = new SecurityProblemInfo();
            info.packageName = pkg;
            // Only packageName is set, because the cleanup is checked against installed packages
            // by name.
            SecurityProblemDao.addProblemInfo(info, true);
        }

        // run() is called directly on the test thread, so the table is read as soon as it returns,
        // with no wait.
        new ProblemCleanupAction().run();

        List<SecurityProblemInfo> stored = SecurityProblemDao.getUnHandleProblem();
        assertEquals(1, stored.size());
        assertEquals("com.example.adware", stored.get(0).packageName);
    }
}
