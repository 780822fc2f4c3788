/*
 * Runs the floor-control side of group calls: it decodes incoming UDP packets, either RTCP APP
 * packets or JSON PTT messages, and also takes direct calls from other services for joins, floor
 * changes, broadcasts and call state. Nearly every action is wrapped in a Runnable and put on a
 * shared queue. One dispatcher thread drains that queue into a ten-thread worker pool, so work is
 * handed off in arrival order but may finish in any order. A concurrent map of UserModel objects,
 * keyed by participant number, holds the live per-user state that each task reads or creates. A
 * log4j correlation id follows each request from the thread that receives it to the worker thread
 * that runs its task.
 */
package com.welrozo.ppdrconference.service;

import com.welrozo.ppdrconference.entity.Conference;
import com.welrozo.ppdrconference.entity.Participant;
import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.helper.Constants.MCX_MCPC;
import com.welrozo.ppdrconference.helper.Constants.MCX_MCPT;
import com.welrozo.ppdrconference.helper.Constants.MCX_MCV0;
import com.welrozo.ppdrconference.helper.Constants.MCX_PACKET_TYPE;
import com.welrozo.ppdrconference.helper.EnqueueTask;
import com.welrozo.ppdrconference.mcx.MCXRTCP;
import com.welrozo.ppdrconference.model.AssignFloorStatus;
import com.welrozo.ppdrconference.model.PTTData;
import com.welrozo.ppdrconference.model.RequestResponse;
import com.welrozo.ppdrconference.model.UserModel;
import com.welrozo.ppdrconference.model.VideoStreamStatus;
import com.welrozo.ppdrconference.ptt.PTTGroup;
import com.welrozo.ppdrconference.repository.ConferenceRepository;
import com.welrozo.ppdrconference.repository.ParticipantsRepository;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.DatagramPacket;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring singleton whose queue, locks, thread pools and user map are shared by every caller and
 * worker thread.
 */
@Service
public class RTCPServerService {
	/**
	 * Number of dispatcher threads; startHealthCheck compares the dispatcher pool's active count
	 * against this value.
	 */
	private static final Integer MAX_THREADS = 1;
	/**
	 * Size of the worker pool that runs queued tasks, so up to ten tasks can run at the same time.
	 */
	private static final Integer MAX_TASKS = 10;

	/**
	 * Unbounded queue filled by enqueueTask and drained by executeQueuedTasks; each entry pairs a
	 * Runnable with the correlation id of the request that queued it.
	 */
	private ConcurrentLinkedQueue<EnqueueTask> taskQueue = new ConcurrentLinkedQueue<>();

	/**
	 * Guards the wait/signal handshake between producers and the dispatcher; newTaskAvailable must
	 * be signalled and awaited while this lock is held.
	 */
	private final Lock lock = new ReentrantLock();
	private final Condition newTaskAvailable = lock.newCondition();
	/**
	 * Cleared by destroy so that the dispatcher loop stops after its current pass; volatile so the
	 * dispatcher thread sees the change.
	 */
	private volatile boolean running = true;
	/**
	 * threadPool hosts only the long-running dispatcher loop, while taskPool runs the queued tasks
	 * themselves.
	 */
	ExecutorService threadPool = Executors.newFixedThreadPool(MAX_THREADS);
	ExecutorService taskPool = Executors.newFixedThreadPool(MAX_TASKS);
	private static final Logger logger = LogManager.getLogger(RTCPServerService.class);
	/**
	 * Live user models keyed by participant number; getUser returns null for numbers not yet added
	 * by initUser.
	 */
	private final ConcurrentHashMap<String, UserModel> users = new ConcurrentHashMap<>();
	/**
	 * Serialises creation of new entries in users inside initUser.
	 */
	private final Object updateControlLock = new Object(); // Lock object

	@Autowired
	FloorControlService floorControlService;
	@Autowired
	ParticipantsRepository participantsRepository;
	@Autowired
	ConferenceRepository conferenceRepository;
	@Autowired
	Telephony telephony;
	@Autowired
	PTTEventMonitorService pttEventMonitorService;
	@Autowired
	CallStatusService callStatusService;

	/**
	 * Rebuilds in-memory state after startup: it creates a UserModel with its stored connection
	 * details for every persisted participant, then asks the PTT monitor to recover each
	 * conference's group. It runs before the dispatcher exists, so it calls initUser directly
	 * instead of queueing work.
	 */
	@PostConstruct
	public void init() {
		logger.debug("RTCP Server Service Started");
		// Publishes this instance through the shared Constants holder so that code without
		// injection can reach it.
		Constants.rtcpServerService.set(this);
		List<Participant> participants = participantsRepository.findAll();
		for (Participant participant : participants) {
			logger.info("EventId={} GroupId={} UserId={}", Constants.EVENT.USER_INIT_EVENT,
					participant.getJoinConference(), participant.getParticipantNo());
			UserModel currentUser = initUser(participant.getParticipantNo(), participant.getJoinConference(),
					participant.getConnectionInterface());
			// Restores the saved address, port and mode on the model so that later packets can be
			// checked against them in processPTTData.
			currentUser.connectionDetails(participant.getConnectedIpAddress(), participant.getPort(),
					participant.getMode());
		}
		List<Conference> conferences = conferenceRepository.findAll();
		for (Conference conference : conferences) {
			logger.info("EventId={} GroupId={} ControlWith={}", Constants.EVENT.GROUP_INIT_EVENT,
					conference.getConferenceNo(), conference.getControlWith());
			// The monitor may return null for a conference; such conferences are skipped and not
			// recovered.
			PTTGroup group = pttEventMonitorService.getGroup(conference.getConferenceNo(),
					Constants.DISCONNECT_DURATION);
			if (group != null) {
				logger.info("EventId={} GroupId={} ControlWith={}", Constants.EVENT.GROUP_INIT_EVENT,
						conference.getConferenceNo(), conference.getControlWith());
				// Recovery is given the whole persisted Conference, including the controlWith
				// value logged just above.
				group.recover(conference);
			}
		}

	}

	/**
	 * Stops the service: clearing running ends the dispatcher loop, and shutdownNow interrupts its
	 * await so that the loop exits at once. The worker pool gets a plain shutdown, so tasks
	 * already submitted still finish.
	 */
	@PreDestroy
	public void destroy() {
		running = false;
		// The interrupt makes executeQueuedTasks catch InterruptedException and break out of its
		// loop.
		threadPool.shutdownNow();
		taskPool.shutdown();
	}

	/**
	 * Runs every five seconds and starts the dispatcher loop whenever fewer than MAX_THREADS
	 * threads are busy in threadPool. This covers the first start and any restart after the loop
	 * has exited. A dispatcher blocked in await still counts as active, so a second one is not
	 * started.
	 */
	@Scheduled(fixedRate = 5000) // Check every 5 seconds
	public void startHealthCheck() {
		logger.debug("Maximum Threads : {}, Active Thread {} ", MAX_THREADS,
				((ThreadPoolExecutor) threadPool).getActiveCount());
		Integer threadsStarted = 0;
		// If the current number of active threads is less than MAX_THREADS, start a new thread
		if (((ThreadPoolExecutor) threadPool).getActiveCount() < MAX_THREADS) {
			threadsStarted++;
			logger.debug("Starting Registration Monitoring");
			// The dispatcher keeps its pool thread busy until running is false or it is
			// interrupted.
			threadPool.execute(this::executeQueuedTasks);

		}
		logger.debug("{} Threads started", threadsStarted);
	}

