/*
 * A serializable holder of an SSRC count, a spare byte value and one SSRC value, all stored as
 * plain ints.
 */
package com.welrozo.ppdrconference.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ListOfSSRCModel implements Serializable {
    private int numberOfSsrcs;
    private int listSpareByte;
    private int ssrcValue;
}
