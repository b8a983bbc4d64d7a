// Part of the working broker replacement on Apache ActiveMQ: a pipe of the bridge; while it runs, each outbound flow forwards its
// messages to the remote broker.
package com.ibm.micro.admin.bridge;

import java.util.ArrayList;
import java.util.List;

public class Pipe {
  private final Bridge bridge;
  private final PipeDefinition definition;
  private final List<Flow> flows = new ArrayList<Flow>();

  Pipe(Bridge bridge, PipeDefinition definition) {
    this.bridge = bridge;
    this.definition = definition;
  }

  Bridge getBridge() {
    return bridge;
  }

  public String getName() {
    return definition.getName();
  }

  public PipeDefinition getDefinition() {
    return definition;
  }

  /** @return true while every flow is forwarding or retrying its connection */
  public synchronized boolean isRunning() {
    return !flows.isEmpty() && flows.stream().allMatch(Flow::isAlive);
  }

  /** @return true while every flow is connected to the remote broker */
  public synchronized boolean isConnected() {
    return !flows.isEmpty() && flows.stream().allMatch(Flow::isConnected);
  }

  /** Starts a flow for each outbound flow definition; a pipe some of whose flows ended starts anew. */
  public synchronized void start() {
    if (isRunning()) {
      return;
    }
    stop();
    for (FlowDefinition flowDefinition : definition.getOutboundFlows()) {
      Flow flow = new Flow(this, flowDefinition);
      flows.add(flow);
      flow.start();
    }
  }

  public synchronized void stop() {
    for (Flow flow : flows) {
      flow.shutdown();
    }
    flows.clear();
  }
}
