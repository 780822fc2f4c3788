/*
 * Carries a user id and a conference id, both boxed and null until set.
 */
package com.welrozo.ppdrconference.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FloorRequest {
    private Long userId;
    private Long conferenceId;
}
