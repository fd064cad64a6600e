/*
 * Gathers per-package TrafficRecord samples together with device-wide received and sent byte
 * totals and a sampling duration in ms, which stays 1000 until setDuration changes it.
 */
package wolf.turbo.maxboost.security.booster.model.pojo;

import java.util.ArrayList;

public class TrafficStats2 {

    public long totalRxBytes = 0;
    public long totalTxBytes = 0;
    public long durationMs = 1000;

    public ArrayList<TrafficRecord> samples = new ArrayList<>();

    /**
     * Appends in call order; duplicates and nulls are not checked.
     */
    public void add(TrafficRecord trafficRecord) {
        samples.add(trafficRecord);
    }

    /**
     * Sets both device totals together, received and sent bytes.
     */
    public void setTotalBytes(long totalRxBytes, long totalTxBytes) {
        this.totalRxBytes = totalRxBytes;
        this.totalTxBytes = totalTxBytes;
    }

    public void setDuration(long durationMs) {
        this.durationMs = durationMs;
    }
}
