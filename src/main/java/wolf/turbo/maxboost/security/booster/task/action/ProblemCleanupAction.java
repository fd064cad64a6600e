/*
 * Removes stored unhandled security problems whose package is no longer installed.
 */
package wolf.turbo.maxboost.security.booster.task.action;

import java.util.List;
import java.util.Set;

import wolf.turbo.maxboost.security.booster.applock.AppInfoManager;
import wolf.turbo.maxboost.security.booster.model.dao.SecurityProblemDao;
import wolf.turbo.maxboost.security.booster.model.pojo.SecurityProblemInfo;

public class ProblemCleanupAction extends Action {
    @Override
    public void run(){
        List<SecurityProblemInfo> unHandledProblem = SecurityProblemDao.getUnHandleProblem();
        // An empty list skips the installed-package lookup; otherwise each problem is checked
        // against one set of package names, and only problems for absent apps are removed.
        if (unHandledProblem.size() > 0){
            Set<String> installedAppPkgNames = AppInfoManager.getInstance().getPkgNameOfInstalledApp(true);
            for (SecurityProblemInfo problemInfo: unHandledProblem){
                if (false == installedAppPkgNames.contains(problemInfo.packageName)){
                    SecurityProblemDao.removeProblemInfo(problemInfo, true);
                }
            }
        }
    }
}
