/*
 * Holds a user ID number, its length and its string form.
 */
package com.welrozo.ppdrconference.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UserIDField {

    int userID;
    int userIDLength;
    String userIDString;

}
