/*
 * Forwards call-state and media-state callbacks to the server in Constants.sipServer, and skips
 * them while none is set. userOf reduces a SIP URI to its user part. onDtmfDigit uses it to take
 * the participant from the remote URI and the conference id from the dialled local URI.
 */
package com.welrozo.ppdrconference.sip;

import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.service.ConferenceService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnDtmfDigitParam;

/**
 * SIPCall: one call on the local conference server. Its state and media go to the observer (SIPServer);
 * DTMF 1 joins the dialled group, 2 requests the floor, 3 releases it.
 */
public class SIPCall extends Call {

    private static final Logger logger = LogManager.getLogger(SIPCall.class);
    /**
     * Boxed, so it can be null as well as true or false. The volatile fields here are read and
     * written from different threads.
     */
    private volatile Boolean isDispatcher;
    public volatile boolean isStarted = false;
    public volatile boolean isConfirmed = false;

    public SIPCall(PPDRAccount account, int callId, Boolean isDispatcher) {
        super(account, callId);
        this.isDispatcher = isDispatcher;
    }

    public void updateDispatcherFlag(Boolean isDispatcher) {
        this.isDispatcher = isDispatcher;
    }

    public Boolean getIsDispatcher() {
        return isDispatcher;
    }

    public void endCall() throws Exception {
        // Hangs up with status 200, and the other CallOpParam fields keep the defaults chosen by
        // its true argument.
        CallOpParam prm = new CallOpParam(true);
        prm.setStatusCode(200);
        hangup(prm);
    }

    /**
     * The user part of a SIP URI such as "Name" &lt;sip:1001@host&gt;
     */
    public static String userOf(String uri) {
        // Example: "Name" <sip:1001@host> becomes sip:1001@host>, then loses the scheme to
        // 1001@host>, and ends at the @ as 1001. With no @, as in <sip:1001;tag=x>, everything
        // from the first > or ; is dropped, giving 1001. A null uri throws NullPointerException.
        String value = uri.contains("<") ? uri.substring(uri.indexOf('<') + 1) : uri;
        value = value.replaceFirst("^sips?:", "");
        int end = value.indexOf('@');
        return end >= 0 ? value.substring(0, end) : value.replaceAll("[>;].*$", "");
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        if (Constants.sipServer.get() != null) {
            Constants.sipServer.get().notifyCallState(this);
        }
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        if (Constants.sipServer.get() != null) {
            Constants.sipServer.get().notifyCallMediaState(this);
        }
    }

    @Override
    public void onDtmfDigit(OnDtmfDigitParam prm) {
        ConferenceService conferenceService = Constants.conferenceService.get();
        try {
            String participantId = userOf(getInfo().getRemoteUri());
            String conferenceId = userOf(getInfo().getLocalUri());
            switch (prm.getDigit()) {
                case "1":
                    conferenceService.joinConference(participantId, conferenceId);
                    break;
                case "2":
                    conferenceService.requestPTT(participantId, conferenceId);
                    break;
                case "3":
                    conferenceService.releasePTT(participantId, conferenceId);
                    break;
                default:
                    logger.debug("DTMF digit {} ignored", prm.getDigit());
            }
        } catch (Exception e) {
            logger.error("Error in handling DTMF digit", e);
        }
    }
}
