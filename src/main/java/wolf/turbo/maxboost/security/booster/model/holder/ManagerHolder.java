/*
 * Wraps a ConnectionManager set at construction; the field is private and is read only through
 * getManager.
 */
package wolf.turbo.maxboost.security.booster.model.holder;

import com.appupdate.sdk.core.ConnectionManager;

public class ManagerHolder {

    private ConnectionManager manager;


    public ManagerHolder(ConnectionManager manager) {
        this.manager = manager;
    }

    public ConnectionManager getManager() {
        return manager;
    }
}
