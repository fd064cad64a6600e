package wolf.turbo.maxboost.security.booster.model.holder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import wolf.turbo.maxboost.security.booster.model.pojo.AppRecord;

public class EntryList {
    public ArrayList<AppRecord> entries = new ArrayList<AppRecord>();
    public long totalBytes;
    public long totalCount;

    /**
     * A null or empty argument leaves entries as a fresh empty list and both totals at 0.
     */
    public EntryList(ArrayList<AppRecord> apks) {
        // copy of the list (elements are shared)
        if (apks != null && !apks.isEmpty()) {
            // Collections.copy needs a destination at least as long as the source, so the list is
            // prefilled with nulls of the same length.
            ArrayList<AppRecord> newApks = new ArrayList<AppRecord>(Arrays.asList(new AppRecord[apks.size()]));
            Collections.copy(newApks, apks);
            entries = newApks;
        }

        // statistics
        totalBytes = 0l;
        totalCount = 0l;
        for (AppRecord apk : entries) {
            totalCount = totalCount + apk.size;
            totalBytes = totalBytes + apk.lastModified;
        }
    }
}
