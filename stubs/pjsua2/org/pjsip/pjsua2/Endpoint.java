/*
 * Stand-in for pjproject's pjsua2 Java binding (no registry serves it): only the members that the
 * conference server calls. It runs no SIP or media stack; see README, "Stand-ins".
 */
package org.pjsip.pjsua2;

import java.util.HashSet;
import java.util.Set;

public class Endpoint {
    private final Set<Thread> registeredThreads = new HashSet<>();

    public void libCreate() {
        registeredThreads.add(Thread.currentThread());
    }

    public void libInit(EpConfig config) {
    }

    public int transportCreate(int type, TransportConfig config) {
        return type;
    }

    public void libStart() {
    }

    public synchronized boolean libIsThreadRegistered() {
        return registeredThreads.contains(Thread.currentThread());
    }

    public synchronized void libRegisterThread(String name) {
        registeredThreads.add(Thread.currentThread());
    }

    public void libDestroy() {
        registeredThreads.clear();
    }
}
