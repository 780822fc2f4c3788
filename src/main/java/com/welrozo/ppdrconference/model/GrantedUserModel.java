/*
 * Holds a grantedUsers string and a spare integer, with accessors and toString.
 */
package com.welrozo.ppdrconference.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GrantedUserModel {
   private String grantedUsers;
   private int spare;
}
