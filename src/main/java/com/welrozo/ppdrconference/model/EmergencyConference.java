/*
 * Holds a conference number and its participants as two package-private strings, with accessors.
 */
package com.welrozo.ppdrconference.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EmergencyConference {
    String conferenceNumber;
    String participants;
}
