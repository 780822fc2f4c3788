/*
 * Persistent state of one conference in mcx_conference. It covers who holds the floor and at which
 * access level, floor and heartbeat timings, dispatcher presence, and video stream control.
 * Dynamic updates make Hibernate write only the columns that changed. prePersist and reset fill in
 * defaults: prePersist only when a row is first inserted, and reset whenever a caller clears the
 * call state.
 */
package com.welrozo.ppdrconference.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.DynamicUpdate;

@DynamicUpdate
@Getter
@Entity
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Table(name = "mcx_conference")
@Setter
public class Conference {

    @Id
    private String conferenceNo;
    private String conferenceStatus;
    private String controlWith;
    private String participants;
    private Integer controlAccessLevel;
    private String accessType;
    private Boolean enableSimulation;
    private String assignSimulatedFloorTo;
    private Long nextPTTEpoch;
    private Long callStartedEpoch;
    private Long floorTakenEpoch;
    private Long floorTakenHeartBeatEpoch;
    private Long floorReleaseEpoch;
    private Boolean isDispatcherInCall;
    private Long dispatcherJoinEpoch;
    private String dispatcherParticipantId;
    private String sessionId;
    private Long videoStreamEpoch;
    private String videoStreamStatus;
    private String videoStreamId;
    private String videoStreamBy;
    private String videoStreamSessionId;
    private String videoStreamControlWith;
    private Long videoStreamControlEpoch;


    @PrePersist
    public void prePersist() {
        if (callStartedEpoch == null) {
            callStartedEpoch = 0L;
        }
        if (floorTakenEpoch == null) {
            floorTakenEpoch = 0L;
        }
        if (floorTakenHeartBeatEpoch == null) {
            floorTakenHeartBeatEpoch = 0L;
        }

        if (floorReleaseEpoch == null) {
            floorReleaseEpoch = 0L;
        }

    }

    /**
     * Clears the floor, dispatcher and video stream state in memory, and the change is saved only
     * when the entity is later persisted. conferenceNo, conferenceStatus, participants, simulation
     * settings and nextPTTEpoch keep their values. controlWith becomes null, while the other
     * strings become empty.
     */
    public void reset() {
        this.controlWith = null;
        this.controlAccessLevel = 0;
        this.accessType = "";
        this.callStartedEpoch = 0L;
        this.floorTakenEpoch = 0L;
        this.floorTakenHeartBeatEpoch = 0L;
        this.floorReleaseEpoch = 0L;
        this.isDispatcherInCall = false;
        this.dispatcherJoinEpoch = 0L;
        this.dispatcherParticipantId = "";
        this.sessionId = "";
        this.videoStreamEpoch = 0L;
        this.videoStreamStatus = "";
        this.videoStreamId = "";
        this.videoStreamBy = "";
        this.videoStreamSessionId = "";
        this.videoStreamControlWith = "";
        this.videoStreamControlEpoch = 0L;
    }
}
