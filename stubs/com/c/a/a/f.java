// Stand-in for the cloud scan SDK's scan result (not the SDK): one AppInfo per scanned item, in input order.
package com.c.a.a;

import com.cloudscan.engine.model.AppInfo;

import java.util.List;

public class f {
    private final List<AppInfo> list;
    private final boolean success;

    f(List<AppInfo> list, boolean success) {
        this.list = list;
        this.success = success;
    }

    public List<AppInfo> getList() {
        return list;
    }

    public boolean isSuccess() {
        return success;
    }
}
