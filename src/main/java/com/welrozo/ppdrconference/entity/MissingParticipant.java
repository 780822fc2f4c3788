/*
 * Selects the mcx_participant rows for which registrations holds no row whose reg_user equals the
 * participant number. Its fields take their columns from a.* by name.
 */
package com.welrozo.ppdrconference.entity;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Subselect;

@Getter
@Setter
@Entity
@Subselect("select a.*\n" +
        "from mcx_participant a\n" +
        "left join registrations b on a.participant_no = b.reg_user\n" +
        "where b.reg_user is null")
public class MissingParticipant {
    /**
     * Same key and leading fields as Participant, but only these columns are mapped.
     */
    @Id
    private String participantNo;
    private String connectedIpAddress;
    private Integer port;
    private String joinConference;
    private String mode;
    private Long keepAliveEpoch;
    private Integer accessLevel;
    private Integer conferenceMemberId;
    private Integer connectionInterface;
}
