/*
 * Persistent record keyed by channel id that ties one participant number to one conference number.
 */
package com.welrozo.ppdrconference.entity;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

@Getter
@Entity
@Setter
public class ActiveChannel {

    @Id
    private String channelId;
    private String participantNo;
    private String conferenceNo;

}
