/*
 * Takes a snapshot of a list of AppRecord entries and sums their download and upload speeds into
 * two totals when it is built.
 */
package wolf.turbo.maxboost.security.booster.model.holder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import wolf.turbo.maxboost.security.booster.model.pojo.AppRecord;

public class EntryList {
    public ArrayList<AppRecord> entries = new ArrayList<AppRecord>();
    public long totalUpSpeed;
    public long totalDownSpeed;

    public EntryList(ArrayList<AppRecord> records) {
        // copy of the list (elements are shared)
        if (records != null && !records.isEmpty()) {
            // Collections.copy needs a destination at least as long as the source, hence a list
            // filled with records.size() nulls first.
            ArrayList<AppRecord> copy = new ArrayList<AppRecord>(Arrays.asList(new AppRecord[records.size()]));
            Collections.copy(copy, records);
            entries = copy;
        }

        // statistics
        totalUpSpeed = 0l;
        totalDownSpeed = 0l;
        // For a null or empty input the loop runs over the initial empty list, so both totals stay
        // 0; down speeds of 100 and 50 give a totalDownSpeed of 150.
        for (AppRecord record : entries) {
            totalDownSpeed = totalDownSpeed + record.downSpeed;
            totalUpSpeed = totalUpSpeed + record.upSpeed;
        }
    }
}
