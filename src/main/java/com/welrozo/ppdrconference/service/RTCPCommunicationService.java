/*
 * Moves RTCP datagrams between the network and the server logic over one shared UDP port. A
 * scheduled health check keeps one sender thread and up to two listener threads alive, each in its
 * own single-thread pool. Each listener binds a socket on the LAN or WAN address, publishes it in
 * a static reference, and hands every received datagram to RTCPServerService on a new thread
 * tagged with its interface. Outgoing packets enter a queue through sendPacket, and the sender
 * thread drains that queue through the listener socket for each packet's interface, so sending
 * relies on a listener having bound first.
 */
package com.welrozo.ppdrconference.service;

import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.model.DataToSend;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class RTCPCommunicationService {
  private static final Logger logger = LogManager.getLogger(RTCPCommunicationService.class);
  /**
   * Static so that the sender thread and destroy can reach the sockets the listener threads open;
   * a listener overwrites its reference each time it rebinds.
   */
  public static AtomicReference<DatagramSocket> lanListeningSocket = new AtomicReference<>();
  public static AtomicReference<DatagramSocket> wanListeningSocket = new AtomicReference<>();

  private static final Integer MAX_THREADS = 1;
  private static final Integer MAX_TASKS = 1;
  private static final Integer MAX_READ_THREADS = 1;

  /**
   * A received datagram longer than this is truncated to 1500 bytes by receive.
   */
  private static int BUFFER_SIZE = 1500; // buffer size for incoming data

  /**
   * sendPacket is the producer and executeQueuedTasks the consumer; the lock and condition exist
   * only so the consumer can sleep while the queue is empty.
   */
  private ConcurrentLinkedQueue<DataToSend> taskQueue = new ConcurrentLinkedQueue<>();
  private final Lock lock = new ReentrantLock();
  private final Condition newTaskAvailable = lock.newCondition();
  /**
   * Volatile so the loops running in pool threads see the false written by destroy.
   */
  private volatile boolean running = true;

  /**
   * Each interface gets its own pool so the health check can tell from that pool's active count
   * whether its listener is still alive.
   */
  ExecutorService localReadThreadPool = Executors.newFixedThreadPool(MAX_READ_THREADS);
  ExecutorService publicReadThreadPool = Executors.newFixedThreadPool(MAX_READ_THREADS);

  ExecutorService threadPool = Executors.newFixedThreadPool(MAX_THREADS);
  ExecutorService taskPool = Executors.newFixedThreadPool(MAX_TASKS);

  @Autowired private RTCPServerService rtcpServerService;

  @PostConstruct
  public void init() {
    logger.debug("RTCP Communication Service Started");
    // Publishes this instance through Constants so code outside Spring injection can reach
    // sendPacket.
    Constants.rtcpCommunicationService.set(this);
  }

  @PreDestroy
  public void destroy() {
    // Cleared before the shutdowns: the sender blocked in await is interrupted and breaks out, but
    // a listener blocked in receive is not woken by an interrupt, so the sockets are closed below,
    // making receive throw and the outer loop then see running false.
    running = false;
    threadPool.shutdownNow();
    taskPool.shutdown();
    localReadThreadPool.shutdownNow();
    publicReadThreadPool.shutdownNow();
    for (DatagramSocket socket : new DatagramSocket[] {lanListeningSocket.get(), wanListeningSocket.get()}) {
      if (socket != null) {
        socket.close();
      }
    }
  }

  // check every 5 seconds if any new thread needs to be created.
  @Scheduled(fixedRate = 5000)
  public void startHealthCheck() {
    logger.debug(
        "Maximum Threads : {}, Active Thread {} ",
        MAX_THREADS,
        ((ThreadPoolExecutor) threadPool).getActiveCount());
    Integer threadsStarted = 0;
    if (((ThreadPoolExecutor) threadPool).getActiveCount() < MAX_THREADS) {
      threadsStarted++;
      logger.debug("Starting RTCP Communication Thread for sending packets");
      threadPool.execute(this::executeQueuedTasks);
    }
    logger.debug("{} Threads started", threadsStarted);

    threadsStarted = 0;
    if (((ThreadPoolExecutor) localReadThreadPool).getActiveCount() < MAX_READ_THREADS) {
      threadsStarted++;
      logger.debug("Starting RTCP Communication Thread for receiving packets for LAN interface");
      localReadThreadPool.execute(this::receivePacketsFromLAN);
    }
    logger.debug("LAN {} Read Threads started", threadsStarted);

    if (!Constants.WAN_RTCP_LISTEN_IP.equals(
        "0.0.0.0")) { // Start a separate thread to listen for packets at the publicly available
      // interface
      threadsStarted = 0;
      if (((ThreadPoolExecutor) publicReadThreadPool).getActiveCount() < MAX_READ_THREADS) {
        threadsStarted++;
        logger.debug("Starting RTCP Communication Thread for receiving packets for WAN interface");
        publicReadThreadPool.execute(this::receivePacketsFromWAN);
      }
      logger.debug("WAN {} Read Threads started", threadsStarted);
    }
  }

  /**
   * The packet must already carry its destination address and port. Adding under the lock means
   * the sender, which checks isEmpty under the same lock, cannot miss this signal.
   */
  public void sendPacket(DatagramPacket packetToSend, Integer connectionInterface) {
    lock.lock();
    try {
      taskQueue.add(new DataToSend(packetToSend, connectionInterface));
      newTaskAvailable.signal();
    } finally {
      lock.unlock();
    }
  }

  private void receivePacketsFromLAN() {
    while (Boolean.TRUE.equals(running)) {
      try {
        // Every bind attempt, including the first and each one after a failure, is preceded by a
        // 10 second pause.
        Thread.sleep(10000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }

      InetAddress sourceIp = null;
      if (!Constants.LAN_RTCP_LISTEN_IP.equals("0.0.0.0")) {

        try {
          sourceIp = InetAddress.getByName(Constants.LAN_RTCP_LISTEN_IP);
          logger.info("Starting RTCP Listener on LAN-IP {}", Constants.LAN_RTCP_LISTEN_IP);
        } catch (
            UnknownHostException
                e) { // If the Source IP isn't resolvable. just start the socket on default IP
          logger.error("Error while getting source LAN-IP {}", Constants.LAN_RTCP_LISTEN_IP, e);
        }
      }

      try (DatagramSocket socket =
          sourceIp == null
              ? new DatagramSocket(
                  Constants.RTCP_LISTEN_PORT) // Listen to all source IP Connections
              : new DatagramSocket(
                  Constants.RTCP_LISTEN_PORT, sourceIp)) { // Listen to just the specific Source IP
        // Published so the sender thread sends LAN traffic from this socket, and therefore from
        // RTCP_LISTEN_PORT.
        lanListeningSocket.set(socket);

        while (Boolean.TRUE.equals(running)) {
          // Receive a packet
          byte[] receivedPacket = new byte[BUFFER_SIZE];
          DatagramPacket packet = new DatagramPacket(receivedPacket, receivedPacket.length);
          // Blocks until a datagram arrives; a fresh buffer is allocated each pass because the
          // handler thread keeps using the previous packet concurrently.
          socket.receive(packet);

          logger.debug("Packet Received {}", packet);
          // The handler runs on its own thread so this loop can go straight back to receive.
          Thread clientThread =
              new Thread(
                  () -> rtcpServerService.handlePacketReceived(packet, Constants.CONNECTION_INTERFACE.LAN)); // Received from local
          // network
          clientThread.start(); // instead of creating a new thread, what we should be doing is
          // add it to a task queue. use use a thread pool
        }
      } catch (IOException e) {
        // Any IOException from binding or receiving, including the one raised when destroy closes
        // the socket, ends the inner loop; try-with-resources closes the socket and the outer loop
        // pauses and rebinds while running is true.
        logger.error("Critical Error while running thread. Restarting the RTCP Listener ", e);
      }
    }
  }

  /**
   * Works like receivePacketsFromLAN but binds the WAN address and tags packets as WAN.
   */
  private void receivePacketsFromWAN() {
    while (Boolean.TRUE.equals(running)) {
      try {
        Thread.sleep(10000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }

      InetAddress sourceIp = null;
      if (!Constants.WAN_RTCP_LISTEN_IP.equals("0.0.0.0")) {
        try {
          sourceIp = InetAddress.getByName(Constants.WAN_RTCP_LISTEN_IP);
          logger.info("Starting RTCP Listener on WAN-IP {}", Constants.WAN_RTCP_LISTEN_IP);
        } catch (
            UnknownHostException
                e) { // If the Source IP isn't resolvable. just start the socket on default IP
          logger.error("Error while getting source WAN-IP {}", Constants.WAN_RTCP_LISTEN_IP, e);
        }
      }

      try (DatagramSocket socket =
          sourceIp == null
              ? new DatagramSocket(
                  Constants.RTCP_LISTEN_PORT) // Listen to all source IP Connections
              : new DatagramSocket(
                  Constants.RTCP_LISTEN_PORT, sourceIp)) { // Listen to just the specific Source IP
        // The sender thread picks this socket for packets whose interface is not LAN.
        wanListeningSocket.set(socket);

        while (Boolean.TRUE.equals(running)) {
          // Receive a packet
          byte[] receivedPacket = new byte[BUFFER_SIZE];
          DatagramPacket packet = new DatagramPacket(receivedPacket, receivedPacket.length);
          socket.receive(packet);

          logger.debug("Packet Received {}", packet);
          Thread clientThread =
              new Thread(
                  () -> rtcpServerService.handlePacketReceived(packet, Constants.CONNECTION_INTERFACE.WAN)); // Received from public
          // network
          clientThread.start(); // instead of creating a new thread, what we should be doing is
          // add it to a task queue. We should use a thread pool
        }
      } catch (IOException e) {
        logger.error("Critical Error while running thread. Restarting the RTCP Listener ", e);
      }
    }
  }

  /**
   * The lock is held while the whole batch is sent, so sendPacket callers wait until the drain
   * finishes.
   */
  private void executeQueuedTasks() {
    while (running) {
      logger.debug("Waiting for task");

      lock.lock();
      try {
        // A loop rather than a single await, so spurious wakeups go back to waiting.
        while (taskQueue.isEmpty()) {
          newTaskAvailable.await(); // Wait for a task
        }

        // Process tasks in the queue
        Boolean hasTask = true;

        // Polls until the queue returns null, so one wakeup sends everything queued at that
        // moment.
        while (Boolean.TRUE.equals(hasTask)) {
          DataToSend task = taskQueue.poll(); // Extract next available task
          hasTask = task != null;

          if (Boolean.TRUE.equals(hasTask)) {
            try {
              if (task.getConnectionInterface().equals(Constants.CONNECTION_INTERFACE.LAN) || wanListeningSocket.get() == null) { // using LAN socket to send the packet
                lanListeningSocket.get().send(task.getPacket());
              } else { // using WAN socket to send the packet
                wanListeningSocket.get().send(task.getPacket());
              }
            } catch (IOException e) {
              // A failed send is logged and that packet dropped; the drain carries on with the
              // next one.
              logger.error("Error sending packet", e);
            }
          }
        }

      } catch (InterruptedException e) {
        // Reached when destroy calls shutdownNow during await; the interrupt flag is restored and
        // the sender loop ends.
        logger.error("Participant Service Thread Interrupted", e);
        Thread.currentThread().interrupt();
        break;
      } finally {
        lock.unlock();
      }
    }
  }
}
