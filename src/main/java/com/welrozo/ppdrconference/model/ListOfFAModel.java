/*
 * Holds numberOfFAs and a single functionalAliasValue string, with accessors and toString.
 */
package com.welrozo.ppdrconference.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ListOfFAModel {
    private int numberOfFAs;
    private String functionalAliasValue;
}
