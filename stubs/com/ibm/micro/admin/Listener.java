// Part of the working broker replacement on Apache ActiveMQ: one listener of a LocalBroker, over an ActiveMQ transport connector.
package com.ibm.micro.admin;

import java.util.ArrayList;
import java.util.List;

import org.apache.activemq.broker.TransportConnection;
import org.apache.activemq.broker.TransportConnector;

public class Listener {
  protected final LocalBroker broker;
  protected final TransportConnector connector;

  Listener(LocalBroker broker, TransportConnector connector) {
    this.broker = broker;
    this.connector = connector;
  }

  public String getName() {
    return connector.getUri().toString();
  }

  /** @return the URI scheme: mqtt, mqtt+ssl, or vm for the in-JVM listener */
  public String getType() {
    return connector.getUri().getScheme();
  }

  /** @return the connections the listener carries */
  public Client[] getClients() {
    List<Client> clients = new ArrayList<Client>();
    for (TransportConnection connection : connector.getConnections()) {
      clients.add(new Client(broker, connector, connection));
    }
    return clients.toArray(new Client[clients.size()]);
  }

  /** Stops the listener and removes it from the broker. */
  public void remove() throws AdminException {
    broker.getCommunications().remove(connector);
  }
}
