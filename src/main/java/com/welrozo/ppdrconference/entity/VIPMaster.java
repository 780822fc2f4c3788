/*
 * Maps pbx.m_vipmaster, keyed by office extension.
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
@Subselect("select * from pbx.m_vipmaster")
public class VIPMaster {
    @Id
    @Column(name = "officeext")
    private String number;

    /**
     * Kept as text. ExtensionRule casts it to a rank only when it holds digits alone.
     */
    @Column(name = "phone")
    private String rank;


}
