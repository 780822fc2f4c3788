/*
 * Carries a video stream's id, conference number, status and sender as a Lombok data bean.
 */
package com.welrozo.ppdrconference.model;

import lombok.Data;

@Data
public class VideoStreamStatus {
    private String streamId;
    private String conferenceNo;
    private String status;
    private String videoStreamBy;
}
