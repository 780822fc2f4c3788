/*
 * Stand-in for pjproject's pjsua2 Java binding (no registry serves it): only the members that the
 * conference server calls. It runs no SIP or media stack; see README, "Stand-ins".
 */
package org.pjsip.pjsua2;

public class CallInfo {
    int id;
    String callIdString = "";
    String remoteUri = "";
    String localUri = "";
    int state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
    int lastStatusCode;

    public int getId() {
        return id;
    }

    public String getCallIdString() {
        return callIdString;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String getLocalUri() {
        return localUri;
    }

    public int getState() {
        return state;
    }

    public int getLastStatusCode() {
        return lastStatusCode;
    }
}
