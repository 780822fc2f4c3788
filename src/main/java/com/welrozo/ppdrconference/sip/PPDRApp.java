/*
 * Starts the pjsua2 SIP endpoint when the bean is created and destroys it at shutdown. start loads
 * the native library, then follows the order pjsua2 expects: create, init, a UDP transport and an
 * optional TLS one, start, and only then the server account. The endpoint is static so that the
 * static checkThread can register callers' threads. Constants.ppdrApp is set only after start
 * completes and is cleared first in stop, which gates checkThread.
 */
package com.welrozo.ppdrconference.sip;

import com.welrozo.ppdrconference.condition.EnableConferenceServer;
import com.welrozo.ppdrconference.helper.Constants;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * PPDRApp: the local SIP conference server on pjsua2, started only where the native library is installed
 */
@Component
@Conditional(EnableConferenceServer.class)
public class PPDRApp {

    private static final Logger logger = LogManager.getLogger(PPDRApp.class);
    /**
     * One endpoint per JVM, shared by every instance and by the static checkThread.
     */
    private static final Endpoint endpoint = new Endpoint();
    public final UaConfig uaConfiguration = new UaConfig();
    public PPDRAccount account;

    @PostConstruct
    public void start() throws Exception {
        // Throws UnsatisfiedLinkError when the native library is absent, which aborts bean
        // creation.
        System.loadLibrary("pjsua2");
        endpoint.libCreate();
        EpConfig epConfig = new EpConfig();
        uaConfiguration.setMaxCalls(Constants.MAX_CALLS);
        epConfig.setUaConfig(uaConfiguration);
        epConfig.getLogConfig().setLevel(Constants.SIP_LOG_LEVEL);
        endpoint.libInit(epConfig);
        createTransport(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, Constants.LISTENER_PORT);
        // A TLS port of zero or less means no TLS transport. Both transports bind to LISTENER_IP.
        if (Constants.LISTENER_SSL_PORT > 0) {
            createTransport(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, Constants.LISTENER_SSL_PORT);
        }
        endpoint.libStart();
        AccountConfig accountConfig = new AccountConfig();
        accountConfig.setIdUri("sip:" + Constants.DOMAIN);
        account = new PPDRAccount(accountConfig);
        // The account is created after libStart so that it has running transports. Its identity is
        // "sip:" followed by Constants.DOMAIN.
        account.create(accountConfig);
        Constants.ppdrApp.set(this);
        logger.info("EventId={} SIP conference server listening on {}:{} (TLS {}) for {}",
                Constants.EVENT.APP_SERVER_CONFIG, Constants.LISTENER_IP, Constants.LISTENER_PORT,
                Constants.LISTENER_SSL_PORT, Constants.DOMAIN);
    }

    private void createTransport(int type, int port) throws Exception {
        TransportConfig transportConfig = new TransportConfig();
        transportConfig.setBoundAddress(Constants.LISTENER_IP);
        transportConfig.setPort(port);
        endpoint.transportCreate(type, transportConfig);
    }

    /**
     * Registers the calling thread with pjsua2, which refuses calls from threads it does not know
     */
    public static void checkThread(String threadName) {
        if (Constants.ppdrApp.get() == null) {
            return;
        }
        try {
            if (!endpoint.libIsThreadRegistered()) {
                endpoint.libRegisterThread(threadName);
            }
        } catch (Exception e) {
            logger.error("Unable to register thread {} with pjsua2", threadName, e);
        }
    }

    @PreDestroy
    public void stop() throws Exception {
        // Clearing the reference before libDestroy makes later checkThread calls return without
        // touching the destroyed library.
        Constants.ppdrApp.set(null);
        endpoint.libDestroy();
    }
}
