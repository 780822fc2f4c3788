/*
 * Spring Data JPA repository for DispatcherChannel rows keyed by String, offering a full listing
 * and selection by joinConference value.
 */
package com.welrozo.ppdrconference.repository;

import com.welrozo.ppdrconference.entity.DispatcherChannel;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DispatcherChannelRepository extends JpaRepository<DispatcherChannel, String> {

	@Override
	List<DispatcherChannel> findAll();

	List<DispatcherChannel> findByJoinConference(String joinConference);
	
}