	/**
	 * Moves a participant into a conference call and then re-joins them using the address and port
	 * stored in the repository. The ipAddress, portNumber and mode arguments are not used for that
	 * join. The result is status -1 if the participant is not stored, -2 on any exception, and
	 * otherwise the placeholder response returned by joinSessionRequestReceived.
	 */
	public RequestResponse shiftSessionRequestReceived(String userId, String conferenceId, String ipAddress,
			Integer portNumber, String mode, Integer connectionInterface) {
		logger.info("EventId={} GroupId={} ParticipantId={} IPAddress={} Port={} Mode={}",
				Constants.EVENT.PROCESSING_SHIFT_SESSION, conferenceId, userId, ipAddress, portNumber, mode);
		RequestResponse returnValue;
		try {
			String correlationId = UUID.randomUUID().toString();
			// shiftConference is called with the new correlation id before that id is put into
			// ThreadContext, so its log lines do not carry the id.
			telephony.shiftConference(correlationId, conferenceId, userId, false);
			Optional<Participant> participantOptional = participantsRepository.findByParticipantNo(userId);
			ThreadContext.put(Constants.CORRELATION_ID, correlationId);
			logger.debug("Shift Session Request received for {} {}", conferenceId, userId);
			// The join is only queued, so a successful result here means the work was accepted,
			// not that it has completed.
			if (participantOptional.isPresent())
				returnValue = joinSessionRequestReceived(correlationId, userId, conferenceId,
						participantOptional.get().getConnectedIpAddress(), participantOptional.get().getPort(), "",
						connectionInterface);
			else {
				returnValue = new RequestResponse();
				returnValue.setStatus(-1);
			}
		} catch (Exception e) {
			// Any exception from the shift call or the repository lookup ends up here and is
			// reported as status -2.
			returnValue = new RequestResponse();
			returnValue.setStatus(-2);
			logger.error("Error in Thread Sleep", e);
		} finally {
			ThreadContext.remove(Constants.CORRELATION_ID);
		}
		return returnValue;
	}

	/**
	 * Entry point for each received UDP datagram. It tells RTCP from JSON by looking at the second
	 * byte, routes RTCP APP packets by their four-character name, and sends everything else to
	 * processPTTData. Exceptions are caught and logged, so a malformed packet never reaches the
	 * receiving loop, and the correlation id is always removed afterwards.
	 */
	public void handlePacketReceived(DatagramPacket packet, Integer connectionInterface) {
		try {

			String correlationId = UUID.randomUUID().toString();
			// Tags every log line for this packet, including those written later by the queued
			// tasks, because each queued task carries this id.
			ThreadContext.put(Constants.CORRELATION_ID, correlationId);
			logger.info("EventId={} IPAddress={} Port={}", Constants.EVENT.REQUEST_RECEIVED, packet.getAddress(),
					packet.getPort());

			byte[] packetData = packet.getData();
			// In an RTCP header the second byte is the packet type, and 204 is the APP type; the
			// value is masked with 0xFF because Java bytes are signed.
			boolean checkRtcp = (packetData[1] & 0xFF) == 204;
			int bytesRead = packet.getLength();

			if (bytesRead > 0) {
				if (checkRtcp) {
					MCXRTCP mcxRTCP = new MCXRTCP(packetData);
					// In an RTCP APP packet, bytes 8 to 11 hold the four-character application
					// name that follows the SSRC; this raw name drives the branches below.
					byte[] appNameBytes = { packetData[8], packetData[9], packetData[10], packetData[11] };
					String appName = new String(appNameBytes);
					mcxRTCP.getData();
					// The heartbeat branch tests this decoded name, while the mcpt, mcpc and mcv0
					// branches test the raw bytes read above.
					String mcpttAppName = mcxRTCP.mcpttData.getAppName();
					logger.info("EventId={} APPName={} ISAlive={}", Constants.EVENT.APPLICATION_DECODED, mcpttAppName,
							mcpttAppName.equals(MCX_PACKET_TYPE.aliv));

					if (MCX_PACKET_TYPE.mcpt.equals(appName)) {
						// The user field has the form user@conference, so "1001@2001" gives userId
						// "1001" and conferenceId "2001". A value without "@" makes userInfo[1]
						// throw, and the outer catch logs it.
						String[] userInfo = mcxRTCP.mcpttData.getUserID().split("@");
						String userId = userInfo[0];
						String conferenceId = userInfo[1];

						if (mcxRTCP.mcpttData.getCommonHeader().getPacketType() == MCX_MCPT.floorRequest) {
							logger.info("EventId={} GroupId={} ParticipantId={}",
									Constants.EVENT.PROCESSING_AUDIO_FLOOR_REQUEST, conferenceId, userId);

							floorControlService.updateParticipantConnectionDetails(correlationId, userId,
									packet.getAddress().toString().replace("/", ""), packet.getPort(), conferenceId, "",
									connectionInterface);
							floorControlRequestReceived(correlationId, userId, conferenceId);

						} else if (mcxRTCP.mcpttData.getCommonHeader().getPacketType() == MCX_MCPT.floorRelease) {
							logger.info("EventId={} GroupId={} ParticipantId={}",
									Constants.EVENT.REQUEST_FOR_AUDIO_FLOOR_RELEASE, conferenceId, userId);
							floorReleaseRequestReceived(correlationId, userId, conferenceId);
						}
					} else if (MCX_PACKET_TYPE.mcpc.equals(appName)) {
						// Conference-connect packets carry user@conference in the inviting field
						// rather than in the user field.
						String[] userInfo = mcxRTCP.mcpttData.getMcpttInvitingStr().split("@");
						String userId = userInfo[0];
						String conferenceId = userInfo[1];

						if (mcxRTCP.mcpttData.getCommonHeader().getPacketType() == MCX_MCPC.conferenceConnect) {
							logger.info("EventId={} GroupId={} ParticipantId={}",
									Constants.EVENT.REQUEST_FOR_JOIN_SESSION, conferenceId, userId);
							joinSessionRequestReceived(correlationId, userId, conferenceId,
									packet.getAddress().toString().replace("/", ""), packet.getPort(), "",
									connectionInterface);
						}
					} else if (MCX_PACKET_TYPE.aliv.equals(mcpttAppName)) {

						// The heartbeat custom data is user@packetType, and the type part is
						// optional: "1001@hb" gives packetType "hb", while "1001" alone gives "".
						String[] userInfo = mcxRTCP.mcpttData.getCustomData().split("@");
						String userId = userInfo[0];
						String packetType = userInfo.length >= 2 ? userInfo[1] : "";
						logger.info("EventId={} GroupId={} ParticipantId={} PacketType={} UserInfo={}",
								Constants.EVENT.REQUEST_FOR_HEARTBEAT, "HB", userId, packetType,
								mcxRTCP.mcpttData.getCustomData());

						updateKeepAlive(correlationId, userId, packetType);
			
					} else if (MCX_PACKET_TYPE.mcv0.equals(appName)) {

						// Video packets use the same user@conference field as audio; requests and
						// releases go to the video floor handlers.
						String[] userInfo = mcxRTCP.mcpttData.getUserID().split("@");
						String userId = userInfo[0];
						String conferenceId = userInfo[1];

						if (mcxRTCP.mcpttData.getCommonHeader().getPacketType() == MCX_MCV0.transmissionRequest) {
							logger.info("EventId={} GroupId={} ParticipantId={}",
									Constants.EVENT.REQUEST_FOR_VIDEO_FLOOR_ACCESS, conferenceId, userId);
							videoControlRequestReceived(correlationId, userId, conferenceId);
						} else if (mcxRTCP.mcpttData.getCommonHeader().getPacketType() == MCX_MCV0.transmissionRelease) {
							logger.info("EventId={} GroupId={} ParticipantId={}",
									Constants.EVENT.REQUEST_FOR_VIDEO_FLOOR_RELEASE, conferenceId, userId);
							videoReleaseRequestReceived(correlationId, userId, conferenceId);
						}
					}
					logger.debug("Received packet parsed");
				} else {
					// Non-RTCP payloads are read as JSON into PTTData; a parse failure is caught
					// by the inner catch, so it never reaches the outer handler.
					String packetDataString = new String(packetData);
					logger.debug("Received packet is not containing RTCP Header Fields {}", packetDataString);
					try {
						ObjectMapper objectMapper = new ObjectMapper();
						PTTData pttData = objectMapper.readValue(packetDataString, PTTData.class);
						// A false return means the JSON named a message type that processPTTData
						// does not handle.
						if (!processPTTData(pttData, packet, connectionInterface, correlationId, "")) {
							logger.error("Unknown packet received {}", packetDataString);
						}
					} catch (Exception e) {
						logger.error("Error in Thread Sleep", e);
					}
				}
			}

		} catch (Exception e) {
			logger.error("Error in Thread Sleep", e);
		} finally {
			ThreadContext.remove(Constants.CORRELATION_ID);
		}
	}

