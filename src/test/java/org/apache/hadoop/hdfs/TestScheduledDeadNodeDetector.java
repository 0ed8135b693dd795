/*
 * Tests a scheduled dead-node detector against a one-datanode MiniDFSCluster and fake loopback
 * datanodes, and tests its bounded, unique priority queue on its own. The cluster, two input
 * streams on one file and the real datanode holding that file's block are built once in
 * startCluster, shared by every test, and released in stopCluster. Tests that start the detector
 * poll for the results of its background probes. The others call its methods without starting it,
 * so no probe races their assertions. The queue tests build checks by hand, and the next check
 * time of each sets its order.
 */
package org.apache.hadoop.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.ScheduledDeadNodeDetector.DatanodeCheck;
import org.apache.hadoop.hdfs.ScheduledDeadNodeDetector.UniquePriorityBlockingBoundQueue;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.test.GenericTestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestScheduledDeadNodeDetector {
  /**
   * Written into the suspect-node probe interval; testCalculateAndSetNextTimeCheck checks
   * scheduled times as multiples of it.
   */
  private static final long INTERVAL_MS = 300;
  /**
   * Caps how many times a node is probed; the first test expects the silent node to be scheduled
   * LIMIT_TRIES + 1 times.
   */
  private static final int LIMIT_TRIES = 2;

  private static Configuration conf;
  private static MiniDFSCluster cluster;
  private static DFSInputStream stream;
  private static DFSInputStream otherStream;
  private static DatanodeInfo liveNode;

  @BeforeClass
  public static void startCluster() throws Exception {
    conf = new HdfsConfiguration();
    conf.setLong("dfs.client.deadnode.detection.probe.suspectnode.interval.ms", INTERVAL_MS);
    conf.setLong("dfs.client.deadnode.detection.probe.connection.timeout.ms", 5000);
    conf.setInt("dfs.client.deadnode.detection.check.node.limit.tries", LIMIT_TRIES);
    // No IPC connect retries, so a refused connection to a fake node is not retried.
    conf.setInt("ipc.client.connect.max.retries", 0);
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    cluster.waitActive();
    Path file = new Path("/test");
    DFSTestUtil.createFile(cluster.getFileSystem(), file, 1024, (short) 1, 0L);
    stream = cluster.getFileSystem().getClient().open(file.toString());
    otherStream = cluster.getFileSystem().getClient().open(file.toString());
    // With one datanode and replication 1, the first location of the first block is the cluster's
    // only datanode.
    liveNode = stream.getAllBlocks().get(0).getLocations()[0];
  }

  @AfterClass
  public static void stopCluster() throws Exception {
    stream.close();
    otherStream.close();
    cluster.shutdown();
  }

  /** A datanode on a loopback port that nothing listens on. */
  private static DatanodeInfo silentNode() {
    return datanode(NetUtils.getFreeSocketPort());
  }

  private static DatanodeInfo datanode(int port) {
    // The port fills both the transfer and IPC ports and is built into the uuid, so nodes made
    // from different ports are told apart.
    return new DatanodeInfo.DatanodeInfoBuilder().setNodeID(
        new DatanodeID("127.0.0.1", "localhost", "node-" + port, port, 0, 0, port)).build();
  }

  private static DatanodeCheck check(DatanodeInfo datanodeInfo, long nextCheckTime) {
    DatanodeCheck datanodeCheck = new DatanodeCheck(datanodeInfo, 0);
    // The queue orders checks by this time alone, which lets the queue tests fix the order
    // directly.
    datanodeCheck.setNextCheckTime(nextCheckTime);
    return datanodeCheck;
  }

  @Test
  public void testProbeDropsAnsweringNodeAndReschedulesSilentNodeUntilLimit() throws Exception {
    DatanodeInfo silentNode = silentNode();
    // {numberOfChecks, nextCheckTime} each time the silent node is scheduled
    List<long[]> schedules = new CopyOnWriteArrayList<>();
    // Accepts connections but never answers, so only the probe timeout (5 s) ends its probe
    // before the 60 s socket timeout.
    ServerSocket hangingDatanode = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    DatanodeInfo hangingNode = datanode(hangingDatanode.getLocalPort());
    List<Integer> hangingSchedules = new CopyOnWriteArrayList<>();
    // Runs the real scheduling first and then records each reschedule per node, so the test can
    // count and compare them.
    NodeDetector detector = new ScheduledDeadNodeDetector("test", conf) {
      @Override
      public DatanodeCheck calculateAndSetNextTimeCheck(DatanodeCheck datanodeCheck) {
        super.calculateAndSetNextTimeCheck(datanodeCheck);
        if (datanodeCheck.getDatanodeInfo().equals(silentNode)) {
          schedules.add(new long[] {datanodeCheck.getNumberOfChecks(), datanodeCheck.getNextCheckTime()});
        } else if (datanodeCheck.getDatanodeInfo().equals(hangingNode)) {
          hangingSchedules.add(datanodeCheck.getNumberOfChecks());
        }
        return datanodeCheck;
      }
    };
    try {
      detector.start();
      // All three nodes are reported for one stream; the live node should leave the dead set after
      // its probe succeeds.
      detector.addNodeToDetect(stream, liveNode);
      detector.addNodeToDetect(stream, silentNode);
      detector.addNodeToDetect(stream, hangingNode);
      GenericTestUtils.waitFor(() -> !detector.isDeadNode(liveNode), 50, 30000);
      // Two schedules means the node was scheduled when it was reported and again after a failed
      // probe.
      GenericTestUtils.waitFor(() -> schedules.size() >= 2, 50, 30000);
      assertTrue(detector.isDeadNode(silentNode));
      // The second schedule follows one failed probe, so its check count is 1 and its time is
      // later than the first.
      assertEquals(1, schedules.get(1)[0]);
      assertTrue(schedules.get(1)[1] > schedules.get(0)[1]);

      // After LIMIT_TRIES failed probes, the silent node is expected to drop out of the dead set.
      GenericTestUtils.waitFor(() -> !detector.isDeadNode(silentNode), 50, 30000);
      // scheduled when reported and after each of its first LIMIT_TRIES probes
      assertEquals(LIMIT_TRIES + 1, schedules.size());
      // The hanging node is rescheduled only once its probe ends, which the 5000 ms probe timeout
      // forces.
      GenericTestUtils.waitFor(() -> hangingSchedules.size() >= 2, 50, 30000);
      assertTrue(detector.isDeadNode(hangingNode));
      // With the live and silent nodes already gone, removing the hanging node should leave no
      // detected dead nodes.
      detector.removeNodeFromDeadNodeDetector(stream, hangingNode);
      assertTrue(detector.clearAndGetDetectedDeadNodes().isEmpty());
    } finally {
      hangingDatanode.close();
      detector.shutdown();
    }
  }

  @Test
  public void testReportSuspect() {
    // Never started, so the results of addNodeToDetect can be read at once.
    ScheduledDeadNodeDetector detector = new ScheduledDeadNodeDetector("test", conf);
    DatanodeInfo silentNode = silentNode();
    detector.addNodeToDetect(stream, silentNode);
    assertTrue(detector.isDeadNode(silentNode));
    assertTrue(detector.clearAndGetDetectedDeadNodes().contains(silentNode));

    // Reporting the node again, and from a second stream, must still leave one suspect and one
    // dead node, because entries are unique per node.
    detector.addNodeToDetect(stream, silentNode);
    detector.addNodeToDetect(otherStream, silentNode);
    assertEquals(1, detector.getSuspectNodeSize());
    assertEquals(1, detector.clearAndGetDetectedDeadNodes().size());
    detector.shutdown();

    Configuration oneNodeConf = new Configuration(conf);
    // A queue limit of 1 means the second distinct node reported below finds no room.
    oneNodeConf.setInt("dfs.client.deadnode.detection.queue.size.limit", 1);
    detector = new ScheduledDeadNodeDetector("test", oneNodeConf);
    DatanodeInfo refusedNode = silentNode();
    detector.addNodeToDetect(stream, silentNode);
    detector.addNodeToDetect(stream, refusedNode);
    // A node refused by a full queue is expected not to be marked dead either.
    assertFalse(detector.isDeadNode(refusedNode));
    assertFalse(detector.clearAndGetDetectedDeadNodes().contains(refusedNode));
    detector.shutdown();
  }

  @Test
  public void testRemoveNode() {
    ScheduledDeadNodeDetector detector = new ScheduledDeadNodeDetector("test", conf);
    DatanodeInfo trackedNode = silentNode();
    DatanodeInfo removedNode = silentNode();
    detector.addNodeToDetect(stream, trackedNode);
    detector.addNodeToDetect(stream, removedNode);

    detector.removeNodeFromDeadNodeDetector(stream, removedNode);
    assertFalse(detector.isDeadNode(removedNode));
    assertEquals(1, detector.getSuspectNodeSize());

    // Neither a null node nor a second removal of the same node may disturb the tracked node.
    detector.removeNodeFromDeadNodeDetector(stream, null);
    detector.removeNodeFromDeadNodeDetector(stream, removedNode);
    assertTrue(detector.isDeadNode(trackedNode));
    assertEquals(1, detector.getSuspectNodeSize());
    assertEquals(1, detector.clearAndGetDetectedDeadNodes().size());
    detector.shutdown();
  }

  @Test
  public void testCalculateAndSetNextTimeCheck() {
    ScheduledDeadNodeDetector detector = new ScheduledDeadNodeDetector("test", conf);
    // Run 20 times because the growth checked below can take any of several values.
    for (int i = 0; i < 20; i++) {
      DatanodeCheck datanodeCheck = new DatanodeCheck(liveNode, 0);
      long before = System.currentTimeMillis();
      long first = detector.calculateAndSetNextTimeCheck(datanodeCheck).getNextCheckTime();
      // The first schedule lands one interval after the call, within the interval added to the
      // times read before and after it.
      assertTrue(first >= before + INTERVAL_MS && first <= System.currentTimeMillis() + INTERVAL_MS);

      datanodeCheck.incrementNumberOfChecks();
      // After one increment, the time moves 2, 3 or 4 intervals past the first: 600, 900 or 1200
      // ms when INTERVAL_MS is 300.
      long growth = detector.calculateAndSetNextTimeCheck(datanodeCheck).getNextCheckTime() - first;
      assertTrue("grew by " + growth, growth == 2 * INTERVAL_MS || growth == 3 * INTERVAL_MS
          || growth == 4 * INTERVAL_MS);
    }
    detector.shutdown();
  }

  @Test
  public void testShutdownEndsExecutors() {
    ScheduledDeadNodeDetector detector = new ScheduledDeadNodeDetector("test", conf);
    detector.start();
    detector.shutdown();
    // Shutdown of a started detector must have ended both executors by the time it returns.
    assertTrue(detector.getScheduledExecutorService().isTerminated());
    assertTrue(detector.getProbingExecutorService().isTerminated());
  }

  @Test
  public void testQueueOrdersByNextCheckTime() throws Exception {
    UniquePriorityBlockingBoundQueue<DatanodeCheck> queue = new UniquePriorityBlockingBoundQueue<>(3);
    DatanodeCheck late = check(silentNode(), 30);
    DatanodeCheck early = check(silentNode(), 10);
    DatanodeCheck middle = check(silentNode(), 20);
    queue.offer(late);
    queue.offer(early);
    queue.offer(middle);
    // Offered in the order 30, 10, 20, the checks come out as 10, 20, 30 from both poll and take,
    // and an empty queue polls null.
    assertSame(early, queue.poll());
    assertSame(middle, queue.take());
    assertSame(late, queue.poll());
    assertNull(queue.poll());
  }

  @Test
  public void testQueueOfferRefuses() {
    UniquePriorityBlockingBoundQueue<DatanodeCheck> queue = new UniquePriorityBlockingBoundQueue<>(2);
    DatanodeInfo datanodeInfo = silentNode();
    assertTrue(queue.offer(check(datanodeInfo, 10)));
    // The same node is refused even though there is room and its time differs, so uniqueness goes
    // by node and not by check.
    assertFalse(queue.offer(check(datanodeInfo, 20)));
    assertTrue(queue.offer(check(silentNode(), 20)));
    // A third distinct node is refused only because the capacity is 2.
    assertFalse(queue.offer(check(silentNode(), 30)));
    assertEquals(2, queue.size());
    try {
      queue.offer(null);
      fail("offer accepted null");
    } catch (NullPointerException expected) {
    }
  }

  @Test
  public void testQueuePutWaitsForRoom() throws Exception {
    UniquePriorityBlockingBoundQueue<DatanodeCheck> queue = new UniquePriorityBlockingBoundQueue<>(1);
    DatanodeCheck held = check(silentNode(), 10);
    DatanodeCheck waiting = check(silentNode(), 20);
    queue.offer(held);
    try {
      // A timed put into a full queue ends with InterruptedException when the wait runs out, not
      // by returning false.
      queue.put(waiting, 100, TimeUnit.MILLISECONDS);
      fail("put into a full queue did not time out");
    } catch (InterruptedException expected) {
    }

    Thread putter = new Thread(() -> {
      try {
        queue.put(waiting, 30, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // Wrapped because a Runnable body cannot throw the checked exception.
        throw new RuntimeException(e);
      }
    });
    putter.start();
    // Waits until the putter is blocked in its timed put, so the removal below has to wake it.
    GenericTestUtils.waitFor(() -> putter.getState() == Thread.State.TIMED_WAITING, 10, 30000);
    // Removing the only entry makes room; the join lets the blocked put finish before the poll.
    assertTrue(queue.remove(held));
    putter.join(30000);
    assertSame(waiting, queue.poll());
  }
}
