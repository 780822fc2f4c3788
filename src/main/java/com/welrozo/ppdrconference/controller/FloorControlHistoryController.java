/*
 * Serves the floor control history through one GET list endpoint. It returns whatever
 * FloorControlHistoryService produces inside a RequestResponse with status 0 and HTTP 200.
 */
package com.welrozo.ppdrconference.controller;

import com.welrozo.ppdrconference.model.RequestResponse;
import com.welrozo.ppdrconference.service.FloorControlHistoryService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/v2/floor-control-history")
@RestController
public class FloorControlHistoryController {
	@Autowired
	FloorControlHistoryService floorControlHistoryService;

	@GetMapping("/list")
	public ResponseEntity<RequestResponse> getFloorHistory() {
		// There is no try/catch here, so an exception from the service is left to Spring's default
		// error handling rather than turned into a -1001 body.
		RequestResponse response = new RequestResponse();
		
		response.setMessage("List of floor control history");
		response.setStatus(0);
		response.setData(floorControlHistoryService.getFloorControlHistory());
		return ResponseEntity.ok(response);
	}
}
