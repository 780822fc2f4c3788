/*
 * Stand-in for pjproject's pjsua2 Java binding (no registry serves it): only the members that the
 * conference server calls. It runs no SIP or media stack; see README, "Stand-ins".
 */
package org.pjsip.pjsua2;

/** An INVITE received for a new call id; the stand-in keeps it for the Call made with that id. */
public class OnIncomingCallParam {
    private final int callId;
    private final SipRxData rdata;

    public OnIncomingCallParam(int callId, String invite) {
        this.callId = callId;
        this.rdata = new SipRxData(invite);
        Call.INVITES.put(callId, invite);
    }

    public int getCallId() {
        return callId;
    }

    public SipRxData getRdata() {
        return rdata;
    }
}
