/*
 * Declares a single callback that hands an updated TrafficStats2 object to its implementer.
 */
package wolf.turbo.maxboost.security.booster.c;

import wolf.turbo.maxboost.security.booster.model.pojo.TrafficStats2;

public interface DataUpdateListener {

    void updateData(TrafficStats2 trafficStats2);
}
