/*
 * Persists Participant rows keyed by String. Derived queries find participants by conference,
 * number or connection address, and two bulk JPQL updates write opposite isInCall values, so the
 * flag reflects whichever of join or exit ran last.
 */
package com.welrozo.ppdrconference.repository;

import com.welrozo.ppdrconference.entity.Participant;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ParticipantsRepository extends JpaRepository<Participant, String> {

	List<Participant> findByJoinConference(String joinConference);
	
	/**
	 * Fails rather than choosing one when several rows share the participant number.
	 */
	Optional<Participant> findByParticipantNo(String participantNo);

	/**
	 * Newest keep-alive first, so element zero is the participant most recently heard from at that
	 * address.
	 */
	List<Participant> findByConnectedIpAddressOrderByKeepAliveEpochDesc(String connectedIpAddress);
	/**
	 * Same ordering, narrowed to one port as well.
	 */
	List<Participant> findByConnectedIpAddressAndPortOrderByKeepAliveEpochDesc(String connectedIpAddress, Integer port);
	

	/**
	 * Leaves lastCallDisconnectEpoch untouched, so after a join it still holds the previous
	 * disconnect time.
	 */
	@Modifying
    @Transactional
    @Query("UPDATE Participant p SET p.isInCall = true, p.lastCallJoinEpoch = :lastCallJoinEpoch  WHERE p.participantNo = :participantNo")
    void updateCallJoin(String participantNo, Long lastCallJoinEpoch);
    
	@Modifying
	@Transactional
	@Query("UPDATE Participant p SET p.isInCall = false, p.lastCallDisconnectEpoch = :lastCallDisconnectEpoch  WHERE p.participantNo = :participantNo")
	void updateCallExit(String participantNo, Long lastCallDisconnectEpoch);
	
}
