/*
 * Lists every row of pbx.extensions with a participant type from mcx_participant, matched by
 * extension number. The left join keeps extensions that have no participant row.
 */
package com.welrozo.ppdrconference.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Subselect;

@Getter
@Setter
@Entity
@Subselect("select a.id,a.extension,a.designation,a.extension_subtype,coalesce(b.participant_type,'') participant_type from pbx.extensions a left join mcx_participant b on a.extension = b.participant_no")
public class Extension {
    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "extension")
    private String extensionNumber;

    @Column(name = "designation")
    private String designation;

    @Column(name = "extension_subtype")
    private String extensionSubType;

    /**
     * When no mcx_participant row matches, the coalesce makes this an empty string rather than
     * null.
     */
    @Column(name = "participant_type")
    private String participantType;
}
