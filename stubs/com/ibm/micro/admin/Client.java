// Part of the working broker replacement on Apache ActiveMQ: one connection of a listener, read from ActiveMQ's connection and
// subscription state.
package com.ibm.micro.admin;

import java.util.ArrayList;
import java.util.List;

import org.apache.activemq.broker.TransportConnection;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.broker.region.AbstractRegion;
import org.apache.activemq.broker.region.Region;
import org.apache.activemq.broker.region.RegionBroker;
import org.apache.activemq.broker.region.Subscription;
import org.apache.activemq.transport.mqtt.MQTTTransportFilter;

/**
 * Reads a connection's state from ActiveMQ on each call, and every getter except getName throws
 * ResourceNotFoundException once the connector no longer lists the connection.
 */
public class Client {
  private final LocalBroker broker;
  private final TransportConnector connector;
  private final TransportConnection connection;

  Client(LocalBroker broker, TransportConnector connector, TransportConnection connection) {
    this.broker = broker;
    this.connector = connector;
    this.connection = connection;
  }

  /** @throws ResourceNotFoundException once the connection has gone */
  private void checkConnected() throws ResourceNotFoundException {
    if (!connector.getConnections().contains(connection)) {
      throw new ResourceNotFoundException("Client " + getName() + " has disconnected");
    }
  }

  private List<Subscription> getSubscriptions() throws AdminException {
    checkConnected();
    RegionBroker regions = (RegionBroker) broker.getService().getRegionBroker();
    List<Subscription> result = new ArrayList<Subscription>();
    for (Region region : new Region[] { regions.getQueueRegion(), regions.getTopicRegion(), regions.getTempQueueRegion(), regions.getTempTopicRegion() }) {
      for (Subscription subscription : ((AbstractRegion) region).getSubscriptions().values()) {
        if (subscription.getContext().getConnection() == connection) {
          result.add(subscription);
        }
      }
    }
    return result;
  }

  /** @return the client id */
  public String getName() {
    return connection.getConnectionId();
  }

  public long getConnectionTime() throws AdminException {
    checkConnected();
    return connection.getConnectedTimestamp();
  }

  public long getLastActivityTime() throws AdminException {
    checkConnected();
    Long time = broker.getFilter().getLastActivity(connection);
    // With no recorded activity, the connect time is returned instead.
    return (time == null) ? connection.getConnectedTimestamp() : time;
  }

  public int getNumberOfInFlightMessages() throws AdminException {
    return getSubscriptions().stream().mapToInt(Subscription::getInFlightSize).sum();
  }

  public int getNumberOfQueuedMessages() throws AdminException {
    return getSubscriptions().stream().mapToInt(Subscription::getPendingQueueSize).sum();
  }

  public int getNumberOfSubscriptions() throws AdminException {
    return getSubscriptions().size();
  }

  public String getProtocol() throws AdminException {
    checkConnected();
    // Any transport without the MQTT filter is reported as OpenWire.
    return (connection.getTransport().narrow(MQTTTransportFilter.class) != null) ? "MQTT" : "OpenWire";
  }

  /** @return the version of the connection's wire format */
  public int getProtocolVersion() throws AdminException {
    checkConnected();
    MQTTTransportFilter mqtt = connection.getTransport().narrow(MQTTTransportFilter.class);
    return (mqtt != null) ? mqtt.getWireFormat().getVersion() : connection.getProtocolVersion();
  }
}
