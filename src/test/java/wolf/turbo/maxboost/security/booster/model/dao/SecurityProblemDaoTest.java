/*
 * Checks SecurityProblemDao's save, read-back and delete on the database the app opens, building
 * each row with the problem helper. Three adds for two packages must leave two rows, read back in
 * the order b, then a. The row for a must hold the values of the later add. Removing b must leave
 * only a.
 */
package wolf.turbo.maxboost.security.booster.model.dao;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import wolf.turbo.maxboost.security.booster.model.pojo.SecurityProblemInfo;

/** The problem table through the ORM stand-in, opened by ApplicationEx (power_antivirus.db, version 2). */
@RunWith(RobolectricTestRunner.class)
public class SecurityProblemDaoTest {
    /**
     * Sets only the package, virus name and subtype; every other field keeps its default.
     */
    private static SecurityProblemInfo problem(String packageName, String virusName, int subType) {
        SecurityProblemInfo info = new SecurityProblemInfo();
        info.packageName = packageName;
        info.virusName = virusName;
        info.subType = subType;
        return info;
    }

    @Test
    public void savesReadsBackAndDeletesByPackage() {
        SecurityProblemDao.addProblemInfo(problem("com.example.a", "Trojan.A", 1), true);
        SecurityProblemDao.addProblemInfo(problem("com.example.b", "Spy.B", 2), true);
        // A second problem of the same package replaces the first.
        SecurityProblemDao.addProblemInfo(problem("com.example.a", "Adware.A", 3), true);

        List<SecurityProblemInfo> problems = SecurityProblemDao.getUnHandleProblem();
        assertEquals(2, problems.size());
        SecurityProblemInfo b = problems.get(0);
        SecurityProblemInfo a = problems.get(1);
        assertEquals("com.example.b", b.packageName);
        assertEquals("Spy.B", b.virusName);
        assertEquals(2, b.subType);
        assertEquals("com.example.a", a.packageName);
        assertEquals("Adware.A", a.virusName);
        assertEquals(3, a.subType);

        // Removal matches on the package alone here. The virus name and subtype passed are empty
        // and 0, yet b's row is still deleted.
        SecurityProblemDao.removeProblemInfo(problem("com.example.b", "", 0), true);
        problems = SecurityProblemDao.getUnHandleProblem();
        assertEquals(1, problems.size());
        assertEquals("com.example.a", problems.get(0).packageName);
    }
}
