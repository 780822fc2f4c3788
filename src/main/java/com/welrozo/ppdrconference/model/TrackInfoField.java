/*
 * Plain data holder for one track-info entry: identifiers, lengths, queueing capability,
 * participant type text and a floor party reference, with Lombok accessors.
 */
package com.welrozo.ppdrconference.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TrackInfoField {

    public int trackInfoID;
    public int trackInfoLength;
    public int queueingCap;
    public int participantTypeLen;
    public String participantTypeValue;
    public int floorPartyRef;

}
