// Stand-in for the cloud scan SDK's AppInfo verdict (not the SDK); also named com.c.a.b.b_2 in the scan code.
// Score: -1 no verdict, 8 and more virus, 7 malware, other values clean.
package com.cloudscan.engine.model;

import com.c.a.b.f;

public class AppInfo extends f {
    private final int score;
    private final String virusName;
    private final String category;
    private final String[] summary;

    public AppInfo(f item, int score, String virusName, String category, String[] summary) {
        super(item.getPackageName(), item.getApkPath(), item.getMd5());
        this.score = score;
        this.virusName = virusName;
        this.category = category;
        this.summary = summary;
    }

    public int getScore() {
        return score;
    }

    public String getVirusNameInCloud() {
        return virusName;
    }

    public String getCategory() {
        return category;
    }

    public String[] getSummary() {
        return summary;
    }

    /** Virus verdicts carry no legitimacy verdict; LegitScan gives those. */
    public LegitState getLegitState() {
        return null;
    }
}
