/*
 * Per-member boolean flags read from the JSON nested under a participant's flags. Because they are
 * primitives, any absent flag reads as false, and unknown keys are skipped.
 */
package com.welrozo.ppdrconference.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class ConferenceParticipantFlags {
    private boolean can_hear;
    private boolean can_see;
    private boolean can_speak;
    private boolean hold;
    private boolean mute_detect;
    private boolean talking;
    private boolean has_video;
    private boolean video_bridge;
    private boolean has_floor;
    private boolean is_moderator;
    private boolean end_conference;
}
