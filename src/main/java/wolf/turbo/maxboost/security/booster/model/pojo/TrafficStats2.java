package wolf.turbo.maxboost.security.booster.model.pojo;

import java.util.ArrayList;

public class TrafficStats2 {

    public long totalBytes = 0;
    public long usedBytes = 0;
    /**
     * durationMs starts at 1000 rather than 0. setDuration accepts any value, zero included.
     */
    public long durationMs = 1000;

    public ArrayList<TrafficRecord> samples = new ArrayList<>();

    public void add(TrafficRecord trafficRecord) {
        samples.add(trafficRecord);
    }

    /**
     * Sets both totals together. usedBytes is not checked against totalBytes.
     */
    public void setTotalBytes(long totalBytes, long usedBytes) {
        this.totalBytes = totalBytes;
        this.usedBytes = usedBytes;
    }

    public void setDuration(long durationMs) {
        this.durationMs = durationMs;
    }
}
