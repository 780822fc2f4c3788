/*
 * Computes a read-only ranking for every extension in pbx.extensions. It left-joins the
 * extension's VIP entry in pbx.m_vipmaster and its dispatcher entry in mcx_dispatcher, so
 * extensions with neither entry are still listed.
 */
package com.welrozo.ppdrconference.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Subselect;

@Getter
@Setter
@Immutable
@Entity
@Subselect("SELECT\n" +
        "    e.extension,\n" +
        "    COALESCE(e.h264,true) as h264,\n" +
        "    COALESCE(\n" +
        "        CASE\n" +
        "            WHEN p.extension_number IS NOT NULL THEN 99999\n" +
        "            WHEN o.phone ~ '^\\d+$' THEN o.phone::int\n" +
        "            ELSE 0\n" +
        "        END,\n" +
        "        0\n" +
        "    ) AS effective_rank,\n" +
        "    CASE\n" +
        "        WHEN p.extension_number IS NOT NULL THEN TRUE\n" +
        "        ELSE FALSE\n" +
        "    END AS is_priority\n" +
        "FROM\n" +
        "    pbx.extensions e\n" +
        "LEFT JOIN\n" +
        "     pbx.m_vipmaster o\n" +
        "    ON e.extension = o.officeext\n" +
        "LEFT JOIN\n" +
        "    mcx_dispatcher p\n" +
        "    ON e.extension = p.extension_number\n" +
        "ORDER BY\n" +
        "    effective_rank DESC,\n" +
        "    e.extension")
public class ExtensionRule {
    @Id
    @Column(name = "extension")
    private String participantNo;
    /**
     * Null h264 in pbx.extensions is read as true.
     */
    @Column(name = "h264")
    private Boolean h264Support;
    /**
     * A dispatcher gets a fixed 99999. Otherwise a VIP phone made only of digits is cast, so '12'
     * gives 12. A value like '12a', a null phone or no VIP row at all gives 0.
     */
    @Column(name = "effective_rank")
    private Integer effectiveRank;

    /**
     * True exactly when the extension has a row in mcx_dispatcher.
     */
    @Column(name = "is_priority")
    private Boolean isPriority;

}
