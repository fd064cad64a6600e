// Stand-in for the MarsDaemon keep-alive client (not the library): keeps the configuration it is given and starts no
// extra processes.
package com.third.marsdaemon;

import android.content.Context;

public class DaemonClient {
    private final DaemonConfigurations configurations;

    public DaemonClient(DaemonConfigurations configurations) {
        this.configurations = configurations;
    }

    public void onAttachBaseContext(Context base) {
    }
}
