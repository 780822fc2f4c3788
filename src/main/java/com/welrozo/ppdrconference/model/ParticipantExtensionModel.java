/*
 * Carries three participant settings; Lombok's constructor takes them in field order.
 */
package com.welrozo.ppdrconference.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class ParticipantExtensionModel {
    private String designation;
    private String extensionSubType;
    private Boolean disableMuteControl;
}
