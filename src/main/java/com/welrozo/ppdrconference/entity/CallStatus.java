/*
 * Read-only entity built from a query rather than a table. Each mcx_participant row is left-joined
 * to a channels row whose initial destination is that participant and whose initial caller number
 * is the participant's conference, limited to the 'conference' application. It shows whether the
 * participant currently has a matching channel.
 */
package com.welrozo.ppdrconference.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Subselect;

@Getter
@Entity
@Subselect("select a.participant_no,a.join_conference,b.initial_dest,b.uuid,'mcx' user_type\n" +
        "from mcx_participant a\n" +
        "left join channels b on a.participant_no = b.initial_dest and a.join_conference = b.initial_cid_num and b.application = 'conference'")
@Setter
public class CallStatus {

    @Id
    @Column(name = "participant_no")
    private String participantNo;

    @Column(name = "join_conference")
    private String joinConference;

    /**
     * The join requires initial_dest to equal participant_no, so this holds the participant number
     * when a channel matches and null when none does.
     */
    @Column(name = "initial_dest")
    private String callerIdNumber;

    /**
     * This is always the literal 'mcx' from the query.
     */
    @Column(name = "user_type")
    private String userType;

    /**
     * This is null when no matching channel row exists.
     */
    @Column(name = "uuid")
    private String uuid;

}
