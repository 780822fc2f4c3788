/*
 * Result of a floor assignment: whether it was granted, and who it was revoked from and assigned
 * to.
 */
package com.welrozo.ppdrconference.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor
public class AssignFloorStatus {
    private boolean assigned;
    private String revokedFrom;
    private String assignedTo;
}
