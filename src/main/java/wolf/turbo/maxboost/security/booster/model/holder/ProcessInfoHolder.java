/*
 * Wraps a TrafficStats2 value in one public field so it can be passed as a single object.
 */
package wolf.turbo.maxboost.security.booster.model.holder;

import wolf.turbo.maxboost.security.booster.model.pojo.TrafficStats2;

public class ProcessInfoHolder {
    public TrafficStats2 info;

    public ProcessInfoHolder(TrafficStats2 info) {
        this.info = info;
    }
}
