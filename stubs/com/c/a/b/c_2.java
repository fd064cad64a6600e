// Stand-in for the cloud scan SDK's per-package legitimacy verdict (not the SDK).
package com.c.a.b;

import com.cloudscan.engine.model.LegitState;

public class c_2 extends f {
    private final LegitState legitState;

    public c_2(f item, LegitState legitState) {
        super(item.getPackageName(), item.getApkPath(), item.getMd5());
        this.legitState = legitState;
    }

    public LegitState getLegitState() {
        return legitState;
    }
}
