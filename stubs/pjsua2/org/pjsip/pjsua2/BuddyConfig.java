/*
 * Stand-in for pjproject's pjsua2 Java binding (no registry serves it): only the members that the
 * conference server calls. It runs no SIP or media stack; see README, "Stand-ins".
 */
package org.pjsip.pjsua2;

public class BuddyConfig {
    private String uri = "";
    private boolean subscribe;

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }

    public boolean getSubscribe() {
        return subscribe;
    }
}