	/**
	 * Handles one PTT message from JSON or from another caller. It first makes sure the sender has
	 * a current session, queueing a join when the user is unknown or their connection details
	 * differ, and then dispatches on the message type. A null packet means an address of "" and
	 * port 0. It returns false only for an unrecognised message type; a null message type throws
	 * to the caller.
	 */
	public boolean processPTTData(PTTData pttData, DatagramPacket packet, Integer connectionInterface,
			String correlationId, String mode) {
		// InetAddress.toString gives "/host", so the slash is removed to leave the plain IP string
		// stored with the participant.
		String ipAddress = packet == null ? "" : packet.getAddress().toString().replace("/", "");
		Integer port = packet == null ? 0 : packet.getPort();
		UserModel currentUser = getUser(pttData.getUserName());
		Boolean joinSessionDone = false;
		// The join task is queued before the floor or heartbeat task below. The worker pool has
		// ten threads, so the two tasks can still run at the same time.
		if (currentUser == null) {
			joinSessionRequestReceived(correlationId, pttData.getUserName(), pttData.getActiveGroup(), ipAddress, port,
					mode, connectionInterface);
			joinSessionDone = true;
		} else {
			// A user whose address, port or interface has changed since the last join is joined
			// again, so that later replies go to the new endpoint.
			if (!currentUser.checkConnectionDetails(ipAddress, port, "", connectionInterface)) {
				joinSessionRequestReceived(correlationId, pttData.getUserName(), pttData.getActiveGroup(), ipAddress,
						port, mode, connectionInterface);
				joinSessionDone = true;
			}
		}

		if (pttData.getMessageType().equals("floor-request")) {
			// Only an explicit false drops the user's conference channel before the floor is
			// requested; true or null leaves it in place.
			if (Boolean.FALSE.equals(pttData.getGroupCallActive())) {
				callStatusService.dropConferenceChannelIfExists(pttData.getUserName());
			}
			floorControlRequestReceived(correlationId, pttData.getUserName(), pttData.getActiveGroup());
		} else if (pttData.getMessageType().equals("floor-release")) {
			floorReleaseRequestReceived(correlationId, pttData.getUserName(), pttData.getActiveGroup());
		} else if (pttData.getMessageType().equals("health-update")) {
			updateKeepAlive(correlationId, pttData.getUserName(), pttData.getMessageType());
		} else if (pttData.getMessageType().equals("join-session")) {
			// Stops a join-session message from queueing a second join when one was already queued
			// above.
			if (Boolean.FALSE.equals(joinSessionDone))
				joinSessionRequestReceived(correlationId, pttData.getUserName(), pttData.getActiveGroup(), ipAddress,
						port, mode, connectionInterface);
		} else {
			// Unknown types are rejected only after any join has been queued, so the sender is
			// still joined.
			return false;
		}
		return true;
	}

	/**
	 * Public entry for an audio floor request that does not come from a packet. It only queues the
	 * work, so errors inside the task are logged by the task and never reach this catch.
	 */
	public void requestFloor(String userId, String conferenceId) {
		try {
			logger.info("EventId={} GroupId={} ParticipantId={}",
					Constants.EVENT.PROCESSING_AUDIO_FLOOR_REQUEST, conferenceId, userId);

			String correlationId = UUID.randomUUID().toString();
			ThreadContext.put(Constants.CORRELATION_ID, correlationId);
			floorControlRequestReceived(correlationId, userId, conferenceId);
		} catch (Exception e) {
			logger.error("Error in Thread Sleep", e);
		} finally {
			ThreadContext.remove(Constants.CORRELATION_ID);
		}
	}

	/**
	 * Public entry for a video floor request; the request is queued in the same way as the audio
	 * path.
	 */
	public void requestVidFloor(String userId, String conferenceId) {
		try {
			logger.info("EventId={} GroupId={} ParticipantId={}",
					Constants.EVENT.PROCESSING_VIDEO_FLOOR_REQUEST, conferenceId, userId);

			String correlationId = UUID.randomUUID().toString();
			ThreadContext.put(Constants.CORRELATION_ID, correlationId);
			videoControlRequestReceived(correlationId, userId, conferenceId);
		} catch (Exception e) {
			logger.error("Error in Thread Sleep", e);
		} finally {
			ThreadContext.remove(Constants.CORRELATION_ID);
		}

	}

	/**
	 * Unlike the floor paths, this call is synchronous: it returns the floor service's own
	 * response. The preset status -1 response is returned only if an exception is thrown before
	 * then.
	 */
	public RequestResponse requestEnableVideoStream(String userId, String conferenceId) {
		RequestResponse returnValue;
		returnValue = new RequestResponse();
		returnValue.setStatus(-1);
		returnValue.setMessage("Unable to process Video Floor request");
		try {
			logger.info("EventId={} GroupId={} ParticipantId={}",
					Constants.EVENT.PROCESSING_VIDEO_STREAM_REQUEST, conferenceId, userId);

			String correlationId = UUID.randomUUID().toString();
			ThreadContext.put(Constants.CORRELATION_ID, correlationId);
			// The return inside try still runs the finally block, so the correlation id is removed
			// from ThreadContext.
			return videoStreamStartRequestReceived(correlationId, userId, conferenceId);
		} catch (Exception e) {
			logger.error("Error in Thread Sleep", e);
		} finally {
			ThreadContext.remove(Constants.CORRELATION_ID);
		}
		return returnValue;
	}

	/**
	 * Public entry for an audio floor release; the release runs later on a worker thread through
	 * releaseFloorNow.
	 */
	public void releaseFloor(String userId, String conferenceId) {
		try {
			String correlationId = UUID.randomUUID().toString();
			ThreadContext.put(Constants.CORRELATION_ID, correlationId);

			logger.info("EventId={} GroupId={} ParticipantId={}",
					Constants.EVENT.PROCESSING_AUDIO_FLOOR_RELEASE, conferenceId, userId);

			floorReleaseRequestReceived(correlationId, userId, conferenceId);
		} catch (Exception e) {
			logger.error("Error in Thread Sleep", e);
		} finally {
			ThreadContext.remove(Constants.CORRELATION_ID);
		}
	}

