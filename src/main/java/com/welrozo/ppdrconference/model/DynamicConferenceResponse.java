/*
 * A mutable holder for the fields of a conference connection result. Lombok builds equality, hash
 * code and toString over all seven fields, so two responses whose fields all match compare equal.
 */
package com.welrozo.ppdrconference.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class DynamicConferenceResponse {
    private String conferenceNo;
    private String participantNo;
    private String connectionStatus;
    private String conferenceColor;
    private String department;
    private Long connectionEpoch;
    private String message;
}
