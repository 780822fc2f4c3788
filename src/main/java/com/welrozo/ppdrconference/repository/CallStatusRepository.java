/*
 * Spring Data JPA repository for CallStatus rows keyed by String; Spring generates the listing and
 * the lookup by joinConference value.
 */
package com.welrozo.ppdrconference.repository;

import com.welrozo.ppdrconference.entity.CallStatus;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CallStatusRepository extends JpaRepository<CallStatus, String> {

	@Override
	List<CallStatus> findAll();

	List<CallStatus> findByJoinConference(String joinConference);
	
}
