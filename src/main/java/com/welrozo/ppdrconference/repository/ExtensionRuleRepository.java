/*
 * Spring Data JPA repository for ExtensionRule rows keyed by String.
 */
package com.welrozo.ppdrconference.repository;

import com.welrozo.ppdrconference.entity.ExtensionRule;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ExtensionRuleRepository extends JpaRepository<ExtensionRule, String>{

	/**
	 * Returns an Optional, so two rows with the same participant number make the query fail
	 * instead of picking one.
	 */
	Optional<ExtensionRule> findByParticipantNo(String participantNo);
	

	
}
