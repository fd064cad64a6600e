/*
 * Checks the CPU detail page of AppDetailActivity when it is opened through
 * IntentUtils.showAppDetailPage, the way the CPU list opens it. The Host shadow supplies installed
 * packages, running processes and each process's memory. One test runs two packages and checks the
 * shown memory, label and running tag, and that stop opens the system app settings. The other
 * checks a stopped package.
 */
package wolf.turbo.maxboost.security.booster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import wolf.turbo.maxboost.security.booster.Host;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;

/** An app's CPU details, opened as the CPU list opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class AppDetailActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A plain activity stands in for the CPU list. The intent it starts is replayed into
     * AppDetailActivity, so the extras are exactly those that showAppDetailPage builds.
     */
    private AppDetailActivity openCpuDetail(String packageName) {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        IntentUtils.showAppDetailPage(list, 3, packageName, false, "App详情页-从实时cpu进入");
        return Robolectric.buildActivity(AppDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void cpuDetailShowsTheProcessMemoryAndStopOpensTheAppInfo() {
        // Host.run gives the second package, chat, pid 1002 and 20 MB of memory.
        Host.run("com.example.game", "com.example.chat");

        AppDetailActivity detail = openCpuDetail("com.example.chat");

        // 20L << 20 is 20 MB in bytes (20 × 1024 × 1024), the same amount as the 20 × 1024 kB that
        // Host reports for pid 1002.
        String memory = app.getString(R.string.cpu_memory_use, FormatUtils.formatFileSize(app, 20L << 20, true));
        // The memory text is filled in after setup, so it is polled for rather than read at once.
        Host.await(() -> text(detail, R.id.tv_memory).equals(memory));
        assertEquals("App chat", text(detail, R.id.tv_app_name));
        assertEquals(app.getString(R.string.tag_running), text(detail, R.id.tv_tag2));
        // Stop does not kill the process; it starts the system's application details screen for
        // that package.
        detail.findViewById(R.id.tv_stop).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.example.chat", settings.getDataString());
    }

    @Test
    public void stoppedAppLosesItsHighUseFlag() {
        // The package is installed with FLAG_STOPPED and has no running process, and it is marked
        // as the high-use package beforehand.
        PackageInfo stopped = new PackageInfo();
        stopped.packageName = "com.example.game";
        stopped.applicationInfo = new ApplicationInfo();
        stopped.applicationInfo.packageName = stopped.packageName;
        stopped.applicationInfo.flags = ApplicationInfo.FLAG_STOPPED;
        shadowOf(app.getPackageManager()).installPackage(stopped);
        AppPrefs.setString("cpu_high_use_package_name", "com.example.game");

        AppDetailActivity detail = openCpuDetail("com.example.game");

        assertEquals(app.getString(R.string.tag_stopped), text(detail, R.id.tv_tag2));
        assertEquals(app.getString(R.string.tag_normal), text(detail, R.id.tv_tag1));
        assertFalse(detail.findViewById(R.id.tv_stop).isEnabled());
        // Opening the page for a stopped package clears the stored high-use package name.
        assertEquals("", AppPrefs.getString("cpu_high_use_package_name", ""));
    }
}
