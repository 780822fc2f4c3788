/*
 * Jackson-bound description of one conference room. Its snake_case fields hold counts, rates,
 * bandwidth and timing values and feature switches, matching the JSON keys, plus the member list.
 * Unknown keys are ignored.
 */
package com.welrozo.ppdrconference.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class ConferenceRoom {
    private String conference_name;
    private Integer member_count;
    private Integer ghost_count;
    private Integer rate;
    private Integer run_time;
    private String conference_uuid;
    private Integer canvas_count;
    private Integer max_bw_in;
    private Integer force_bw_in;
    private Integer video_floor_packets;
    /**
     * These switches are boxed Booleans, so one missing from the JSON is null rather than false
     * and must be checked before unboxing.
     */
    private Boolean locked;
    private Boolean destruct;
    private Boolean wait_mod;
    private Boolean audio_always;
    private Boolean running;
    private Boolean answered;
    private Boolean enforce_min;
    private Boolean bridge_to;
    private Boolean dynamic;
    private Boolean exit_sound;
    private Boolean enter_sound;
    private Boolean recording;
    private Boolean video_bridge;
    private Boolean video_floor_only;
    private Boolean video_rfc4579;
    /**
     * Each element is read as a ConferenceParticipant; if the members key is absent, this stays
     * null rather than empty.
     */
    private List<ConferenceParticipant> members;
}
