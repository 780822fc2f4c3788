/*
 * Maps the mcx_participant table, one row per participant number. It stores the participant's
 * connection address, port and interface, the conference it joins, its call state and its join and
 * disconnect times.
 */
package com.welrozo.ppdrconference.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "mcx_participant")
@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class Participant  {
    @Id
    private String participantNo;
    private String connectedIpAddress;
    /**
     * Boxed types let each of these fields hold null when the column is empty.
     */
    private Integer port;
    private String joinConference;
    private String mode;
    private Long keepAliveEpoch;
    private Integer accessLevel;
    private Integer conferenceMemberId;
    private Integer connectionInterface;
    /**
     * Extension reads this column, coalescing a missing value to an empty string.
     */
    @Column(name = "participant_type")
    private String participantType;
    private Boolean isInCall;
    private Long lastCallJoinEpoch;
    private Long lastCallDisconnectEpoch;
    private String channelId;


}
