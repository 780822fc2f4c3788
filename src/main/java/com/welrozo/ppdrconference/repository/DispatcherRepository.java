/*
 * Declares no methods and extends no Spring Data repository type.
 */
package com.welrozo.ppdrconference.repository;

import org.springframework.stereotype.Repository;

@Repository
public interface DispatcherRepository {
	
}
