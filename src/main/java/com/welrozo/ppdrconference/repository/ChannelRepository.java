/*
 * Stores Channel rows keyed by String, with derived lookups and two native SQL deletes that run as
 * single statements in their own transaction.
 */
package com.welrozo.ppdrconference.repository;

import com.welrozo.ppdrconference.entity.Channel;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ChannelRepository extends JpaRepository<Channel, String>{
	
	/**
	 * Returns an empty list, not null, when no channel has this caller id number.
	 */
	List<Channel> findByCallerIdNumber(String callerId) ;
	
	List<Channel> findByApplicationAndApplicationNumberAndParticipantType(String application, String applicationNumber, String participantType) ;
	
	/**
	 * Deletes every row whose initial_cid_num equals the group id and whose application is
	 * conference; rows for other applications stay. Entities already loaded in the persistence
	 * context are not removed by this native delete.
	 */
	@Modifying
    @Transactional
    @Query(value = "DELETE FROM channels WHERE initial_cid_num = :groupId and application = 'conference'", nativeQuery = true)
	void deleteByGroupId(@Param("groupId") String groupId);
	
	/**
	 * Deletes by the uuid column directly; matching no row is not an error.
	 */
	@Modifying
    @Transactional
    @Query(value = "DELETE FROM channels WHERE uuid = :uuid", nativeQuery = true)
	void deleteByUUID(@Param("uuid") String uuid);
	
}
