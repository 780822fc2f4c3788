/*
 * Acts as a pjsua2 SIP account that manages presence buddies and screens incoming calls. Incoming
 * calls are checked by scanning the raw SIP message for custom headers, then answered with 200,
 * 503 or 603 depending on those headers and on whether the shared conference service has finished
 * syncing. Accepted calls go into a static list shared by all instances, while buddies are tracked
 * per account.
 */
package com.welrozo.ppdrconference.sip;

import com.welrozo.ppdrconference.helper.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.SipRxData;

public class PPDRAccount extends Account {

    private static final Logger logger = LogManager.getLogger(PPDRAccount.class);
    public AccountConfig cfg;
    public BuddyConfig bcfg;
    /**
     * Per-account list, wrapped so additions and removals from pjsua2 callback threads and callers
     * do not race.
     */
    public List<SIPBuddy> buddyList = Collections.synchronizedList(new ArrayList<SIPBuddy>());
    /**
     * Static, so calls answered by any account land in one list; only calls answered with 200 are
     * added.
     */
    public static List<SIPCall> calls = Collections.synchronizedList(new ArrayList<SIPCall>());
    CallOpParam prm = new CallOpParam(true);
    public static SIPCall floorCall;

    /**
     * Stores the config only; registering the account with pjsua2 happens outside this
     * constructor.
     */
    PPDRAccount(AccountConfig acfg) {
        super();
        cfg = acfg;
    }

    /**
     * Returns null if native creation fails, after freeing the partly built buddy; a presence
     * subscription failure is only logged and the buddy is still returned.
     */
    public SIPBuddy addBuddy(BuddyConfig bc) {
        SIPBuddy myBuddy = new SIPBuddy(bc);
        try {
            myBuddy.create(this, bc);
        } catch (Exception e) {
            myBuddy.delete();
            myBuddy = null;
        }

        if (myBuddy != null) {
            buddyList.add(myBuddy);
            bc.setSubscribe(true);
            if (bc.getSubscribe()) {
                try {
                    myBuddy.subscribePresence(true);
                } catch (Exception e) {
                    logger.error("Exception subscribePresence error:", e);
                }
            }
        }
        return myBuddy;
    }

    public void delBuddy(SIPBuddy buddy) {
        buddyList.remove(buddy);
        buddy.delete();
    }

    /**
     * Removes by position through the int overload of List.remove, so the index must be in range
     * or get throws before anything is deleted.
     */
    public void delBuddy(int value) {
        SIPBuddy myBuddy = buddyList.get(value);
        buddyList.remove(value);
        myBuddy.delete();
    }

    /**
     * Replaces the shared bcfg field each time, so it always holds the config of the last
     * subscribed buddy.
     */
    public void subscribeBuddy(String buddyNumber)  {
        try {
            bcfg = new BuddyConfig();
            bcfg.setUri(buddyNumber);
            addBuddy(bcfg);
        } catch (Exception e){
            logger.error("Exception subscribeBuddy  error:{}",e);
        }
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam incomingCallParam) {
        logger.info("Incoming call received :{} ", incomingCallParam.getCallId());

        SipRxData rxData = incomingCallParam.getRdata();
        String message = rxData.getWholeMsg();
        // Headers are found by splitting the whole raw message on CRLF and each line on the first
        // and later colons; only the part before the first colon is compared as a name.
        String[] lines = message.split("\r\n");
        Boolean isDispatcher = false;
        Boolean hasBearer = false;
        Boolean hasSBCCallId = false;

        for (String line : lines) {
            String[] header = line.split(":");

            // Check for dispatcher header
            if (header[0].trim().equals("X-DISPATCHER") && header[1].trim().equals("true")) {
                // A dispatcher header with value true sets both other flags and stops the scan, so
                // later headers are never read for dispatcher calls.
                isDispatcher = true;
                // For dispatcher calls, skip bearer and SBC Call ID validation
                hasBearer = true;
                hasSBCCallId = true;
                break;
            }

            // Check for bearer header
            if (header[0].trim().equals("X-Bearer")) {
                hasBearer = true;
            }

            // Check for SBC Call ID header
            if (header[0].trim().equals("X-coral_sbc_callid")) {
                hasSBCCallId = true;
            }
        }

        // The dispatcher flag is given both to the constructor and to updateDispatcherFlag before
        // the call is logged or answered.
        SIPCall call = new SIPCall(this, incomingCallParam.getCallId(), isDispatcher);
        call.updateDispatcherFlag(isDispatcher);

        try {
            if (Boolean.TRUE.equals(isDispatcher)) {
                logger.info("EventId={} Caller={} Callee={}",
                    Constants.EVENT.DISPATCHER_CALL_RECEIVED,
                    call.getInfo().getRemoteUri(),
                    call.getInfo().getLocalUri());
            } else {
                logger.info("Incoming call received channel: {} callid: {} CallerParty : {} destNum: {}  ",
                    call.getInfo().getId(),
                    call.getInfo().getCallIdString(),
                    call.getInfo().getRemoteUri(),
                    call.getInfo().getLocalUri());
            }
        } catch (Exception e) {
            logger.error("Error in fetching incoming call data error:", e);
        }


        // Calls are answered only once the shared conference service exists and reports its sync
        // as done; otherwise they get 603.
        if (Constants.conferenceService.get()!=null && Constants.conferenceService.get().isSyncDone) {
            // Allow dispatcher calls to pass through, but enforce normal validation for regular calls
            if (!hasBearer || !hasSBCCallId && !isDispatcher) {
                // The condition reads as no bearer, or no SBC id on a non-dispatcher call, since
                // && binds tighter than ||; e.g. bearer present without SBC id on a normal call
                // gets 503.
                logger.info("Incoming call without Bearer or SBC Call ID, rejecting call");
                CallOpParam prm = new CallOpParam();
                prm.setStatusCode(503);
                try {
                    call.answer(prm);
                } catch (Exception e) {
                    logger.error("Service not available", e);
                }
                return;
            }
            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(200);
            try {
                call.answer(prm);
                // The call joins the shared list only if answering with 200 did not throw.
                calls.add(call);
            } catch (Exception e) {
                logger.error("Error in answering call", e);
            }
        } else {
            // Declines with 603 while the conference service is missing or still syncing, without
            // checking any headers.
            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(603);
            try {
                call.answer(prm);
            } catch (Exception e) {
                logger.error("COnference Service Not available", e);
            }
        }
    }


    /**
     * Incoming instant messages are only logged, and nothing else is done with them.
     */
    @Override
    public void onInstantMessage(OnInstantMessageParam messageParam) {
        logger.info("======== Incoming pager ======== ");
    }
}
