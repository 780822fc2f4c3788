/*
 * Same shape as CommonHeader, but not Serializable, with package-private fields and mcptType in
 * place of packetType.
 */
package com.welrozo.ppdrconference.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class CommonHeaderData {
    @Getter
    @Setter
    int rtcpVersionByte;
    @Getter
    @Setter
    int paddingByte;
    @Getter
    @Setter
    int mcptType;
}
