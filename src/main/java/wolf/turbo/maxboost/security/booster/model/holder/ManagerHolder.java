package wolf.turbo.maxboost.security.booster.model.holder;

import com.b.a.a.c_2;

public class ManagerHolder {

    private c_2 manager;


    public ManagerHolder(c_2 manager) {
        this.manager = manager;
    }

    public c_2 getManager() {
        return manager;
    }
}
