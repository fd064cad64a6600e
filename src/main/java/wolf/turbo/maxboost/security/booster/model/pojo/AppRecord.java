/*
 * Serializable record of a package's download and upload speeds, plus a selection flag the
 * constructors set.
 */
package wolf.turbo.maxboost.security.booster.model.pojo;

import java.io.Serializable;

public class AppRecord implements Serializable {
    public String packageName;
    public long downSpeed;
    public long upSpeed;
    public boolean selected;

    /**
     * A new record always starts unselected.
     */
    public AppRecord(String packageName,long downSpeed, long upSpeed) {
        this.packageName = packageName;
        this.downSpeed = downSpeed;
        this.upSpeed = upSpeed;
        this.selected = false;
    }

    /**
     * Copies all four fields, selection included, so the copy's flag and speeds can change without
     * touching the source.
     */
    public AppRecord(AppRecord appRecord) {
        this.packageName = appRecord.packageName;
        this.downSpeed = appRecord.downSpeed;
        this.upSpeed = appRecord.upSpeed;
        this.selected = appRecord.selected;
    }
}
