/*
 * A plain mutable holder for five string fields about a conference and a participant, which can be
 * built empty or with all fields in declaration order.
 */
package com.welrozo.ppdrconference.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DynamicConferenceRequest {
    private String conferenceNo;
    private String participantNo;
    private String conferenceColor;
    private String department;
    private String metadata;
}
