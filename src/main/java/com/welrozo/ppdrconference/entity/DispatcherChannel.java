/*
 * Lists the live conference channels of dispatchers. It takes rows of the channels table whose
 * application is 'conference' and inner-joins them to mcx_dispatcher on the caller number, so
 * channels of callers who are not dispatchers are dropped.
 */
package com.welrozo.ppdrconference.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Subselect;

@Entity
@Subselect("select a.uuid,a.cid_num as participant_no,a.dest as join_conference,a.cid_num, b.user_type,a.application\n" +
        "from channels a\n" +
        "inner join mcx_dispatcher b on a.cid_num = b.extension_number\n" +
        "where a.application = 'conference'")
@Getter
@Setter
public class DispatcherChannel {
    /**
     * The channel uuid is the key, so each channel row becomes one entity.
     */
    @Id
    @Column(name = "uuid")
    private String uuid;
    /**
     * participantNo and callerIdNumber both come from cid_num, so they always hold the same value.
     */
    @Column(name = "participant_no")
    private String participantNo;
    /**
     * Filled from the channel's dest column.
     */
    @Column(name = "join_conference")
    private String joinConference;
    @Column(name = "cid_num")
    private String callerIdNumber;
    @Column(name = "user_type")
    private String userType;

}
