/*
 * Holds a new AppRecord built from the given one through AppRecord's one-argument constructor.
 */
package wolf.turbo.maxboost.security.booster.model.holder;

import wolf.turbo.maxboost.security.booster.model.pojo.AppRecord;

public class ItemHolder {
    public AppRecord item;

    public ItemHolder(AppRecord item) {
        this.item = new AppRecord(item);
    }

}
