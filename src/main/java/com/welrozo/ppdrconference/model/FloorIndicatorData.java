/*
 * Holds the field id, length and value of a floor indicator as plain ints, with accessors and
 * toString.
 */
package com.welrozo.ppdrconference.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class FloorIndicatorData {
    int floorIndicatorFieldId;
    int floorIndicatorLength;
    int floorIndicatorValue;
}
