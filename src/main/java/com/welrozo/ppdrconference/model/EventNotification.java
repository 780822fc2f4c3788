/*
 * A mutable notification record with accessors, equality and toString. Its only constructor sets
 * the id and severity to zero and stamps the creation time, leaving every other field null.
 */
package com.welrozo.ppdrconference.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class EventNotification {
    private Integer eventId;
    private String eventUUID;
    private String eventMessage;
    private Integer eventSeverity;
    private Long eventEpoch;
    private String eventSource;
    private String eventDestination;
    private Boolean readByUser;
    private Object eventData;

    public EventNotification(){
        eventId= 0;
        eventSeverity = 0;
        // Wall-clock milliseconds since the Unix epoch, taken when the object is built.
        eventEpoch=System.currentTimeMillis();
    }
}
