/*
 * Robolectric tests of the CPU usage list and its sort menu, with the Host shadow standing in for
 * the running apps and the broadcasts. Each test seeds Host.run with two packages and sets
 * AppPrefs keys, then builds CpuUsageListActivity, either from the intent a CPU action broadcast
 * starts or directly. The list may fill after setup, so the tests poll the adapter with Host.await
 * before reading any row. The menu tests store a sort choice under cpu_sort_type before the list
 * is built, and the list's order shows whether that choice took effect.
 */
package wolf.turbo.maxboost.security.booster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import wolf.turbo.maxboost.security.booster.Host;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;

/** The CPU list from the toolbar's CPU tap, and its sort menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class CpuUsageListActivityTest {
    /**
     * The Robolectric application, used both for string resources and for reading the next
     * activity it started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Casts the found view to TextView, so an id that is missing or names another view type fails
     * the test with an exception rather than a wrong value.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int percent(View row) {
        // Strips every non-digit before parsing, so "7%" gives 7; a text such as "7.5%" would read
        // as 75.
        return Integer.parseInt(text(row, R.id.tv_cpu_usage).replaceAll("\\D", ""));
    }

    @Test
    public void toolbarCpuListsTheRunningAppsHighUseFirstAndOpensTheDetail() throws Exception {
        Host.run("com.example.game", "com.example.chat");
        // Marks chat as the high-use app, which the list is expected to place first and tag with
        // the warning.
        AppPrefs.setString("cpu_high_use_package_name", "com.example.chat");
        AppPrefs.setLong("last_cpu_much_usage_time", System.currentTimeMillis());
        // The CPU action goes through Host with a temperature of 45 in org_temperature; the
        // activity it starts is picked up next and built from that same intent, so it sees the
        // broadcast's extras.
        Host.broadcast(new Intent("wolf.turbo.maxboost.security.booster.action.CPU").putExtra("org_temperature", 45));
        ActivityController<CpuUsageListActivity> controller =
                Robolectric.buildActivity(CpuUsageListActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ListView list = controller.get().findViewById(R.id.lv_cpu_usage_list);
        ListAdapter adapter = list.getAdapter();
        // Waits until both rows exist and chat is on top; getView with a null convertView inflates
        // a fresh row on each call.
        Host.await(() -> adapter.getCount() == 2 && "App chat".equals(text(adapter.getView(0, null, list), R.id.tv_app_name)));

        View chat = adapter.getView(0, null, list);
        View game = adapter.getView(1, null, list);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_warning_tag).getVisibility());
        assertEquals("App game", text(game, R.id.tv_app_name));
        // The game row's memory is 10L << 20 = 10485760 bytes, formatted by FormatUtils into the
        // cpu_memory_use string.
        assertEquals(app.getString(R.string.cpu_memory_use, FormatUtils.formatFileSize(app, 10L << 20, true)),
                text(game, R.id.tv_memory_usage));
        // the host gives no CPU figure: the list makes up 3 to 9 % and puts the high-use app 2 to 4 above it
        int diff = percent(chat) - percent(game);
        // Worked example: if game shows 5 %, chat must show 7, 8 or 9 %.
        assertTrue(percent(game) >= 3 && percent(game) <= 9 && diff >= 2 && diff <= 4);
        // The status line shows the sum of the row percentages, e.g. 8 + 5 = 13 formatted through
        // format_percent.
        assertEquals(app.getString(R.string.format_percent, String.valueOf(percent(chat) + percent(game))),
                text(controller.get().getWindow().getDecorView(), R.id.tv_cpu_status));

        // A click on the row container opens AppDetailActivity with detail_type 3 and the row's
        // package.
        chat.findViewById(R.id.layout_LinContainer).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3, detail.getIntExtra("detail_type", -1));
        assertEquals("com.example.chat", detail.getStringExtra("package_name"));
        controller.destroy();
    }

    /** The memory sort chosen in the menu orders the list: the 20 MB app before the 10 MB one. */
    @Test
    public void memorySortFromTheMenuPutsTheLargerAppFirst() {
        Host.run("com.example.game", "com.example.chat");
        // An empty high-use name pins no row to the top, so only the chosen sort can set the
        // order.
        AppPrefs.setString("cpu_high_use_package_name", "");
        // The memory choice is made before the list activity exists, so the list reads it when it
        // starts.
        Robolectric.buildActivity(CpuMenuActivity.class).setup().get().findViewById(R.id.menu_memory).performClick();
        ActivityController<CpuUsageListActivity> controller = Robolectric.buildActivity(CpuUsageListActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.lv_cpu_usage_list);
        ListAdapter adapter = list.getAdapter();
        Host.await(() -> adapter.getCount() == 2);

        assertEquals("App chat", text(adapter.getView(0, null, list), R.id.tv_app_name));
        assertEquals("App game", text(adapter.getView(1, null, list), R.id.tv_app_name));
        controller.destroy();
    }

    @Test
    public void menuStoresTheSortAndCloses() {
        CpuMenuActivity menu = Robolectric.buildActivity(CpuMenuActivity.class).setup().get();
        menu.findViewById(R.id.menu_memory).performClick();
        // The memory entry is stored as 2; the menu then finishes itself.
        assertEquals(2, AppPrefs.getInt("cpu_sort_type", 0));
        assertTrue(menu.isFinishing());
    }
}
