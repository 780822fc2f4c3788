/*
 * Runs a demo of push-to-talk traffic on conferences flagged for simulation, driven by a scheduler
 * that fires every five seconds. Each tick reads the flagged conferences from the repository and
 * sorts them by their stored next-PTT epoch into idle ones and due ones. It then writes a new
 * future epoch back for the chosen ones and hands a group-call task to a fixed pool of ten
 * threads. Each task picks a speaker, sends sync events through the telephony service, and holds
 * and then releases the floor through the RTCP service.
 */
package com.welrozo.ppdrconference.service;

import com.welrozo.ppdrconference.condition.EnableSimulation;
import com.welrozo.ppdrconference.entity.Conference;
import com.welrozo.ppdrconference.entity.Participant;
import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.repository.ConferenceRepository;
import com.welrozo.ppdrconference.repository.ParticipantsRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
@Conditional(EnableSimulation.class)
public class SimulationService {

    private static final Logger logger = LogManager.getLogger(SimulationService.class);
    /**
     * Used both as the pool size and as the busy limit in the scheduler, so a tick only starts
     * work while some pool thread is idle.
     */
    private static final Integer MAX_THREADS=10;

    @Autowired
    ConferenceRepository conferenceRepository;
    @Autowired
    ParticipantsRepository participantsRepository;
    @Autowired
    Telephony telephony;
    @Autowired
    RTCPServerService rtcpServerService;
    /**
     * One generator shared by the scheduler thread and every pool thread; access goes through the
     * synchronized getRandomNumber.
     */
    private Random random = new Random();

    /**
     * Tasks beyond ten running ones wait in the pool's queue; each running task can block for 5 to
     * 15 seconds inside generatePTT.
     */
    ExecutorService threadPool = Executors.newFixedThreadPool(MAX_THREADS);

    @PostConstruct
    public void init(){
        logger.info("Simulation Service is enabled");
    }

    @PreDestroy
    public void destroy() {
        // Interrupts running tasks, so a task sleeping while it holds the floor ends through the
        // InterruptedException branch in generatePTT.
        threadPool.shutdownNow();
    }

    /**
     * Runs every 5000 ms, timed from the start of the previous run.
     */
    @Scheduled(fixedRate = 5000)
    private void simulateConferences(){
        // If all ten threads are busy, the whole tick is skipped; only the final log line runs.
        if (((ThreadPoolExecutor)threadPool).getActiveCount() < MAX_THREADS) {
            logger.info("Maximum Threads : {}, Active Thread {}, Looking for Idle Conferences "  , MAX_THREADS, ((ThreadPoolExecutor) threadPool).getActiveCount());
            List<Conference> idleConference = new ArrayList<>();
            List<Conference> pttPendingConference = new ArrayList<>();
            // Epoch seconds taken once, so every conference in this pass is compared against the
            // same instant.
            Long currentEpoch = Instant.now().getEpochSecond();
            conferenceRepository.findByEnableSimulation(true).forEach(conference -> {
                // A null epoch counts as 0, which marks the conference idle; otherwise it is due
                // once now is at or past it, e.g. epoch 1000 is due at 1005 but not at 995.
                Long nextPTTEpoch = conference.getNextPTTEpoch() == null ? 0 : conference.getNextPTTEpoch();
                if (nextPTTEpoch ==0){
                    idleConference.add(conference);
                } else {
                    if (currentEpoch>=nextPTTEpoch) pttPendingConference.add(conference);
                }
            });
            if (!idleConference.isEmpty()){
                // Bounds are inclusive, so for three idle conferences the index is 0, 1 or 2; the
                // isEmpty check above keeps size minus one from going negative.
                Integer randomConference = getRandomNumber(0, idleConference.size()-1);
                Long nextPTTEpoch = getRandomNumber(10,20) + Instant.now().getEpochSecond();
                String conferenceId = idleConference.get(randomConference).getConferenceNo();
                String forceParticipantId = idleConference.get(randomConference).getAssignSimulatedFloorTo();
                // The epoch is saved before the task is queued, so the next tick no longer sees
                // this conference as idle and will not start it twice.
                idleConference.get(randomConference).setNextPTTEpoch(nextPTTEpoch);
                conferenceRepository.save(idleConference.get(randomConference));
                logger.info("Starting Conference Monitoring");
                // Only the number and forced speaker, copied into locals above, go into the task,
                // not the conference entity.
                threadPool.execute(() -> {
                    initiateGroupCall(conferenceId, forceParticipantId);
                });
            } else {
                logger.info("No Idle Conferences found, Looking for Active Conferences");
            }
            // Every due conference is rescheduled 10 to 60 seconds ahead and queued again, while
            // at most one idle conference starts per tick.
            for (Conference pttConference : pttPendingConference) {
                Long nextPTTEpoch = getRandomNumber(10,60) + Instant.now().getEpochSecond();
                String conferenceId = pttConference.getConferenceNo();
                String forceParticipantId = pttConference.getAssignSimulatedFloorTo();
                pttConference.setNextPTTEpoch(nextPTTEpoch);
                conferenceRepository.save(pttConference);
                threadPool.execute(() -> {
                    initiateGroupCall(conferenceId, forceParticipantId);
                });
            }
        }
        logger.info("Conference Threads started {}", ((ThreadPoolExecutor)threadPool).getActiveCount());
    }

