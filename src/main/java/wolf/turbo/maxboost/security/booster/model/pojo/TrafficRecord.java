package wolf.turbo.maxboost.security.booster.model.pojo;

/**
 * One package's cumulative received and sent bytes, stored as given.
 */
public class TrafficRecord {
    public long rxBytes;
    public long txBytes;
    public String name;
    public TrafficRecord(String name, long rxBytes, long txBytes) {
        this.name = name;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }
}
