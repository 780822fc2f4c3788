/*
 * Spring Data JPA repository for VIPMaster rows keyed by String, with only the inherited
 * operations.
 */
package com.welrozo.ppdrconference.repository;

import com.welrozo.ppdrconference.entity.VIPMaster;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface VIPMasterRepository extends JpaRepository<VIPMaster, String> {
	
}