	/**
	 * Joins a participant that has no IP endpoint, so the address is empty, the port 0, the mode
	 * "tel" and the interface 3.
	 */
	public void joinSessionAnalogue(String userId, String conferenceId) {
		try {
			String correlationId = UUID.randomUUID().toString();
			ThreadContext.put(Constants.CORRELATION_ID, correlationId);
			logger.info("EventId={} GroupId={} ParticipantId={}",
					Constants.EVENT.PROCESSING_JOIN_SESSION_ANALOGUE, conferenceId, userId);

			joinSessionRequestReceived(correlationId, userId, conferenceId, "", 0, "tel", 3);
		} catch (Exception e) {
			logger.error("Error in Thread Sleep", e);
		} finally {
			ThreadContext.remove(Constants.CORRELATION_ID);
		}
	}

	/**
	 * Joins an HTTP client, recording its IP address with port 0 and the HTTP connection
	 * interface.
	 */
	public void joinSessionHTTP(String userId, String conferenceId, String clientIP) {
		try {
			String correlationId = UUID.randomUUID().toString();
			ThreadContext.put(Constants.CORRELATION_ID, correlationId);
			logger.info("EventId={} GroupId={} ParticipantId={}",
					Constants.EVENT.PROCESSING_JOIN_SESSION_HTTP, conferenceId, userId);
			joinSessionRequestReceived(correlationId, userId, conferenceId, clientIP, 0, "http", Constants.CONNECTION_INTERFACE.HTTP);
		} catch (Exception e) {
			logger.error("Error in Thread Sleep", e);
		} finally {
			ThreadContext.remove(Constants.CORRELATION_ID);
		}
	}

