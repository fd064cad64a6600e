// Stand-in for the cloud scan SDK's legitimacy scan result (not the SDK): one verdict per item, in input order.
package com.c.a.a;

import java.util.List;

public class c_2 {
    private final List<com.c.a.b.c_2> appLegitList;

    c_2(List<com.c.a.b.c_2> appLegitList) {
        this.appLegitList = appLegitList;
    }

    public List<com.c.a.b.c_2> getAppLegitList() {
        return appLegitList;
    }
}
