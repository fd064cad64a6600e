/*
 * Handles the toolbar's security-scan action. It asks SecurityProblemDao for problems not yet
 * handled and opens SecurityScanResultActivity with them when there are any. Otherwise it opens
 * SecurityScanActivity to run a new scan. Both paths carry the same source label and
 * "back_to_main" flag, then call MemoryUtils.dismissSystemBar.
 */
package wolf.turbo.maxboost.security.booster.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import wolf.turbo.maxboost.security.booster.activity.SecurityScanActivity;
import wolf.turbo.maxboost.security.booster.activity.SecurityScanResultActivity;
import wolf.turbo.maxboost.security.booster.model.dao.SecurityProblemDao;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.util.MemoryUtils;

public class SecurityScanActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The query runs synchronously inside onReceive.
        List problems = SecurityProblemDao.getUnHandleProblem();
        if (problems.size() > 0) {
            Intent i = IntentUtils.createActivityStartIntent(context,
                    SecurityScanResultActivity.class);
            // Copying into an ArrayList selects the Serializable putExtra overload, so each
            // problem object must itself be serializable for the intent to be sent.
            i.putExtra("unHandle_problem",
                    new ArrayList(problems));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("parent_type", "安全扫描-工具栏");
            i.putExtra("back_to_main", true);
            context.startActivity(i);
        } else {
            Intent i = IntentUtils.createActivityStartIntent(context,
                    SecurityScanActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("parent_type", "安全扫描-工具栏");
            i.putExtra("back_to_main", true);
            context.startActivity(i);
        }
        // Runs after either branch.
        MemoryUtils.dismissSystemBar();
    }
}
