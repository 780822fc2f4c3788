/*
 * Persists Conference rows keyed by String and offers bulk JPQL updates that write the video
 * stream and stream-control fields of every row with a given conference number, without loading
 * entities first.
 */
package com.welrozo.ppdrconference.repository;

import com.welrozo.ppdrconference.entity.Conference;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ConferenceRepository extends JpaRepository<Conference, String>{

	/**
	 * Returns a list, so several rows sharing a conference number all come back; empty when none
	 * match.
	 */
	List<Conference> findByConferenceNo(String conferenceNo); 
	
	List<Conference> findByEnableSimulation(Boolean enableSimulation);
	
	@Modifying
    @Transactional
    @Query("UPDATE Conference e SET e.videoStreamBy = :videoStreamBy, e.videoStreamStatus = :videoStreamStatus, e.videoStreamId = :videoStreamId, e.videoStreamEpoch = :videoStreamEpoch,"
    		+ " e.videoStreamSessionId = :videoStreamSessionId WHERE e.conferenceNo = :conferenceNo")
    void updateGroupStreamStatus(String conferenceNo, String videoStreamBy, String videoStreamId, String videoStreamStatus,
    		Long videoStreamEpoch, String videoStreamSessionId);
	
	/**
	 * Sets only the control partner and its epoch, leaving the other stream fields untouched.
	 */
	@Modifying
    @Transactional
    @Query("UPDATE Conference e SET e.videoStreamControlWith = :videoStreamControlWith, e.videoStreamControlEpoch = :videoStreamControlEpoch WHERE e.conferenceNo = :conferenceNo")
    void updateGroupStreamControlStatus(String conferenceNo, String videoStreamControlWith,
    		Long videoStreamControlEpoch);
	
}
