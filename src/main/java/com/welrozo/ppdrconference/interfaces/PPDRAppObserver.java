package com.welrozo.ppdrconference.interfaces;

import com.welrozo.ppdrconference.sip.SIPBuddy;
import com.welrozo.ppdrconference.sip.SIPCall;

/**
 * Observer for SIP application events
 *
 *
 */
public interface PPDRAppObserver {

	/**
	 * 
	 * notify the registration status 
	 * 
	 * @param code status code
	 * @param reason reason
	 * @param expiration expiration time
	 */
	void notifyRegState(int code, String reason, long expiration);
	
	/**
	 * 
	 * notify the incoming call 
	 * 
	 * @param call
	 */
	void notifyIncomingCall(SIPCall call);
	
	/**
	 * 
	 * notify the call state 
	 * 
	 * @param call
	 */
	void notifyCallState(SIPCall call);
	
	
	/**
	 * 
	 * Notify call media state
	 * 
	 * @param call
	 */
	void notifyCallMediaState(SIPCall call);
	
    /**
     * Notify the user about new or updated buddy presence info.
     *
     */
    void notifyBuddyState(SIPBuddy buddy);	
    
    
	/**
	 * Notify the user when there is a change of the transport or the network
	 */
	void notifyChangeNetwork();
    
}
