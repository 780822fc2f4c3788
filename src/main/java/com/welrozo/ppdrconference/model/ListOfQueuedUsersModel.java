/*
 * A serializable holder of a queued-user count and one queued user ID string, with accessors and
 * toString.
 */
package com.welrozo.ppdrconference.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ListOfQueuedUsersModel implements Serializable {
    private int numberOfQueuedUsers;
    private String queuedUserID;
}
