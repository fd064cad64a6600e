/*
 * Drives the battery usage-rank screen under Robolectric with three fake apps whose recorded use
 * gives known shares, then reads each list row and the update-time label. BatteryHost seeds the
 * installed apps and their usage before the activity is built, so those calls must come first. The
 * list is read straight after setup() with no waiting, unlike the saver's list.
 */
package wolf.turbo.maxboost.security.booster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static wolf.turbo.maxboost.security.booster.BatteryHost.app;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import wolf.turbo.maxboost.security.booster.BatteryHost;
import wolf.turbo.maxboost.security.booster.R;

@RunWith(RobolectricTestRunner.class)
public class BatteryRankActivityTest {
    private static TextView text(View root, int id) {
        return (TextView) root.findViewById(id);
    }

    /** Home's usage-rank card: apps ranked by their share of the day's foreground time, the top two highlighted. */
    @Test
    public void ranksAppsByShareOfUse() throws Exception {
        BatteryHost.fresh();
        BatteryHost.install("com.a", "Alpha");
        BatteryHost.install("com.b", "Beta");
        BatteryHost.install("com.c", "Gamma");
        // The expected shares follow the third argument: 45, 135 and 20 sum to 200, so Beta's 135
        // is 67.5 %, shown as 68 %, Alpha's 45 is 22.5 %, shown as 23 %, and Gamma's 20 is 10 %.
        BatteryHost.used("com.a", 600, 45);
        BatteryHost.used("com.b", 300, 135);
        BatteryHost.used("com.c", 60, 20);
        String day = new SimpleDateFormat("MM/dd/yyyy").format(new Date());

        BatteryRankActivity rank = Robolectric.buildActivity(BatteryRankActivity.class,
                new Intent(app(), BatteryRankActivity.class).putExtra("parent_type", "耗电排行-主页")).setup().get();
        ListView list = rank.findViewById(R.id.lv_battery_rank);
        assertEquals(3, list.getAdapter().getCount());
        String[] names = {"Beta", "Alpha", "Gamma"};
        String[] shares = {"68%", "23%", "10%"};
        int[] colours = {R.color.color_E54646, R.color.color_FFB446, R.color.text_third_level_color};
        for (int i = 0; i < 3; i++) {
            // A fresh row from the adapter with no recycled view, so the check does not rely on
            // the ListView having laid out its children.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals("" + (i + 1), text(row, R.id.tv_rank_num).getText().toString());
            assertEquals(names[i], text(row, R.id.tv_app_name).getText().toString());
            assertEquals(shares[i], text(row, R.id.tv_battery_percent).getText().toString());
            // getCurrentTextColor returns a resolved colour int, so each resource id is resolved
            // through the activity before comparing. Ranks one and two get the two highlight
            // colours and rank three the plain third-level colour.
            assertEquals(rank.getColor(colours[i]), text(row, R.id.tv_battery_percent).getCurrentTextColor());
        }
        String updated = text(rank.getWindow().getDecorView(), R.id.tv_update_time).getText().toString();
        // Only the prefix is fixed, so whatever follows the date is not checked. The full text is
        // the failure message.
        assertTrue(updated, updated.startsWith("Last update: " + day));
    }
}