    private void initiateGroupCall(String conferenceId, String forceParticipantId) {
        logger.info("EventId={} GroupId={} Force to ParticipantId={} " , Constants.EVENT.SIMULATION_INITIATE_GROUP_CALL, conferenceId, forceParticipantId);
        // A forced participant with text wins; otherwise an empty number means a random one is
        // chosen below.
        String participantNo = StringUtils.hasText(forceParticipantId)  ? forceParticipantId :"";
        List<Participant> participants = participantsRepository.findByJoinConference(conferenceId);
        // With no joined participants no speaker is chosen and the loop below does nothing.
        if (!StringUtils.hasText(participantNo) && !participants.isEmpty()) {
            Integer randomParticipant = getRandomNumber(0,participants.size()-1);
            participantNo = participants.get(randomParticipant).getParticipantNo();
        }
        String finalParticipantNo = participantNo;
        // One correlation id is shared by all sync events of this group call, so they can be
        // matched in the event monitor.
        String correlationId = UUID.randomUUID().toString();
        participants.forEach(participant -> {
            // 5 to 100 holds 96 values, 48 of them even, so each participant has an even chance of
            // a sync event.
            Integer randomCount = getRandomNumber(5, 100);
            if (randomCount%2 ==0){
                logger.info("EventId={} GroupId={} ParticipantId={} EventUUID={}",
                        Constants.EVENT.SIMULATION_CALL_PARTICIPANT, conferenceId, participant.getParticipantNo(), correlationId);
                telephony.syncParticipants(correlationId, conferenceId, participant.getParticipantNo(), true);
            }
            // The floor is taken only if the chosen number matches a joined participant;
            // generatePTT blocks this loop, so later participants are synced after the floor is
            // released.
            if (participant.getParticipantNo().equals(finalParticipantNo)) {
                generatePTT(conferenceId, finalParticipantNo);
            }
        });
    }

    private void generatePTT(String conferenceId, String participantNo) {
        logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.SIMULATION_ASSIGN_FLOOR, conferenceId, participantNo);
        rtcpServerService.requestFloor(participantNo, conferenceId);
        // The floor is held for 5 to 15 whole seconds before it is released.
        Integer randomTime = getRandomNumber(5, 15);
        try {
            Thread.sleep(randomTime * 1000L);
            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.SIMULATION_RELEASE_FLOOR, conferenceId, participantNo);

            rtcpServerService.releaseFloor(participantNo, conferenceId);
        } catch (InterruptedException e) {
            logger.error("Error in generating PTT", e);
            // Restores the interrupt flag, which the catch cleared, so the pool thread still sees
            // the shutdown; the floor is not released on this path.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns a value in the inclusive range min to max, e.g. (10, 20) gives nextInt(11) plus 10,
     * so 10 to 20; it is synchronized because Random is shared across threads.
     */
    private synchronized Integer getRandomNumber(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }
}
