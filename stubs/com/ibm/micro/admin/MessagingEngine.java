// Part of the working broker replacement on Apache ActiveMQ: the queues of a LocalBroker.
package com.ibm.micro.admin;

import java.util.ArrayList;
import java.util.List;

import org.apache.activemq.broker.region.Destination;

public class MessagingEngine {
  private final LocalBroker broker;

  MessagingEngine(LocalBroker broker) {
    this.broker = broker;
  }

  /** @return the broker's queues, without ActiveMQ's own */
  public Queue[] getDynamicQueues() throws AdminException {
    List<Queue> queues = new ArrayList<Queue>();
    for (Destination destination : broker.getService().getRegionBroker().getDestinationMap().values()) {
      if (destination.getActiveMQDestination().isQueue() && !destination.getName().startsWith("ActiveMQ.")) {
        queues.add(new Queue(broker.getDefinition(), destination));
      }
    }
    return queues.toArray(new Queue[queues.size()]);
  }
}
