/*
 * Stand-in for pjproject's pjsua2 Java binding (no registry serves it): only the members that the
 * conference server calls. It runs no SIP or media stack; see README, "Stand-ins".
 */
package org.pjsip.pjsua2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A call made from the INVITE that OnIncomingCallParam received for its id. Answering and hanging up
 * move its state and fire the callbacks the way the library does: media, then state.
 */
public class Call {
    static final Map<Integer, String> INVITES = new ConcurrentHashMap<>();
    private static final Map<Integer, Call> CALLS = new ConcurrentHashMap<>();
    private final CallInfo info = new CallInfo();
    private final AudioMedia audioMedia = new AudioMedia();

    public Call(Account account, int callId) {
        info.id = callId;
        CALLS.put(callId, this);
        String invite = INVITES.getOrDefault(callId, "");
        for (String line : invite.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("From")) {
                    info.remoteUri = value;
                } else if (name.equalsIgnoreCase("To")) {
                    info.localUri = value;
                } else if (name.equalsIgnoreCase("Call-ID")) {
                    info.callIdString = value;
                }
            }
        }
    }

    public static Call lookup(int callId) {
        return CALLS.get(callId);
    }

    public CallInfo getInfo() {
        return info;
    }

    public void answer(CallOpParam prm) {
        info.lastStatusCode = prm.getStatusCode();
        if (prm.getStatusCode() >= 300) {
            hangup(prm);
        } else if (prm.getStatusCode() >= 200) {
            info.state = pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
            onCallMediaState(new OnCallMediaStateParam());
            onCallState(new OnCallStateParam());
        }
    }

    public void hangup(CallOpParam prm) {
        info.state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
        INVITES.remove(info.id);
        onCallState(new OnCallStateParam());
    }

    public AudioMedia getAudioMedia(int mediaIndex) {
        return audioMedia;
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    public void onDtmfDigit(OnDtmfDigitParam prm) {
    }
}
