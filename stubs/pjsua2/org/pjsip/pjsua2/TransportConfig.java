/*
 * Stand-in for pjproject's pjsua2 Java binding (no registry serves it): only the members that the
 * conference server calls. It runs no SIP or media stack; see README, "Stand-ins".
 */
package org.pjsip.pjsua2;

public class TransportConfig {
    private long port;
    private String boundAddress = "";

    public void setPort(long port) {
        this.port = port;
    }

    public void setBoundAddress(String boundAddress) {
        this.boundAddress = boundAddress;
    }
}
