/*
 * Read-only view of live channels built from a query. It adds two derived columns to the raw
 * channel data: the part of application_data before the first '@', and a participant type. The
 * type is 'Dispatcher' when the caller number appears in mcx_dispatcher and 'Participant'
 * otherwise. The extension subtype is joined from pbx.extensions on the caller number and stays
 * null when no extension matches.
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
@Setter
@Subselect("select a.uuid,a.cid_name,a.cid_num,a.created_epoch,a.dest,a.initial_cid_num,a.application,a.initial_dest,a.application_data,split_part(a.application_data,'@',1) application_number,case when b.extension_number is null then 'Participant' else 'Dispatcher' end as participant_type,c.extension_subtype\n" +
        "from channels a\n" +
        "left join mcx_dispatcher b on a.cid_num = b.extension_number\n" +
        "left join pbx.extensions c on a.cid_num = c.extension")
public class Channel {

    @Id
    private String uuid;

    @Column(name = "cid_name")
    private String callerIdName;

    @Column(name = "cid_num")
    private String callerIdNumber;

    @Column(name = "created_epoch")
    private Long createdEpoch;

    @Column(name = "dest")
    private String destination;

    @Column(name = "initial_cid_num")
    private String initialCallerIdNumber;

    @Column(name = "initial_dest")
    private String initialDestinationNumber;

    @Column(name = "application")
    private String application;

    @Column(name = "application_data")
    private String applicationData;

    /**
     * As an example, an application_data of "3001@default" gives "3001". With PostgreSQL
     * split_part, a value without '@' comes back whole.
     */
    @Column(name = "application_number")
    private String applicationNumber;

    /**
     * This holds only the two values produced by the CASE in the query.
     */
    @Column(name = "participant_type")
    private String participantType;

    @Column(name = "extension_subtype")
    private String extensionSubType;


}
