/*
 * Stand-in for pjproject's pjsua2 Java binding (no registry serves it): only the members that the
 * conference server calls. It runs no SIP or media stack; see README, "Stand-ins".
 */
package org.pjsip.pjsua2;

public class EpConfig {
    private UaConfig uaConfig = new UaConfig();
    private final LogConfig logConfig = new LogConfig();

    public void setUaConfig(UaConfig uaConfig) {
        this.uaConfig = uaConfig;
    }

    public LogConfig getLogConfig() {
        return logConfig;
    }
}
