/*
 * Carries a server IP and port plus conference and user ids, all boxed and null until set.
 */
package com.welrozo.ppdrconference.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InitializeClient {
    private String serverIp;
    private Integer serverPort;
    private Long conferenceId;
    private Long userId;
}
