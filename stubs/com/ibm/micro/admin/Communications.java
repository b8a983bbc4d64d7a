// Part of the working broker replacement on Apache ActiveMQ: the listeners of a LocalBroker: its in-JVM listener and one per
// MQTT connector.
package com.ibm.micro.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.Connector;
import org.apache.activemq.broker.TransportConnector;

import com.ibm.micro.eventlog.LogManager;

/**
 * Tracks the MQTT connectors it adds, with their quiesce timeouts; getListeners reports any other
 * transport connector of the service as an MQTTLocalListener.
 */
public class Communications {
  private final LocalBroker broker;
  /** The MQTT connectors, with their quiesce timeouts. */
  private final Map<TransportConnector, Integer> listeners = new ConcurrentHashMap<TransportConnector, Integer>();

  Communications(LocalBroker broker) {
    this.broker = broker;
  }

  void clear() {
    listeners.clear();
  }

  void addListener(TransportConnector connector, int quiesceTimeout) {
    listeners.put(connector, quiesceTimeout);
  }

  boolean isClientListener(Connector connector) {
    return connector != null && listeners.containsKey(connector);
  }

  int getQuiesceTimeout() {
    // The largest timeout of all listeners, or 0 when there are none.
    return listeners.values().stream().mapToInt(Integer::intValue).max().orElse(0);
  }

  boolean hasClients() {
    return listeners.keySet().stream().anyMatch(connector -> !connector.getConnections().isEmpty());
  }

  public Listener[] getListeners() throws AdminException {
    List<Listener> result = new ArrayList<Listener>();
    for (TransportConnector connector : broker.getService().getTransportConnectors()) {
      result.add(listeners.containsKey(connector) ? new Listener(broker, connector) : new MQTTLocalListener(broker, connector));
    }
    return result.toArray(new Listener[result.size()]);
  }

  public MQTTTCPListenerDefinition createMQTTTCPListenerDefinition(int port) {
    return new MQTTTCPListenerDefinition(port);
  }

  public MQTTTLSListenerDefinition createMQTTTLSListenerDefinition(int port) {
    return new MQTTTLSListenerDefinition(port);
  }

  public void addTCPListener(MQTTTCPListenerDefinition definition) throws AdminException {
    add("mqtt://0.0.0.0:" + definition.getPort(), null, definition.getQuiesceTimeout());
  }

  public void addTLSListener(MQTTTLSListenerDefinition definition) throws AdminException {
    add(definition.createTLSUri(definition.getPort()), definition, definition.getQuiesceTimeout());
  }

  private void add(String uri, TLSDefinition tls, int quiesceTimeout) throws AdminException {
    BrokerService service = broker.getService();
    try {
      if (tls != null) {
        // The SSL context is set on the whole service before the connector is added.
        service.setSslContext(tls.createSslContext());
      }
      TransportConnector connector = service.addConnector(uri);
      service.startTransportConnector(connector);
      listeners.put(connector, quiesceTimeout);
      LogManager.getInstance().log(LogManager.INFO, "Listener " + uri + " added to broker " + broker.getName(), null);
    }
    catch (Exception e) {
      LogManager.getInstance().log(LogManager.ERROR, "Listener " + uri + " could not be added to broker " + broker.getName(), e);
      throw new AdminException("Cannot add listener " + uri, e);
    }
  }

  void remove(TransportConnector connector) throws AdminException {
    try {
      connector.stop();
      broker.getService().removeConnector(connector);
      listeners.remove(connector);
      LogManager.getInstance().log(LogManager.INFO, "Listener " + connector.getUri() + " removed from broker " + broker.getName(), null);
    }
    catch (AdminException e) {
      throw e;
    }
    catch (Exception e) {
      throw new AdminException("Cannot remove listener " + connector.getUri(), e);
    }
  }
}
