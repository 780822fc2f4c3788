/*
 * Spring Data JPA repository for MissingParticipant rows keyed by String, listing all rows or
 * those matching a joinConference value.
 */
package com.welrozo.ppdrconference.repository;

import com.welrozo.ppdrconference.entity.MissingParticipant;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MissingParticipantsRepository extends JpaRepository<MissingParticipant, String> {
	
	@Override
	List<MissingParticipant> findAll();
	
	List<MissingParticipant> findByJoinConference(String joinConference);
}
