package org.apache.hadoop.hdfs;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.hadoop.classification.VisibleForTesting;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.protocol.ClientDatanodeProtocol;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.DatanodeLocalInfo;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.util.Daemon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.hadoop.hdfs.client.HdfsClientConfigKeys.DFS_CLIENT_DEAD_NODE_DETECTION_PROBE_CONNECTION_TIMEOUT_MS_DEFAULT;
import static org.apache.hadoop.hdfs.client.HdfsClientConfigKeys.DFS_CLIENT_DEAD_NODE_DETECTION_PROBE_CONNECTION_TIMEOUT_MS_KEY;
import static org.apache.hadoop.hdfs.client.HdfsClientConfigKeys.DFS_CLIENT_DEAD_NODE_DETECTION_RPC_THREADS_DEFAULT;
import static org.apache.hadoop.hdfs.client.HdfsClientConfigKeys.DFS_CLIENT_DEAD_NODE_DETECTION_RPC_THREADS_KEY;
import static org.apache.hadoop.hdfs.client.HdfsClientConfigKeys.DFS_CLIENT_SOCKET_TIMEOUT_KEY;

/**
 * Dead node detector which keeps suspect datanodes in a queue and probes them on a schedule.
 * A node that responds to the probe, or that has been probed more than the configured number of times,
 * is no longer considered a suspect one.
 * <p>
 *
 * There are the following parameters for configuration
 *
 * limit of attempts for probing, after the specified number of checks the node is no longer tracked
 *
 * <param>dfs.client.deadnode.detection.check.node.limit.tries - limit of tries</param>
 *
 *
 *
 * parameter for determining the maximum probe time, which we are willing to spend waiting for the node's response
 * <param>dfs.client.deadnode.detection.probe.connection.timeout.ms - connection timeout interval (ms)</param>
 *
 *
 *
 * descriptions of how often we will send a request to the node
 * <param>dfs.client.deadnode.detection.probe.suspectnode.interval.ms - schedule interval (ms)</param>
 *
 *
 *
 * the size of the threadpool intended for execution
 * <param>dfs.client.deadnode.detection.rpc.threads - thread count</param>
 *
 *
 *
 * max size of the queue to record the suspect datanodes
 * <param>dfs.client.deadnode.detection.queue.size.limit - max size of the queue</param>
 *
 *
 *
 *  factor for setting the next check time, described below
 * <param>dfs.client.deadnode.detection.check.time.factor - factor for setting the next check time, described below</param>
 *
 *
 *
 */
public class ScheduledDeadNodeDetector implements NodeDetector {
  public static final Logger LOG =
      LoggerFactory.getLogger(ScheduledDeadNodeDetector.class);
  /**
   * Suspect datanodes waiting to be probed, ordered by their next check time.
   */
  private final UniquePriorityBlockingBoundQueue<DatanodeCheck> suspectNodeQueue;

  private final ScheduledExecutorService scheduledExecutorService;

  private final ExecutorService probingExecutorService;

  private final Map<DatanodeInfo, DatanodeCheck> deadNode;

  private final Configuration config;

  private final int limitOfNodeProbeChecks;

  private final long probeConnectionTimeoutMs;

  private final long scheduleSuspectNodeIntervalMs;

  private final Random random;

  /**
   * factor applied when calculating the next check time, described below
   */
  private double jitter;


  public ScheduledDeadNodeDetector(String name, Configuration configuration) {
    config = configuration;
    suspectNodeQueue = new UniquePriorityBlockingBoundQueue<>(
        configuration.getInt("dfs.client.deadnode.detection.queue.size.limit", 64));
    deadNode = new ConcurrentHashMap<>();
    // startup only one thread
    scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new Daemon.DaemonFactory());
    // The pool size caps how many datanodes are probed at the same time.
    probingExecutorService = Executors.newFixedThreadPool(
        config.getInt(DFS_CLIENT_DEAD_NODE_DETECTION_RPC_THREADS_KEY, DFS_CLIENT_DEAD_NODE_DETECTION_RPC_THREADS_DEFAULT),
        new Daemon.DaemonFactory());

