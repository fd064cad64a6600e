package wolf.turbo.maxboost.security.booster;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Debug;
import android.os.Looper;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The host, for tests (@Config(shadows = Host.class)): installed packages, their processes in the
 * activity manager, each process's memory, which Robolectric's activity manager leaves to a
 * system service it does not have, and broadcasts to the manifest's receivers.
 */
@Implements(ActivityManager.class)
public class Host extends ShadowActivityManager {
    private static final Map<Integer, Integer> pssKb = new ConcurrentHashMap<>();

    /** Installs each package and runs it as an app of user 0: pid 1001, 1002..., 10 MB, 20 MB... */
    public static void run(String... packages) {
        RunningAppProcessInfo[] processes = new RunningAppProcessInfo[packages.length];
        for (int i = 0; i < packages.length; i++) {
            install(packages[i]);
            processes[i] = process(packages[i], 1001 + i, 10001 + i, 10 * (i + 1));
        }
        setRunning(processes);
    }

    public static RunningAppProcessInfo process(String name, int pid, int uid, int memoryMb) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, pid, null);
        info.uid = uid;
        pssKb.put(pid, memoryMb * 1024);
        return info;
    }

    public static void setRunning(RunningAppProcessInfo... processes) {
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(am).setProcesses(Arrays.asList(processes));
    }

    /** Installed with the label "App " plus the last part of its name. */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = "App " + packageName.substring(packageName.lastIndexOf('.') + 1);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Delivers the broadcast to the manifest receivers the package manager resolves, each a new
     * instance called at once, as the system does for a declared receiver.
     */
    public static void broadcast(Intent intent) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
        }
    }

    /** The package the app stopped last. */
    public static String lastStopped() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).getBackgroundPackage();
    }

    /** Runs the main looper, moving its clock on, until done holds; TaskScheduler's threads get up to 10 s. */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].otherPss = pssKb.getOrDefault(pids[i], 0);
        }
        return infos;
    }

    @Resetter
    public static void reset() {
        ShadowActivityManager.reset();
        pssKb.clear();
    }
}
