/*
 * Runs a two-datanode MiniDFSCluster and writes a two-replica file. It hands both replica
 * locations of the first block, from one open DFSInputStream, to a ScheduledDeadNodeDetector. It
 * then stops the second datanode and prints, once a second, whether each node counts as dead and
 * what dead set the detector returns. The detector is started before any node is reported, and it
 * is shut down before the cluster in the finally block.
 */
package org.apache.hadoop.hdfs;

import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;

/**
 * Example of a DFS client's part: its stream reports both replicas' datanodes to the detector,
 * one datanode stops, and the detector's view is printed each interval. An in-process
 * MiniDFSCluster stands in for a real HDFS cluster.
 */
public class ScheduledDeadNodeDetectorExample {

  public static void main(String[] args) throws Exception {
    Configuration conf = new HdfsConfiguration();
    // Suspects are probed every second with a two-second connect timeout and dropped after two
    // tries, and IPC connection attempts are not retried.
    conf.setLong("dfs.client.deadnode.detection.probe.suspectnode.interval.ms", 1000);
    conf.setLong("dfs.client.deadnode.detection.probe.connection.timeout.ms", 2000);
    conf.setInt("dfs.client.deadnode.detection.check.node.limit.tries", 2);
    conf.setInt("ipc.client.connect.max.retries", 0);
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(2).build();
    NodeDetector detector = new ScheduledDeadNodeDetector("example", conf);
    try {
      cluster.waitActive();
      Path file = new Path("/example");
      DFSTestUtil.createFile(cluster.getFileSystem(), file, 1024, (short) 2, 0L);
      DFSClient client = cluster.getFileSystem().getClient();
      try (DFSInputStream in = client.open(file.toString())) {
        DatanodeInfo[] datanodes = in.getAllBlocks().get(0).getLocations();
        detector.start();
        for (DatanodeInfo datanode : datanodes) {
          detector.addNodeToDetect(in, datanode);
        }
        // Only the second replica's datanode is stopped, so the first one can still answer probes.
        cluster.stopDataNode(datanodes[1].getXferAddr());
        System.out.println("Stopped datanode " + datanodes[1].getXferAddr());
        // Makes at most 31 passes and stops early once the detector returns an empty dead set.
        for (int second = 0; second <= 30 && !detector.clearAndGetDetectedDeadNodes().isEmpty(); second++) {
          System.out.printf("%2ds: %s dead %b, %s dead %b, dead set %s%n", second,
              datanodes[0].getXferAddr(), detector.isDeadNode(datanodes[0]),
              datanodes[1].getXferAddr(), detector.isDeadNode(datanodes[1]),
              detector.clearAndGetDetectedDeadNodes().stream().map(DatanodeInfo::getXferAddr)
                  .collect(Collectors.toList()));
          Thread.sleep(1000);
        }
        System.out.println("Dead set at the end: " + detector.clearAndGetDetectedDeadNodes());
      }
    } finally {
      detector.shutdown();
      cluster.shutdown();
    }
  }
}
