package org.apache.hadoop.hdfs;

import java.util.Set;

import org.apache.hadoop.hdfs.protocol.DatanodeInfo;

/**
 * Detector through which a DFS client tracks the datanodes its streams suspect to be dead.
 */
public interface NodeDetector {

  void start();

  void addNodeToDetect(DFSInputStream dfsInputStream, DatanodeInfo datanodeInfo);

  boolean isDeadNode(DatanodeInfo datanodeInfo);

  Set<DatanodeInfo> clearAndGetDetectedDeadNodes();

  void removeNodeFromDeadNodeDetector(DFSInputStream dfsInputStream, DatanodeInfo datanodeInfo);

  void shutdown();
}
