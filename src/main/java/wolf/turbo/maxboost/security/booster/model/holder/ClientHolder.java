package wolf.turbo.maxboost.security.booster.model.holder;

import com.a.g.c_2;

public class ClientHolder {
    public c_2 client;
    
    public ClientHolder(c_2 client) {
        this.client = client;
    }
}
