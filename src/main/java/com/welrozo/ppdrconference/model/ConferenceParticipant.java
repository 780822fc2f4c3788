/*
 * Jackson-bound record of one conference member. Its snake_case fields match the JSON keys
 * directly, and unknown keys are ignored. Numbers are boxed Integers, so absent keys stay null.
 */
package com.welrozo.ppdrconference.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class ConferenceParticipant {
    private String type;
    private Integer id;
    private ConferenceParticipantFlags flags;
    private String uuid;
    private String caller_id_name;
    private String caller_id_number;
    private Integer join_time;
    private Integer last_talking;
    private Integer energy;
    private Integer volume_in;
    private Integer volume_out;
}
