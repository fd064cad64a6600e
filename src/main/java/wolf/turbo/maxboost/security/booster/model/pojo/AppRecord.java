package wolf.turbo.maxboost.security.booster.model.pojo;

import java.io.Serializable;

public class AppRecord implements Serializable {
    public String path;
    public long size;
    public long lastModified;
    public boolean selected;

    public AppRecord(String path,long size, long lastModified) {
        this.path = path;
        this.size = size;
        this.lastModified = lastModified;
        // New records always start unselected.
        this.selected = false;
    }

    /**
     * The copy keeps the selection state too, so a copy of a selected record is selected.
     */
    public AppRecord(AppRecord appRecord) {
        this.path = appRecord.path;
        this.size = appRecord.size;
        this.lastModified = appRecord.lastModified;
        this.selected = appRecord.selected;
    }
}