    scheduleSuspectNodeIntervalMs = configuration.getLong("dfs.client.deadnode.detection.probe.suspectnode.interval.ms", 300000); // 5 mins by default
    limitOfNodeProbeChecks = configuration.getInt("dfs.client.deadnode.detection.check.node.limit.tries", 6); // 6 number of checks by default
    probeConnectionTimeoutMs = configuration.getLong(DFS_CLIENT_DEAD_NODE_DETECTION_PROBE_CONNECTION_TIMEOUT_MS_KEY,
        DFS_CLIENT_DEAD_NODE_DETECTION_PROBE_CONNECTION_TIMEOUT_MS_DEFAULT); // 20 seconds by default
    jitter = configuration.getDouble("dfs.client.deadnode.detection.check.time.factor", 2);
    LOG.info("Start scheduled dead node detector for DFSClient {}. Scheduled interval {}",
        name, scheduleSuspectNodeIntervalMs);
    random = new Random();
  }

  /**
   * Activate this detection mechanism and allow the host to call through this instance
   */
  public void start() {
    startScheduler();
  }

  /**
   * Add suspect node to detector's collection to probe
   */
  public synchronized void addNodeToDetect(DFSInputStream dfsInputStream,
                                           DatanodeInfo datanodeInfo) {

    // Runs under the detector lock, so two streams reporting the same node create only one check;
    // repeated reports only log.
    DatanodeCheck datanodeCheck = deadNode.get(datanodeInfo);
    if (datanodeCheck == null) {
      LOG.info("Creating new datanode to check: {}", datanodeInfo);
      datanodeCheck = new DatanodeCheck(datanodeInfo, 0);

      // numberOfChecks is 0 here, so the node is first probed one interval from now.
      calculateAndSetNextTimeCheck(datanodeCheck);

      // offer refuses when the queue is full or already holds this datanode. The node is then not
      // put in the dead node map either, so isDeadNode stays false for it.
      if (!suspectNodeQueue.offer(datanodeCheck)) {
        LOG.warn("Datanode: {} has not been added to check, current queue size: {}",
            datanodeInfo, suspectNodeQueue.size());
      } else {
        deadNode.put(datanodeInfo, datanodeCheck);
        LOG.info("Datanode: {} has been added to check, current queue size: {}",
            datanodeInfo, suspectNodeQueue.size());
      }
    }
    LOG.info("Client: {} stream has found suspect datanode: {}", dfsInputStream.dfsClient,
        datanodeInfo);
  }

  /**
   * Return true if the datanode is in the dead nodes collection. Otherwise return false.
   */
  public boolean isDeadNode(DatanodeInfo datanodeInfo) {
    return deadNode.containsKey(datanodeInfo);
  }

  /**
   * Get the datanodes currently held in the dead node collection
   *
   * @return return set of detected dead nodes
   */
  public Set<DatanodeInfo> clearAndGetDetectedDeadNodes() {
    // Returns the live key view of the concurrent map, so later additions and removals show
    // through it.
    return deadNode.keySet();
  }

  /**
   * Remove the datanode from the scheduled list and the dead node collection
   *
   * @param dfsInputStream - instance of the current client stream
   * @param datanodeInfo   - datanode as an instance of hdfs class
   */
  public synchronized void removeNodeFromDeadNodeDetector(DFSInputStream dfsInputStream,
                                                          DatanodeInfo datanodeInfo) {
    if (datanodeInfo == null) {
      LOG.warn("Attempt to remove null datanode info from deadnode collection");
      return;
    }
    try {
      // For an untracked node get returns null, and remove returns false for null.
      if (suspectNodeQueue.remove(deadNode.get(datanodeInfo))) {
        LOG.info("Client: {} stream has removed datanode {} from suspect node queue", dfsInputStream.dfsClient,
            datanodeInfo);
      }
      if (deadNode.remove(datanodeInfo) != null) {
        LOG.info("Client: {} stream has removed datanode {} from deadnode collection", dfsInputStream.dfsClient,
            datanodeInfo);
      }
    } catch (NullPointerException e) {
      LOG.debug("Datanode {} is not existing in deadnode collection", datanodeInfo);
    }
  }

  public void shutdown() {
    poolShutdownAndAwaitTermination(probingExecutorService);
    poolShutdownAndAwaitTermination(scheduledExecutorService);
  }

  @VisibleForTesting
  public int getSuspectNodeSize() {
    return suspectNodeQueue.size();
  }

  @VisibleForTesting
  public ExecutorService getScheduledExecutorService() {
    return scheduledExecutorService;
  }

  @VisibleForTesting
  public ExecutorService getProbingExecutorService() {
    return probingExecutorService;
  }

  /**
   * Calculates the next check time for the datanode. The first check is scheduled one interval from now;
   * later checks start from the previous check time. On top of that a delay is added:
   * interval * round((1 + random(0..1)) * jitter * numberOfChecks),
   * so the delay grows with each check and is spread randomly, which keeps nodes observed at the same time
   * from being checked at equal times.
   *
   * @param datanodeCheck - datanode with number of checks
   */
  @VisibleForTesting
  public DatanodeCheck calculateAndSetNextTimeCheck(DatanodeCheck datanodeCheck) {
    long nextCheckTime;
    if (datanodeCheck.getNumberOfChecks() == 0) {
      nextCheckTime = System.currentTimeMillis() + scheduleSuspectNodeIntervalMs;
    } else {
      // Later checks build on the previous scheduled time rather than the current clock, so the
      // delays accumulate.
      nextCheckTime = datanodeCheck.getNextCheckTime();
    }
    // The product is rounded, so each check adds a whole number of intervals. On the first check
    // numberOfChecks is 0, which gives 0 and a next check exactly one interval away. With jitter 2
    // after one check, (1 + r) * 2 * 1 lies in [2, 4) and rounds to 2, 3 or 4; with the default
    // 300000 ms interval that adds 600000 to 1200000 ms.
    long multiplicator = Math.round((random.nextDouble() + 1) * jitter * datanodeCheck.getNumberOfChecks());
    nextCheckTime += multiplicator * scheduleSuspectNodeIntervalMs;
    datanodeCheck.setNextCheckTime(nextCheckTime);
    LOG.debug("Datanode: {}, Multiplicator: {}, jitter: {}, Number of checks: {}",
        datanodeCheck, multiplicator, jitter, datanodeCheck.getNumberOfChecks());
    LOG.debug("Next time to check for DataNode: {} is {}", datanodeCheck.datanodeInfo, nextCheckTime);
    return datanodeCheck;
  }

  private void poolShutdownAndAwaitTermination(ExecutorService pool) {
    pool.shutdown(); // Disable new tasks from being submitted
    try {
      // Wait a while for existing tasks to terminate
      if (!pool.awaitTermination(probeConnectionTimeoutMs * 2, TimeUnit.MILLISECONDS)) {
        pool.shutdownNow(); // Cancel currently executing tasks

        // Wait a while for tasks to respond to being cancelled
        if (!pool.awaitTermination(probeConnectionTimeoutMs * 2, TimeUnit.MILLISECONDS))
          LOG.error("Pool {} did not terminate", pool.getClass());
      }
    } catch (InterruptedException ie) {
      pool.shutdownNow(); // (Re-)Cancel if current thread also interrupted
      // awaitTermination clears the interrupt flag when it throws; setting it again lets callers
      // still see the interrupt.
      Thread.currentThread().interrupt(); // Preserve interrupt status
    }
  }

  private synchronized void startScheduler() {
    // Runs at once, then one interval after each run ends. A run only selects due nodes and hands
    // probes to the probing pool, so it never waits on probes.
    scheduledExecutorService.scheduleWithFixedDelay(() -> {
      Set<DatanodeCheck> datanodeChecks = new HashSet<>();
      long currentCheckTime = System.currentTimeMillis();
      while (!suspectNodeQueue.isEmpty()) {
        // peek can still return null if the queue is emptied after the isEmpty check, hence the
        // null test below.
        DatanodeCheck datanodeCheck = suspectNodeQueue.peek();
        if (datanodeCheck != null && datanodeCheck.nextCheckTime <= currentCheckTime) {
          // The queue is ordered by next check time, so the first check not yet due ends the scan.
          // Polled checks leave the queue but stay in the dead node map while being probed, so
          // isDeadNode keeps reporting them.
          datanodeChecks.add(suspectNodeQueue.poll());
          LOG.debug("Add Datanode to probe: {}", datanodeCheck.datanodeInfo);
        } else {
          if (datanodeCheck != null) {
            LOG.debug("Queue size: {}. Latest check time: {}. Current time: {}", suspectNodeQueue.size(),
                datanodeCheck.nextCheckTime, currentCheckTime);
          }
          break;
        }
      }

      for (DatanodeCheck datanodeCheck : datanodeChecks) {
        CompletableFuture.supplyAsync(
                () -> isNodeDead(datanodeCheck),
                probingExecutorService)
            .exceptionally(ex -> {
              LOG.warn("Exception in establishing/closing connection with data node {}, message {}",
                  datanodeCheck.datanodeInfo, ex.getMessage());
              // Any exception escaping the probe counts as a dead result, so the node is
              // rescheduled or dropped by the usual rules.
              return true;
            })
            .thenApplyAsync(result -> actualizedClientDeadNode(result, datanodeCheck))
            .exceptionally(ex -> {
              LOG.warn("Exception in actualizing dead node state {}, message {}", datanodeCheck.datanodeInfo, ex.getMessage());
              return true;
            });
      }
    }, 0, scheduleSuspectNodeIntervalMs, TimeUnit.MILLISECONDS);
  }


  private boolean actualizedClientDeadNode(boolean isNodeDead, DatanodeCheck datanodeCheck) {
    DatanodeInfo datanodeInfo = datanodeCheck.datanodeInfo;
    try {
      // numberOfChecks was already incremented by the probe. With the default limit of 6, a
      // tracked node that keeps failing is dropped after its seventh probe. Both branches act only
      // while the node is still in the dead node map, so a node removed during its probe stays out.
      if (deadNode.get(datanodeInfo) != null && (!isNodeDead || datanodeCheck.numberOfChecks > limitOfNodeProbeChecks)) {
        // the node responded or has exceeded the limit of checks, so stop tracking it
        suspectNodeQueue.remove(datanodeCheck);
        deadNode.remove(datanodeInfo);
      } else if (isNodeDead && deadNode.containsKey(datanodeInfo)) {
        // if node is not responsive, schedule it to next check
        // we need to recalculate and set up a new time again for this datanode, in order to prevent the collision
        // of equal times when two different streams observe the same node
        DatanodeCheck scheduledDatanodeCheck = calculateAndSetNextTimeCheck(datanodeCheck);
        // Blocks for up to one interval while the queue is full. A timeout arrives as
        // InterruptedException and is logged below.
        suspectNodeQueue.put(scheduledDatanodeCheck, scheduleSuspectNodeIntervalMs, TimeUnit.MILLISECONDS);
        deadNode.put(datanodeCheck.datanodeInfo, scheduledDatanodeCheck);
      }
    } catch (InterruptedException e) {
      LOG.warn("Datanode: {} has not been added/removed after probing: {}", datanodeCheck.getDatanodeInfo(), e.getMessage());
    }

    return isNodeDead;
  }

  private boolean isNodeDead(DatanodeCheck datanodeCheck) {
    boolean isNodeDead = false;
    LOG.info("Check node: {}", datanodeCheck.datanodeInfo);
    try {
      final ClientDatanodeProtocol proxy = DFSUtilClient.createClientDatanodeProtocolProxy(datanodeCheck.datanodeInfo,
          config, config.getInt(DFS_CLIENT_SOCKET_TIMEOUT_KEY, HdfsConstants.READ_TIMEOUT), true);

      // The call runs on its own thread, so get below stops waiting at the probe timeout; the proxy
      // is stopped once the call ends either way.
      CompletableFuture<DatanodeLocalInfo> datanodeLocalInfoFuture
          = CompletableFuture.supplyAsync(() -> {
        try {
          return proxy.getDatanodeInfo();
        } catch (IOException e) {
          // Supplier cannot throw checked exceptions. get rethrows this wrapped in
          // ExecutionException, and the catch below counts it as a failed probe.
          throw new RuntimeException(e);
        }
      }, runnable -> new Daemon(runnable).start()).whenComplete((info, e) -> RPC.stopProxy(proxy));
      datanodeLocalInfoFuture.get(probeConnectionTimeoutMs, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      LOG.warn("Probe failed, datanode {} is not responding. ", datanodeCheck.datanodeInfo);
      isNodeDead = true;
    } finally {
      // Counted whether or not the node answered; the count drives both the check limit and the
      // growing delay.
      datanodeCheck.incrementNumberOfChecks();
    }
    return isNodeDead;
  }

  /**
   * Probing state of a single datanode: the datanode itself, the time of its next check
   * and how many times it has been checked.
   */
  public static class DatanodeCheck implements Comparable<DatanodeCheck> {

    private final DatanodeInfo datanodeInfo;

    private long nextCheckTime;

    private int numberOfChecks;

    public DatanodeCheck(DatanodeInfo datanodeInfo, int numberOfChecks) {
      this.datanodeInfo = datanodeInfo;
      this.numberOfChecks = numberOfChecks;
    }

    @Override
    public String toString() {
      return "DatanodeCheck{" +
          "datanodeInfo=" + datanodeInfo +
          ", nextCheckTime=" + nextCheckTime +
          ", numberOfChecks=" + numberOfChecks +
          '}';
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }
      DatanodeCheck that = (DatanodeCheck) obj;
      // Equality ignores check time and count. Through offer the queue therefore holds at most one
      // check per datanode, and remove finds a check whatever its schedule.
      return Objects.equals(datanodeInfo, that.datanodeInfo);
    }

    @Override
    public int compareTo(DatanodeCheck datanodeCheck) {
      // Ordering uses only nextCheckTime, while equality uses only the datanode. So nextCheckTime
      // may change only while the check is outside the queue; the callers set it before offer and
      // after poll.
      return Long.compare(this.getNextCheckTime(), datanodeCheck.getNextCheckTime());
    }

    @Override
    public int hashCode() {
      return Objects.hash(datanodeInfo);
    }

    public DatanodeInfo getDatanodeInfo() {
      return datanodeInfo;
    }

    public long getNextCheckTime() {
      return nextCheckTime;
    }

    public void setNextCheckTime(long nextCheckTime) {
      this.nextCheckTime = nextCheckTime;
    }

    public int getNumberOfChecks() {
      return numberOfChecks;
    }

    public void incrementNumberOfChecks() {
      this.numberOfChecks++;
    }
  }


  public static class UniquePriorityBlockingBoundQueue<E extends Comparable<? extends E>> {

    private final PriorityQueue<E> priorityQueue;
    private final ReentrantLock reentrantLock;
    private final Set<E> elementSet;
    private final int capacity;
    private final Condition notEmpty;
    private final Condition notFull;

    public UniquePriorityBlockingBoundQueue(int capacity) {
      // The capacity is also the initial heap size. PriorityQueue rejects values below 1 with
      // IllegalArgumentException, so a queue size limit of 0 fails here.
      this.priorityQueue = new PriorityQueue<>(capacity);
      this.reentrantLock = new ReentrantLock();
      this.elementSet = new HashSet<>();
      this.capacity = capacity;
      this.notEmpty = reentrantLock.newCondition();
      this.notFull = reentrantLock.newCondition();
    }

    /**
     * The offer method should be emphasized here,
     * its usage presumed to avoid blocking when adding an element to a particular queue
     *
     * @param element the element to add. If element doesn't meet the capacity requirement or queue has element it
     *                just ignores the offer
     * @return true if element was added. Otherwise - false
     * @throws NullPointerException if element was null
     */
    public boolean offer(E element) throws NullPointerException {
      Objects.requireNonNull(element);
      reentrantLock.lock();
      try {
        if (priorityQueue.size() >= capacity) {
          return false;
        }
        // Duplicates are found through the element's equals and hashCode, which for DatanodeCheck
        // means the datanode alone.
        if (elementSet.contains(element)) {
          return false;
        }
        boolean isAdded = priorityQueue.offer(element);
        if (isAdded) {
          elementSet.add(element);
          notEmpty.signal();
        }
        return isAdded;
      } finally {
        reentrantLock.unlock();
      }
    }

    public void put(E element, long timeout, TimeUnit timeUnit) throws InterruptedException {
      if (element == null) {
        // skip element
        return;
      }
      reentrantLock.lockInterruptibly();
      try {
        // The loop tolerates spurious wakeups; await returns false once the timeout passes with
        // the queue still full.
        while (priorityQueue.size() >= capacity) {
          if (!notFull.await(timeout, timeUnit)) {
            throw new InterruptedException("Queue is full, couldn't add an element");
          }
        }
        // Unlike offer, no duplicate check is made here.
        boolean isAdded = priorityQueue.offer(element);
        if (isAdded) {
          elementSet.add(element);
          notEmpty.signal();
        }
      } finally {
        reentrantLock.unlock();
      }
    }

    public E poll() {
      reentrantLock.lock();
      try {
        E element = priorityQueue.poll();
        if (element != null) {
          elementSet.remove(element);
          notFull.signal();
        }
        return element;
      } finally {
        reentrantLock.unlock();
      }
    }

    public E take() throws InterruptedException {
      reentrantLock.lockInterruptibly();
      try {
        while (priorityQueue.isEmpty()) {
          notEmpty.await();
        }
        E element = priorityQueue.poll();
        if (element != null) {
          elementSet.remove(element);
          notFull.signal();
        }
        return element;
      } finally {
        reentrantLock.unlock();
      }
    }

    public boolean remove(E element) {
      if (element == null) {
        return false;
      }
      reentrantLock.lock();
      try {
        // Matches by equals with a linear scan over the heap.
        boolean isRemovedFromQueue = priorityQueue.remove(element);
        if (isRemovedFromQueue) {
          elementSet.remove(element);
          notFull.signal();
        }
        return isRemovedFromQueue;
      } finally {
        reentrantLock.unlock();
      }
    }

    public E peek() {
      reentrantLock.lock();
      try {
        return priorityQueue.peek();
      } finally {
        reentrantLock.unlock();
      }
    }

    public int size() {
      return priorityQueue.size();
    }

    public boolean isEmpty() {
      return size() == 0;
    }
  }


}
