/*
 * Keeps SQL text as a constant; the one query lists extensions with an H.264 flag, a sort rank and
 * a dispatcher flag, highest rank first.
 */
package com.welrozo.ppdrconference.helper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class QueryHelper {

    private final static Logger logger = LogManager.getLogger(QueryHelper.class);


    /**
     * A dispatcher match ranks 99999; otherwise an all-digit phone is cast to int, so phone "250"
     * ranks 250, and anything else ranks 0. A missing h264 counts as true, and ties sort by
     * extension.
     */
    public final static String EXTENSION_RULE = """
            SELECT
                e.extension,
                COALESCE(e.h264,true) as h264,
                COALESCE(
                    CASE
                        WHEN p.extension_number IS NOT NULL THEN 99999
                        WHEN o.phone ~ '^\\d+$' THEN o.phone::int
                        ELSE 0
                    END,
                    0
                ) AS effective_rank,
                CASE
                    WHEN p.extension_number IS NOT NULL THEN TRUE
                    ELSE FALSE
                END AS is_priority
            FROM
                pbx.extensions e
            LEFT JOIN
                 pbx.m_vipmaster o
                ON e.extension = o.officeext
            LEFT JOIN
                mcx_dispatcher p
                ON e.extension = p.extension_number
            ORDER BY
                effective_rank DESC,
                e.extension""";

    private QueryHelper() {
    }
}
