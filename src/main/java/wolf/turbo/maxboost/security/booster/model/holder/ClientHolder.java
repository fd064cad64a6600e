/*
 * Wraps a ClientSession in one public field so it can be passed as a single object.
 */
package wolf.turbo.maxboost.security.booster.model.holder;

import com.battery.model.ClientSession;

public class ClientHolder {
    public ClientSession client;
    
    public ClientHolder(ClientSession client) {
        this.client = client;
    }
}
