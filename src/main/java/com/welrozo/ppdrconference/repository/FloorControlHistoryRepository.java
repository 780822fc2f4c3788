/*
 * Repository for FloorControlHistory records keyed by Long, with lookups by conference and session
 * plus a chronological listing.
 */
package com.welrozo.ppdrconference.repository;

import com.welrozo.ppdrconference.entity.FloorControlHistory;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FloorControlHistoryRepository extends JpaRepository<FloorControlHistory, Long>{
	
	@Override
	List<FloorControlHistory> findAll();
	
	List<FloorControlHistory> findByConferenceNo(String conferenceNo);
	
	/**
	 * Lists all rows by floorTakenEpoch, oldest first.
	 */
	List<FloorControlHistory> findAllByOrderByFloorTakenEpochAsc();
	
	Optional<FloorControlHistory> findBySessionId(String sessionId);
}
