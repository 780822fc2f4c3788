/*
 * Serializable holder for track info: queueing capability, participant type length and participant
 * value, with Lombok getters, setters and toString.
 */
package com.welrozo.ppdrconference.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TrackInfoModel implements Serializable {
    private int queueingCapability;
    private int participantTypeLen;
    private String participantValue;
}
