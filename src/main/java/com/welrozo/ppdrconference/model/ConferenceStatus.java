/*
 * Bundles what is known about one conference: the conference entity if found, its active channels,
 * dispatcher channels and missing participants.
 */
package com.welrozo.ppdrconference.model;

import com.welrozo.ppdrconference.entity.Channel;
import com.welrozo.ppdrconference.entity.Conference;
import com.welrozo.ppdrconference.entity.DispatcherChannel;
import com.welrozo.ppdrconference.entity.MissingParticipant;

import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConferenceStatus {
    /**
     * No default is assigned, so this Optional is null until set.
     */
    Optional<Conference> conference;
    List<Channel> activeCalls;
    List<DispatcherChannel> dispatcherChannels;
    List<MissingParticipant> missingParticipants;
}
