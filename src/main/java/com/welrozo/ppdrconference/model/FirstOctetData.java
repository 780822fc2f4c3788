/*
 * Holds a version number, two boolean flags and a reserved integer, with accessors.
 */
package com.welrozo.ppdrconference.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FirstOctetData {
    private int version;
    private boolean rValue;
    private boolean fValue;
    private int reserved;
}
