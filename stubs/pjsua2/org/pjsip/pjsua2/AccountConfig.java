/*
 * Stand-in for pjproject's pjsua2 Java binding (no registry serves it): only the members that the
 * conference server calls. It runs no SIP or media stack; see README, "Stand-ins".
 */
package org.pjsip.pjsua2;

public class AccountConfig {
    private String idUri = "";

    public void setIdUri(String idUri) {
        this.idUri = idUri;
    }
}
