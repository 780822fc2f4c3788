/*
 * Carries one PTT event as a mutable bean with Lombok accessors, a no-argument constructor and
 * toString, plus two shortcut constructors.
 */
package com.welrozo.ppdrconference.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class PTTData {
    /**
     * Wrapper types keep unset fields null, so absent values stay distinct from false or 0.
     */
    private Long timestamp;
    private String messageType;
    private String userName;
    private String activeGroup;
    private String defaultGroup;
    private Boolean groupCallActive;
    private Boolean privateCallActive;
    private String callType;
    private String destinationIP;
    private Integer destinationPort;
    private String floorWith;
    private String message;
    private String messageSentBy;
    private String messageSubType;
    private String callMode;
    private Boolean isStreamActive;
    /**
     * Sets only these two fields; every other field stays null.
     */
    public PTTData(String messageType, String floorWith) {
        this.messageType = messageType;
        this.floorWith = floorWith;
    }
    public PTTData(String messageType, String message, String messageSentBy) {
        this.messageType = messageType;
        this.message = message;
        this.messageSentBy = messageSentBy;
    }
}
