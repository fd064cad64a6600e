/*
 * ActiveAndroid row describing one app flagged by a scan, normally built from a cloud-scan AppInfo
 * through createFromAppInfo. Only packageName, virusName and subType carry @Column, so only those
 * three are stored. Path, score, legit state, summary lines and the other fields live in memory
 * and come back at their defaults when a row is loaded from the database. The String fields start
 * as empty strings instead of null.
 */
package wolf.turbo.maxboost.security.booster.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.cloudscan.engine.model.AppInfo;
import com.cloudscan.engine.model.LegitState;

import java.io.Serializable;

@Table(name = "security_problem")
public class SecurityProblemInfo extends Model implements Serializable {
    public LegitState legitState;
    @Column(name = "packageName", notNull = true)
    public String packageName = "";

    @Column(name = "virusName")
    public String virusName = "";

    public String apkPath = "";
    public String appName = "";
    public String installSource = "";
    public String md5 = "";
    public boolean dismissed;
    public boolean handled;
    public String category = "";
    @Column(name = "subType")
    public int subType;

    /**
     * Copies the AppInfo's package, path, cloud virus name, score, legit state, summary, category
     * and md5, and takes scan type and sub-type from the caller. appName, installSource, dismissed
     * and handled keep their defaults. A null appInfo throws on the first getter.
     */
    public static SecurityProblemInfo createFromAppInfo(AppInfo appInfo, int securityItemType, int subType) {
        SecurityProblemInfo info = new SecurityProblemInfo();
        info.packageName = appInfo.getPackageName();
        info.apkPath = appInfo.getApkPath();
        info.virusName = appInfo.getVirusNameInCloud();
        info.score = appInfo.getScore();
        info.scanType = securityItemType;
        info.subType = subType;
        info.legitState = appInfo.getLegitState();
        info.summaryLines = appInfo.getSummary();
        info.category = appInfo.getCategory();
        info.md5 = appInfo.getMd5();
        return info;
    }

    public String[] summaryLines;
    public int score;
    public int scanType;
}
