// Stand-in for the MarsDaemon keep-alive library's configuration (not the library): holds the two process
// configurations and the listener it is given.
package com.third.marsdaemon;

public class DaemonConfigurations {
    public final DaemonConfiguration persistentConfig;
    public final DaemonConfiguration daemonConfig;
    public final Object listener;

    public DaemonConfigurations(DaemonConfiguration persistentConfig, DaemonConfiguration daemonConfig, Object listener) {
        this.persistentConfig = persistentConfig;
        this.daemonConfig = daemonConfig;
        this.listener = listener;
    }

    public static class DaemonConfiguration {
        public final String processName;
        public final String serviceName;
        public final String receiverName;

        public DaemonConfiguration(String processName, String serviceName, String receiverName) {
            this.processName = processName;
            this.serviceName = serviceName;
            this.receiverName = receiverName;
        }
    }
}
