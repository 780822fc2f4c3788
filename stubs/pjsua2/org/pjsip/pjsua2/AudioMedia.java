/*
 * Stand-in for pjproject's pjsua2 Java binding (no registry serves it): only the members that the
 * conference server calls. It runs no SIP or media stack; see README, "Stand-ins".
 */
package org.pjsip.pjsua2;

/** A port of the conference bridge: the stand-in carries no audio. */
public class AudioMedia {
    public void startTransmit(AudioMedia sink) {
    }

    public void stopTransmit(AudioMedia sink) {
    }
}
