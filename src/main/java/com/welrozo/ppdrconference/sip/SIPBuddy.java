/*
 * A pjsua2 buddy that keeps its BuddyConfig and forwards each buddy-state change to the server
 * held in Constants.sipServer, doing nothing while none is set.
 */
package com.welrozo.ppdrconference.sip;

import com.welrozo.ppdrconference.helper.Constants;

import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;

public class SIPBuddy extends Buddy {

    public final BuddyConfig cfg;

    public SIPBuddy(BuddyConfig config) {
        super();
        cfg = config;
    }

    @Override
    public void onBuddyState() {
        if (Constants.sipServer.get() != null) {
            Constants.sipServer.get().notifyBuddyState(this);
        }
    }
}
