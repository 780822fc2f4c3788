/*
 * Serializable holder for the RTCP version, padding and packet type values, each kept as an int.
 */
package com.welrozo.ppdrconference.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class CommonHeader implements Serializable {
    @Getter
    @Setter
    private int rtcpVersionByte;

    @Getter
    @Setter
    private int paddingByte;
    @Getter
    @Setter
    private int packetType;
}
