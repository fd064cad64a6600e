package wolf.turbo.maxboost.security.booster.model.pojo;

/**
 * Times are stored as given. Nothing checks that endTime is not before startTime.
 */
public class TrafficRecord {
    public long startTime;
    public long endTime;
    public String name;
    public TrafficRecord(String name, long startTime, long endTime) {
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
