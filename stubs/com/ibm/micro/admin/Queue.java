// Part of the working broker replacement on Apache ActiveMQ: one queue of a LocalBroker, over an ActiveMQ destination.
package com.ibm.micro.admin;

import org.apache.activemq.broker.region.Destination;

public class Queue {
  private final BrokerDefinition definition;
  private final Destination destination;

  Queue(BrokerDefinition definition, Destination destination) {
    this.definition = definition;
    this.destination = destination;
  }

  public String getName() {
    return destination.getName();
  }

  /** @return the number of messages waiting */
  public int getCurrentDepth() {
    return (int) destination.getDestinationStatistics().getMessages().getCount();
  }

  public int getConsumerCount() {
    return destination.getConsumers().size();
  }

  /** @return -1 while queue expiry is off, else the time an inactive queue is kept, in milliseconds */
  public long getExpiryTimeRemaining() {
    return definition.getQueuingDefinition().isQueueExpiryEnabled() ? destination.getInactiveTimeoutBeforeGC() : -1;
  }

  public String getLifecycle() {
    return destination.getActiveMQDestination().isTemporary() ? "temporary" : "dynamic";
  }

  public int getMaximumDepth() {
    return definition.getQueuingDefinition().getMaximumDepthDefault();
  }

  public int getMaximumMessageSize() {
    return definition.getMaximumMessageSize();
  }
}