	/**
	 * Called when a conference call is started; it invites every member who is not already on one
	 * of the listed channels.
	 */
	public void joinConference(String correlationId, String conferenceId, List<ChannelInfo> activeParticipants,
			String sessionId, String activeParticipant, String specificParticipant) {
		logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.PROCESSING_INITIATE_CALL,
				conferenceId, activeParticipant);
		sendRequestToParticipantToJoinConference(correlationId, conferenceId, activeParticipants, sessionId,
				activeParticipant, specificParticipant);
	}

	/**
	 * Called when a conference call ends; it resets the stored conference and tells each member to
	 * leave.
	 */
	public void leaveConference(String correlationId, String conferenceId, String sessionId) {
		logger.info("EventId={} GroupId={}", Constants.EVENT.PROCESSING_DISCONNECT_CALL, conferenceId);
		sendRequestToParticipantToLeaveConference(correlationId, conferenceId, sessionId);
	}

	/**
	 * Queues a task and wakes the dispatcher. Because the offer happens before the lock is taken,
	 * and the dispatcher checks for emptiness while holding the lock, a signal cannot slip in
	 * between that check and the await, so no task is left waiting.
	 */
	private void enqueueTask(String correlationId, Runnable task) {
		taskQueue.offer(new EnqueueTask(task, correlationId));
		lock.lock();
		// Condition.signal requires the calling thread to hold the lock that created the
		// condition.
		try {
			newTaskAvailable.signal();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Dispatcher loop. It waits under the lock until the queue has tasks, then polls until the
	 * queue is empty, handing each task to the worker pool. The lock stays held while it drains,
	 * so producers block briefly in enqueueTask. An interrupt ends the loop, and startHealthCheck
	 * can start it again.
	 */
	private void executeQueuedTasks() {
		while (running) {
			logger.debug("Waiting for task");
			lock.lock();
			try {
				// Re-checking inside a loop guards against spurious wakeups and against signals
				// for tasks an earlier drain has already taken.
				while (taskQueue.isEmpty()) {
					newTaskAvailable.await();
				}
				Boolean hasTask = true;
				while (Boolean.TRUE.equals(hasTask)) {
					// poll returns null once the queue is empty, which ends the drain.
					EnqueueTask task = taskQueue.poll();
					hasTask = task != null;
					// Submit the task to the task pool for concurrent processing
					if (Boolean.TRUE.equals(hasTask))
						taskPool.submit(() -> executeTask(task));
				}
			} catch (InterruptedException e) {
				logger.error("Conference Service Thread Interrupted", e);
				// Restores the interrupt flag, which await cleared, before leaving the loop.
				Thread.currentThread().interrupt();
				break;
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Runs one queued task on a worker thread. Because ThreadContext is per thread, the request's
	 * correlation id is put there for the task's duration and removed afterwards. Any exception is
	 * logged so the pool thread is not lost.
	 */
	private void executeTask(EnqueueTask task) {
		ThreadContext.put(Constants.CORRELATION_ID, task.correlationId);
		// Process the task
		try {
			task.runnable.run();
		} catch (Exception e) {
			logger.error("Error executing task", e);
		} finally {
			ThreadContext.remove(Constants.CORRELATION_ID);
		}

	}

	/**
	 * Queues a session join and returns an empty response at once. The task records the endpoint
	 * and resets the keep-alive, then creates or updates the user model. If the conference already
	 * has someone in control, it shifts the user into that call, and it passes on whether a video
	 * stream is active. Exceptions inside the task are only logged.
	 */
	private RequestResponse joinSessionRequestReceived(String correlationId, String userId, String conferenceId,
			String ipAddress, Integer portNumber, String mode, Integer connectionInterface) {
		RequestResponse returnValue = new RequestResponse();
		logger.info("EventId={} GroupId={} ParticipantId={} IPAddress={} Port={} Mode={}",
				Constants.EVENT.ENQUEUE_JOIN_SESSION, conferenceId, userId, ipAddress, portNumber, mode);

		enqueueTask(correlationId, () -> {
			try {
				// Update Connection Details
				floorControlService.updateParticipantConnectionDetails(correlationId, userId, ipAddress, portNumber,
						conferenceId, mode, connectionInterface);
				// The join counts as a heartbeat, with an empty packet type.
				floorControlService.updateKeepAlive(userId, "");
				// initUser must run before joinSession, so that packet handlers that look the user
				// up later find a model.
				UserModel currentUser = initUser(userId, conferenceId, connectionInterface);
				Participant participant = floorControlService.getParticipantDetail(userId);
				AtomicBoolean isStreamActive = new AtomicBoolean(false);
				// An unknown conference id skips both the shift and the stream check, so the user
				// joins with isStreamActive false.
				conferenceRepository.findById(conferenceId).ifPresent(conference -> {
					if (StringUtils.hasText(conference.getControlWith())) {
						logger.debug("Conference {} is already in progress", conferenceId);
						telephony.shiftConference(correlationId, conferenceId, userId, false);
					}
					// The stream counts as active when videoStreamControlWith has text, that is,
					// when someone holds video control.
					isStreamActive.set(StringUtils.hasText(conference.getVideoStreamControlWith()));
				});
				currentUser.joinSession(participant, isStreamActive.get());
			} catch (Exception e) {
				logger.error("Error in Thread Sleep", e);
			}

		});
		return returnValue;
	}

	/**
	 * Queues a heartbeat: the floor service records the keep-alive first, then the live model is
	 * updated if it exists. The returned response is an empty placeholder.
	 */
	private RequestResponse updateKeepAlive(String correlationId, String userId, String packetType) {
		RequestResponse returnValue = new RequestResponse();
		logger.info("EventId={} ParticipantId={} PacketType={}", Constants.EVENT.ENQUEUE_HEART_BEAT, userId,
				packetType);

		enqueueTask(correlationId, () -> {
			try {
				floorControlService.updateKeepAlive(userId, packetType);
				UserModel currentUser = getUser(userId);
				logger.debug("Keep Alive received for {}", userId);
				// A heartbeat from a participant without a model has still been recorded by the
				// floor service above; only the model update is skipped.
				if (currentUser == null) {
					logger.error("User not found for {}", userId);
					return;
				}
				currentUser.healthUpdate();
			} catch (Exception e) {
				logger.error("Error in Thread Sleep", e);
			}
		});
		return returnValue;
	}

	/**
	 * Queues an audio floor request. If the floor service reports that the floor was revoked from
	 * another holder, that holder is released at once and the request is assigned again. On a
	 * grant, every other member is told the floor is taken; on a denial, only the requester is
	 * told, and it is given the current holder.
	 */
	private RequestResponse floorControlRequestReceived(String correlationId, String userId, String conferenceId) {
		RequestResponse returnValue = new RequestResponse();
		logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.ENQUEUE_AUDIO_FLOOR_REQUEST,
				conferenceId, userId);
		enqueueTask(correlationId, () -> {
			try {
				AssignFloorStatus floorStatus = floorControlService.assignFloor(correlationId, userId, conferenceId,
						"audio");
				// Pre-emption: releaseFloorNow runs on this same worker thread rather than being
				// queued, so the second assignFloor sees the floor already released.
				if (StringUtils.hasText(floorStatus.getRevokedFrom())) {
					releaseFloorNow(correlationId, floorStatus.getRevokedFrom(), conferenceId);
					floorStatus = floorControlService.assignFloor(correlationId, userId, conferenceId, "audio");
				}
				String user = userId + "@" + conferenceId;
				Participant participant = floorControlService.getParticipantDetail(userId);

				UserModel currentUser = getUser(userId);
				if (currentUser == null) {
					logger.error("User not found for {}", userId);
					return;
				}
				logger.debug("boolean value:{} {} {}", floorStatus.isAssigned(), conferenceId, userId);
				// isAssigned is compared with Boolean.TRUE, so null counts as not granted.
				if (Boolean.TRUE.equals(floorStatus.isAssigned())) {
					currentUser.grantFloor(false);

					participantsRepository.findByJoinConference(participant.getJoinConference())
							.forEach(conferenceMember -> {

								// The new holder is skipped here, since it already received
								// grantFloor just above.
								if (!conferenceMember.getParticipantNo().equals(participant.getParticipantNo())) {
									UserModel member = getUser(conferenceMember.getParticipantNo());
									if (member != null) {
										member.updateFloorTaken(false, user, 1);
									}
								}
							});
				} else {
					// A denial is followed by the holder's identity. For example, if 1001 holds
					// the floor in conference 2001, requester 1002 gets floorWith "1001@2001" with
					// code 0.
					currentUser.denyFloor(false, "");
					String floorWith = floorStatus.getAssignedTo() + "@" + conferenceId;
					currentUser.updateFloorTaken(false, floorWith, 0);
				}

			} catch (Exception e) {
				logger.error("Error in Thread Sleep", e);
			}
		});
		return returnValue;
	}

	/**
	 * Queues a release that skips the releaseFloor result check and tells every member of the
	 * holder's conference, including the holder, that the floor is idle, using code 1.
	 */
	private RequestResponse forceFloorRelease(String correlationId, String userId, String conferenceId) {
		RequestResponse returnValue = new RequestResponse();
		logger.info("EventId={} GroupId={} ParticipantId={}",
				Constants.EVENT.ENQUEUE_FORCE_FLOOR_RELEASE, conferenceId, userId);

		enqueueTask(correlationId, () -> {
			try {
				String user = userId + "@" + conferenceId;
				logger.debug("Initiating Force release {} {}", userId, conferenceId);
				floorControlService.releaseFloor(correlationId, userId, conferenceId);
				Participant participant = floorControlService.getParticipantDetail(userId);
				// The conference comes from the participant's stored joinConference, not from the
				// conferenceId argument, which is used only in the user@conference label.
				participantsRepository.findByJoinConference(participant.getJoinConference())
						.forEach(conferenceMember -> {
							UserModel member = getUser(conferenceMember.getParticipantNo());
							if (member != null) {
								member.updateFloorIdle(user, 1);
							} else {
								logger.error("User not found for {}", conferenceMember.getParticipantNo());
							}
						});
			} catch (Exception e) {
				logger.error("Error in Thread Sleep", e);
			}
		});
		return returnValue;
	}

	/**
	 * Queues releaseFloorNow so that a normal release runs on the worker pool like the other floor
	 * tasks.
	 */
	private RequestResponse floorReleaseRequestReceived(String correlationId, String userId, String conferenceId) {
		RequestResponse returnValue = new RequestResponse();

		logger.info("EventId={} GroupId={} ParticipantId={}",
				Constants.EVENT.ENQUEUE_AUDIO_FLOOR_RELEASE, conferenceId, userId);
		enqueueTask(correlationId, () -> releaseFloorNow(correlationId, userId, conferenceId));
		return returnValue;
	}

	/**
	 * Releases a user's floor on the calling thread and updates the models. If the floor service
	 * allows it, the releaser gets releaseFloor and every other member gets floor idle with code
	 * 1. If not, the releaser gets a deny marked "releaseDeny@". It is reached both from queued
	 * releases and from the pre-emption step in floorControlRequestReceived.
	 */
	private void releaseFloorNow(String correlationId, String userId, String conferenceId) {
			try {
				String user = userId + "@" + conferenceId;
				Boolean allowed = floorControlService.releaseFloor(correlationId, userId, conferenceId);
				Participant participant = floorControlService.getParticipantDetail(userId);
				// The floor service has already released the floor before this check, so a user
				// without a model still loses the floor; only the notifications are skipped.
				UserModel currentUser = getUser(userId);
				if (currentUser == null) {
					return;
				}
				if (Boolean.TRUE.equals(allowed)) {
					currentUser.releaseFloor(false);
					participantsRepository.findByJoinConference(participant.getJoinConference())
							.forEach(conferenceMember -> {
								if (!conferenceMember.getParticipantNo().equals(participant.getParticipantNo())) {
									UserModel member = getUser(conferenceMember.getParticipantNo());
									if (member != null) {
										member.updateFloorIdle(user, 1);
									} else {
										logger.error("User not found for {}", conferenceMember.getParticipantNo());
									}
								}
							});
				} else {
					// The release-denied marker goes through the same denyFloor call as a refused
					// request.
					currentUser.denyFloor(false, "releaseDeny@");
				}
			} catch (Exception e) {
				logger.error("Error in Thread Sleep", e);
			}
	}

	/**
	 * Queues a video floor request. Unlike the audio path, there is no revoke-and-retry step, and
	 * on a grant every member of the conference, the requester included, is sent floor taken with
	 * the video flag and code 1.
	 */
	private RequestResponse videoControlRequestReceived(String correlationId, String userId, String conferenceId) {
		RequestResponse returnValue = new RequestResponse();
		logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.ENQUEUE_VIDEO_FLOOR_REQUEST,
				conferenceId, userId);

		enqueueTask(correlationId, () -> {
			try {
				Boolean allowed = floorControlService.assignFloor(correlationId, userId, conferenceId, "video")
						.isAssigned();
				String user = userId + "@" + conferenceId;
				UserModel currentUser = getUser(userId);
				if (currentUser == null) {
					logger.error("User not found for {}", userId);
					return;
				}
				Participant participant = floorControlService.getParticipantDetail(userId);
				// The requester always gets exactly one reply, grant or deny, before any members
				// are notified.
				if (Boolean.TRUE.equals(allowed)) {
					currentUser.grantFloor(true);
				} else {
					currentUser.denyFloor(true, "");
				}
				// The member broadcast happens only on a grant; a denied requester gets nothing
				// more.
				if (Boolean.TRUE.equals(allowed)) {
					logger.debug("boolean value:{} {} {}", allowed, participant.getJoinConference(), userId);
					participantsRepository.findByJoinConference(participant.getJoinConference())
							.forEach(conferenceMember -> {
								UserModel member = getUser(conferenceMember.getParticipantNo());
								if (member != null) {
									logger.debug("Sending message to Floor Taken Message  {}",
											conferenceMember.getParticipantNo());

									member.updateFloorTaken(true, user, 1);
								} else {
									logger.error("User not found for {}", conferenceMember.getParticipantNo());
								}
							});
				}
			} catch (Exception e) {
				logger.error("Error in Thread Sleep", e);
			}
		});
		return returnValue;
	}

	/**
	 * Runs synchronously and returns the floor service's result for switching the participant's
	 * video stream on.
	 */
	private RequestResponse videoStreamStartRequestReceived(String correlationId, String userId, String conferenceId) {
		logger.info("EventId={} GroupId={} ParticipantId={}",
				Constants.EVENT.PROCESSING_VIDEO_STREAM_START, conferenceId, userId);

		return floorControlService.updateParticipantVideoStreamStatus(correlationId, userId,
				conferenceId, true);
	}

	/**
	 * Synchronous counterpart of the start call, switching the participant's video stream off.
	 */
	private RequestResponse videoStreamStopRequestReceived(String correlationId, String userId, String conferenceId) {
		logger.info("EventId={} GroupId={} ParticipantId={}",
				Constants.EVENT.PROCESSING_VIDEO_STREAM_STOP, conferenceId, userId);

		return floorControlService.updateParticipantVideoStreamStatus(correlationId, userId,
				conferenceId, false);
	}

	/**
	 * Queues a video floor release. It mirrors releaseFloorNow but sets the video flag on
	 * releaseFloor and denyFloor, and it looks up the participant only after the user model is
	 * confirmed.
	 */
	private RequestResponse videoReleaseRequestReceived(String correlationId, String userId, String conferenceId) {
		RequestResponse returnValue = new RequestResponse();
		logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.ENQUEUE_VIDEO_FLOOR_RELEASE,
				conferenceId, userId);

		enqueueTask(correlationId, () -> {
			try {
				String user = userId + "@" + conferenceId;
				// The same releaseFloor call as the audio path is used here; it is given no media
				// type.
				Boolean allowed = floorControlService.releaseFloor(correlationId, userId, conferenceId);
				UserModel currentUser = getUser(userId);
				if (currentUser == null) {
					logger.error("User not found for {}", userId);
					return;
				}
				Participant participant = floorControlService.getParticipantDetail(userId);
				if (Boolean.TRUE.equals(allowed)) {
					currentUser.releaseFloor(true);
					participantsRepository.findByJoinConference(participant.getJoinConference())
							.forEach(conferenceMember -> {
								if (!conferenceMember.getParticipantNo().equals(participant.getParticipantNo())) {
									UserModel member = getUser(conferenceMember.getParticipantNo());
									if (member != null) {
										member.updateFloorIdle(user, 1);
									} else {
										logger.error("User not found for {}", conferenceMember.getParticipantNo());
									}
								}
							});
				} else {
					currentUser.denyFloor(true, "releaseDeny@");
				}
			} catch (Exception e) {
				logger.error("Error in Thread Sleep", e);
			}
		});
		return returnValue;
	}

	/**
	 * Queues an invitation for one user to join the given session. The user is also passed as the
	 * inviting party.
	 */
	public void sendNotificationToUserToJoinConference(String correlationId, String sessionId, String userId) {
		enqueueTask(correlationId, () -> {
			try {
				UserModel currentUser = getUser(userId);
				if (currentUser == null) {
					logger.error("User not found for {}", userId);
					return;
				}
				currentUser.joinConference(sessionId, userId);
			} catch (Exception e) {
				logger.error(
						"Error on sendNotificationToUserToJoinConference for corelationId: {} for user: {} ",
						correlationId, userId, e);
			}
		});
	}

	/**
	 * Invites conference members to a call. The conference is checked before queueing: an unknown
	 * id or an access type of "video" ends it without queueing anything. The queued task invites
	 * each member who is not already in the call, and a non-empty specificParticipant narrows that
	 * to the single matching member.
	 */
	private void sendRequestToParticipantToJoinConference(String correlationId, String conferenceId,
			List<ChannelInfo> activeParticipants, String sessionId, String activeParticipant,
			String specificParticipant) {
		logger.info("EventId={} GroupId={} ParticipantId={} SpecificParticipant={}",
				Constants.EVENT.ENQUEUE_INITIATE_CALL, conferenceId, activeParticipant,
				specificParticipant);
		Optional<Conference> conference = conferenceRepository.findById(conferenceId);

		if (conference.isPresent()) {
			// getAccessType is called without a null check, so a null access type throws here, on
			// the caller's thread.
			if (conference.get().getAccessType().equals("video")) {
				logger.error("EventId={} GroupId={} ParticipantId={} Cause=VideoPTT",
						Constants.EVENT.ENQUEUE_INITIATE_CALL, conferenceId, activeParticipant);
				return;
			}
		} else {
			logger.error("EventId={} GroupId={} ParticipantId={} Cause=ConferenceNotFound",
					Constants.EVENT.ENQUEUE_INITIATE_CALL, conferenceId, activeParticipant);
			return;
		}

		// The member list is read when the task runs, not when it is queued, so members added in
		// between are included.
		enqueueTask(correlationId, () -> {
			try {

				List<Participant> participants = participantsRepository.findByJoinConference(conferenceId);

				for (Participant participant : participants) {
					// An empty or null specificParticipant means every member; otherwise every
					// member but the named one is skipped.
					if ((!participant.getParticipantNo().equals(specificParticipant))
							&& StringUtils.hasText(specificParticipant))
						continue;
					// Only an explicit false sends the invitation; isInCall returns a
					// primitive-backed Boolean, so null does not occur.
					if (Boolean.FALSE.equals(isInCall(participant, activeParticipants, conferenceId))) {
						logger.debug("Participant {} is not in call, send MCPC - Connect",
								participant.getParticipantNo());
						UserModel currentUser = getUser(participant.getParticipantNo());
						if (currentUser == null) {
							logger.error("User not found for {}", participant.getParticipantNo());
							continue;
						}
						currentUser.joinConference(sessionId, activeParticipant);
					} else {
						logger.debug("Participant {} is already in call", participant.getParticipantNo());
					}
				}
			} catch (Exception e) {
				logger.error(
						"Error on sendRequestToParticipantToJoinConference for corelationId: {} for participant: {} ",
						correlationId, activeParticipant, e);
			}
		});
	}

	/**
	 * Queues the end of a call: it resets and saves the stored conference, releases the floor,
	 * then sends every member a leave followed by floor idle with code 1.
	 */
	private void sendRequestToParticipantToLeaveConference(String correlationId, String conferenceId,
			String sessionId) {
		logger.info("EventId={} GroupId={}", Constants.EVENT.ENQUEUE_DISCONNECT_CALL,
				conferenceId);
		enqueueTask(correlationId, () -> {
			try {
				// The conference is reset before any member is notified, so the stored controlWith
				// no longer points at the call.
				conferenceRepository.findById(conferenceId).ifPresent(conference -> {
					conference.reset();
					conferenceRepository.save(conference);
				});
				// The conference id is passed as both the user and the conference argument of
				// releaseFloor.
				floorControlService.releaseFloor(correlationId, conferenceId, conferenceId);

				List<Participant> participants = participantsRepository.findByJoinConference(conferenceId);

				// Every member is notified; unlike the join path, in-call status is not checked
				// here.
				for (Participant participant : participants) {
					logger.debug("Participant {} send MCPC - Disconnect", participant.getParticipantNo());
					UserModel currentUser = getUser(participant.getParticipantNo());
					if (currentUser != null) {
						String user = participant.getParticipantNo() + "@" + conferenceId;
						currentUser.leaveConference(sessionId, participant);
						currentUser.updateFloorIdle(user, 1);
					} else {
						logger.error("User not found for {}", participant.getParticipantNo());
					}
				}
			} catch (Exception e) {
				logger.error(
						"Error on sendRequestToParticipantToLeaveConference for corelationId: {} ",
						correlationId, e);
			}
		});
	}

	/**
	 * Returns the live model for a participant number, or null when none has been created. Callers
	 * must check for null.
	 */
	private UserModel getUser(String participantNumber) {
		if (users.containsKey(participantNumber)) {
			return users.get(participantNumber);
		} else {
			return null;
		}
	}

	/**
	 * Returns the model for a participant, creating it if needed, and points it at the given
	 * conference. Only an existing model has its connection interface updated; a null interface
	 * becomes LAN. A new model gets only its conference. computeIfAbsent under the lock means two
	 * threads creating the same user end up sharing one model.
	 */
	private UserModel initUser(String participantNumber, String conferenceId, Integer connectionInterface) {
		if (users.containsKey(participantNumber)) {
			UserModel user = users.get(participantNumber);
			user.updateConference(conferenceId);
			// Null defaulting applies only on this existing-user path.
			if (connectionInterface == null)
				connectionInterface = Constants.CONNECTION_INTERFACE.LAN;
			user.updateConnectionInterface(connectionInterface);
			return user;
		} else {
			UserModel user;
			// The first containsKey check runs without the lock; computeIfAbsent resolves any
			// race, and the conference update is held under the same lock.
			synchronized (updateControlLock) {
				user = users.computeIfAbsent(participantNumber, UserModel::new);
				user.updateConference(conferenceId);
			}
			return user;
		}
	}

	/**
	 * Decides whether a participant is already on the call. With CONFERENCE_PROVIDER equal to 1,
	 * it looks for the participant's number among the active channels' remote party numbers.
	 * Otherwise, it treats any participant whose stored channel id has text as in the call.
	 */
	private Boolean isInCall(Participant participant, List<ChannelInfo> activeParticipants, String groupId) {
		if (Constants.CONFERENCE_PROVIDER == 1) {
			for (ChannelInfo channelInfo : activeParticipants) {
				if (participant.getParticipantNo().equals(channelInfo.getRemotePartyNumber())) {
					logger.info("EventId={} GroupId={} ParticipantId={}",
							Constants.EVENT.PARTICIPANT_ALREADY_IN_CALL, groupId, participant.getParticipantNo());
					return true;
				}
			}
			logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.PARTICIPANT_NOT_IN_CALL,
					groupId, participant.getParticipantNo());
			return false;
		} else {
			// With this provider the activeParticipants list is not consulted at all.
			return StringUtils.hasText(participant.getChannelId());
		}
	}

	/**
	 * Entry for a voice-message broadcast; the conference id becomes the dial number used to build
	 * each recipient's user@dial label.
	 */
	public void broadcastNotification(String correlationId, String conferenceId, String[] activeParticipants,
			String sessionId, String activeParticipant, String type, String messageFile) {
		try {
			logger.info("EventId={} GroupId={} ParticipantId={}",
					Constants.EVENT.PROCESSING_BROADCAST_VOICE_MESSAGE, conferenceId, activeParticipant);
			logger.debug(
					"Broadcast notification initiating for corelationId:{} conferenceId: {} sessionID: {} activeParticipant: {} type: {} activeParticipants: {}",
					correlationId, conferenceId, sessionId, activeParticipant, type,
					Arrays.toString(activeParticipants));
			sendRequestToListenToBroadcast(correlationId, conferenceId, activeParticipants, sessionId, activeParticipant,
					type, messageFile);

		} catch (Exception e) {
			logger.error("Error on broadcastNotification for corelationId: {} for participant: {} ", correlationId,
					activeParticipant, e);
		}
	}

	/**
	 * Entry for a text broadcast. It creates its own correlation id; that id reaches ThreadContext
	 * only in the worker thread, through executeTask.
	 */
	public void broadcastTextMessage(String[] recipients, String messageSentBy, String type, String message) {
		String correlationId = UUID.randomUUID().toString();
		logger.info("EventId={} TextMessage={}",
				Constants.EVENT.PROCESSING_BROADCAST_TEXT_MESSAGE, message);
		try {
			logger.debug(
					"Broadcast text message initiating for corelationId:{} messageSentBy: {} type: {} message: {} recipients: {}",
					correlationId, messageSentBy, type, message, Arrays.toString(recipients));
			sendTextMessage(correlationId, recipients, messageSentBy, type, message);
		} catch (Exception e) {
			logger.error("Error on broadcastTextMessage for corelationId: {} for participant: {} ", correlationId,
					recipients, e);
		}
	}

	/**
	 * Queues voice-message delivery to each recipient number. Numbers with no stored participant
	 * are skipped without logging, and stored participants without a live model are logged. Each
	 * model receives the source number, the type, a recipient@dial label, the session and the
	 * message file.
	 */
	private void sendRequestToListenToBroadcast(String correlationId, String broadcastDialNumber,
			String[] broadcastRecipients, String sessionId, String broadcastSourceNumber, String broadcastType,
			String messageFile) {
		// Arrays.asList wraps the caller's array, so writes to that array before the task runs are
		// seen by the loop.
		List<String> broadcastParticipants = Arrays.asList(broadcastRecipients);

		logger.info("EventId={} GroupId={} ParticipantId={}",
				Constants.EVENT.ENQUEUE_BROADCAST_VOICE_MESSAGE, broadcastDialNumber,
				broadcastSourceNumber);

		enqueueTask(correlationId, () -> {
			try {

				for (String broadcastParticipant : broadcastParticipants) {
					Optional<Participant> participant = participantsRepository.findByParticipantNo(broadcastParticipant);
					if (participant.isPresent()) {
						logger.debug("sendRequestToListenToBroadcast on Participant {} is not in call, send MCPC - Connect", participant.get().getParticipantNo());
						UserModel currentUser = getUser(participant.get().getParticipantNo());
						if (currentUser != null) {
							// For example, recipient 1003 on dial number 3000 gives the label
							// "1003@3000".
							String user = participant.get().getParticipantNo() + "@" + broadcastDialNumber;
							currentUser.sendVoiceMessage(broadcastSourceNumber, broadcastType, user, sessionId, messageFile);
						} else {
							logger.error("User not found for {}", participant.get().getParticipantNo());
						}
					}
				}
			} catch (Exception e) {
				logger.error(
						"Error on sendRequestToListenToBroadcast for corelationId: {} for participant: {} ",
						correlationId, broadcastSourceNumber, e);
			}
		});
	}

	/**
	 * Queues text delivery to each recipient number, with the same skip rules as voice broadcasts.
	 * The stored Participant is passed to the model along with the sender, type and text.
	 */
	private void sendTextMessage(String correlationId, String[] messageRecipients, String messageSentBy, String messageType, String message) {

		logger.info("EventId={} TextMessage={} Recipients={}",
				Constants.EVENT.ENQUEUE_BROADCAST_TEXT_MESSAGE, message, messageRecipients);

		List<String> broadcastParticipants = Arrays.asList(messageRecipients);

		enqueueTask(correlationId, () -> {
			try {
				for (String broadcastParticipant : broadcastParticipants) {
					Optional<Participant> participant = participantsRepository.findByParticipantNo(broadcastParticipant);
					if (participant.isPresent()) {
						logger.debug("sendRequestToListenToBroadcast on Participant {} is not in call, send MCPC - Connect", participant.get().getParticipantNo());
						UserModel currentUser = getUser(participant.get().getParticipantNo());
						if (currentUser != null) {
							currentUser.sendTextMessage(correlationId, messageSentBy, messageType, message, participant.get());
						} else {
							logger.error("User not found for {}", participant.get().getParticipantNo());
						}
					}
				}
			} catch (Exception e) {
				logger.error(
						"Error on sendRequestToListenToBroadcast for corelationId: {} for participant: {} ",
						correlationId, messageSentBy, e);
			}
		});
	}

	/**
	 * Queues marking a participant as in the call: the model state becomes JOINED and the join
	 * time is stored as epoch seconds. A participant without a model is logged and nothing is
	 * stored.
	 */
	public void updateInCall(String correlationId, String participantNumber, String callGroup) {
		logger.info("EventId={} GroupId={} ParticipantId={}",
				Constants.EVENT.ENQUEUE_CALL_ACTIVE, callGroup, participantNumber);
		enqueueTask(correlationId, () -> {
			try {
				UserModel user = getUser(participantNumber);
				if (user != null) {
					user.updateState(Constants.PARTICIPANT_STATE.JOINED);
					// The timestamp is taken when the task runs, not when it is queued.
					participantsRepository.updateCallJoin(participantNumber, Instant.now().getEpochSecond());
				} else {
					logger.error("User not found for {}", participantNumber);
				}
			} catch (Exception e) {
				logger.error("Error on updateInCall for corelationId: {} for participant: {} ",
						correlationId, participantNumber, e);
			}
		});
	}

	/**
	 * Queues the reverse of updateInCall: the state becomes IDLE and the exit time is stored in
	 * epoch seconds, and only if the model exists.
	 */
	public void callEnded(String correlationId, String participantNumber, String callGroup) {
		logger.info("EventId={} GroupId={} ParticipantId={}",
				Constants.EVENT.ENQUEUE_CALL_DISCONNECTED, callGroup, participantNumber);
		enqueueTask(correlationId, () -> {
			try {
				UserModel user = getUser(participantNumber);
				if (user != null) {
					user.updateState(Constants.PARTICIPANT_STATE.IDLE);
					participantsRepository.updateCallExit(participantNumber, Instant.now().getEpochSecond());
				} else {
					logger.error("User not found for {}", participantNumber);
				}
			} catch (Exception e) {
				logger.error("Error on callEnded for corelationId: {} for participant: {} ", correlationId,
						participantNumber, e);
			}
		});
	}

	/**
	 * Queues a floor-taken notice to every member of the conference, the holder included, naming
	 * holder@conference with code 0.
	 */
	public void sendFloorTaken(String conferenceId, String userId) {
		String correlationId = UUID.randomUUID().toString();
		logger.info("EventId={} GroupId={} ParticipantId={}",
				Constants.EVENT.ENQUEUE_FLOOR_TAKEN_UPDATE, conferenceId, userId);
		enqueueTask(correlationId, () -> {
			try {
				String user = userId + "@" + conferenceId;
				List<Participant> participants = participantsRepository.findByJoinConference(conferenceId);
				participants.forEach(conferenceMember -> {
					UserModel currentUser = getUser(conferenceMember.getParticipantNo());
					if (currentUser != null) {
						currentUser.updateFloorTaken(false, user, 0);
					} else {
						logger.error("User not found for {}", conferenceMember.getParticipantNo());
					}
				});

			} catch (Exception e) {
				logger.error("Error on sendFloorTaken for corelationId: {} for participant: {} ", correlationId,
						userId, e);
			}
		});
	}

	/**
	 * Queues a floor-idle notice to every member of the conference. Each member gets its own
	 * number in the user@conference label, with code 1.
	 */
	public void sendFloorIdle(String conferenceId) {
		String correlationId = UUID.randomUUID().toString();
		logger.info("EventId={} GroupId={}",
				Constants.EVENT.ENQUEUE_FLOOR_IDLE_UPDATE, conferenceId);
		enqueueTask(correlationId, () -> {
			try {
				List<Participant> participants = participantsRepository.findByJoinConference(conferenceId);
				participants.forEach(conferenceMember -> {
					UserModel currentUser = getUser(conferenceMember.getParticipantNo());
					if (currentUser != null) {
						String user = conferenceMember.getParticipantNo() + "@" + conferenceId;
						currentUser.updateFloorIdle(user, 1);
					} else {
						logger.error("User not found for {}", conferenceMember.getParticipantNo());
					}
				});
			} catch (Exception e) {
				logger.error("Error on sendFloorIdle for corelationId: {} ", correlationId, e);
			}
		});
	}

	/**
	 * Queues a floor-idle notice to a single participant with code 9, labelled
	 * participant@conference.
	 */
	public void sendMissingParticipant(String conferenceId, String participantNo) {
		String correlationId = UUID.randomUUID().toString();
		logger.info("EventId={} GroupId={} ParticipantId={}",
				Constants.EVENT.ENQUEUE_MISSING_PARTICIPANT_UPDATE, conferenceId, participantNo);
		enqueueTask(correlationId, () -> {
			try {
				UserModel currentUser = getUser(participantNo);
				if (currentUser != null) {
					String user = participantNo + "@" + conferenceId;
					currentUser.updateFloorIdle(user, 9);
				} else {
					logger.error("User not found for {}", participantNo);
				}
			} catch (Exception e) {
				logger.error("Error on sendFloorIdle for corelationId: {} ", correlationId, e);
			}
		});
	}

	/**
	 * Passes the group stream status straight to the floor service on the caller's thread, without
	 * queueing.
	 */
	public void updateGroupStreamStatus(VideoStreamStatus videoStreamStatus) {
		floorControlService.updateGroupStreamStatus(videoStreamStatus);
	}

	/**
	 * Synchronous request to stop a participant's video stream. It returns the floor service's
	 * response, or the preset status -1 response if an exception is thrown first.
	 */
	public RequestResponse requestCloseVideoStream(String userId, String conferenceId) {
		RequestResponse returnValue;
		returnValue = new RequestResponse();
		returnValue.setStatus(-1);
		returnValue.setMessage("Unable to process Video Floor request");
		try {
			logger.info("EventId={} GroupId={} ParticipantId={}",
					Constants.EVENT.PROCESSING_VIDEO_STREAM_REQUEST, conferenceId, userId);

			String correlationId = UUID.randomUUID().toString();
			ThreadContext.put(Constants.CORRELATION_ID, correlationId);
			return videoStreamStopRequestReceived(correlationId, userId, conferenceId);
		} catch (Exception e) {
			logger.error("Error in Thread Sleep", e);
		} finally {
			ThreadContext.remove(Constants.CORRELATION_ID);
		}
		return returnValue;
	}

}
