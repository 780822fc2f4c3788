/*
 * Spring Data JPA repository for ActiveChannel rows keyed by String, with one derived query
 * matching both conference and participant numbers.
 */
package com.welrozo.ppdrconference.repository;

import com.welrozo.ppdrconference.entity.ActiveChannel;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ActiveChannelRepository extends JpaRepository<ActiveChannel, String> {

	List<ActiveChannel> findByConferenceNoAndParticipantNo(String  conferenceNo, String participantNo);

}
