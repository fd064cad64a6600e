package wolf.turbo.maxboost.security.booster.applock;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import wolf.turbo.maxboost.security.booster.Host;
import wolf.turbo.maxboost.security.booster.model.pojo.ProcessItem;

/** Which of the host's running processes a boost or a cooling may stop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class MemoryCleanerTest {
    @Test
    public void oneEntryPerInstalledUserApp() {
        Host.install("com.example.game");
        Host.install("com.example.daemon");
        Host.setRunning(
                Host.process("com.example.game", 1001, 10001, 10),
                Host.process("com.example.game:remote", 1002, 10001, 5),
                Host.process("com.example.daemon", 1003, 1001, 5), // a system uid
                Host.process("com.example.gone", 1004, 10002, 5)); // not installed

        List<ProcessItem> list = MemoryCleaner.getInstance().getCanCleanList(true, true);

        // the entry furthest down wins, its name cut at ':'
        assertEquals(1, list.size());
        assertEquals("com.example.game", list.get(0).name);
        assertEquals(1002, list.get(0).pid);
        assertEquals(5L << 20, list.get(0).memory);
    }
}
