/*
 * Spring Data JPA repository for Extension rows keyed by String, looked up by extension number.
 */
package com.welrozo.ppdrconference.repository;

import com.welrozo.ppdrconference.entity.Extension;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ExtensionRepository extends JpaRepository<Extension, String>{

	List<Extension> findByExtensionNumber(String extensionNumber);
	
}
