// Part of the working broker replacement on Apache ActiveMQ: a broker of this JVM, run as an ActiveMQ BrokerService.
package com.ibm.micro.admin;

import java.io.File;
import java.util.List;

import org.apache.activemq.ActiveMQConnectionMetaData;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.policy.PolicyEntry;
import org.apache.activemq.broker.region.policy.PolicyMap;
import org.apache.activemq.store.kahadb.KahaDBPersistenceAdapter;

import com.ibm.micro.admin.bridge.Bridge;
import com.ibm.micro.eventlog.LogManager;

public class LocalBroker implements Broker {
  private final BrokerDefinition definition;
  private final Communications communications = new Communications(this);
  private final Bridge bridge = new Bridge(this);
  private final Trace trace = new Trace();
  private BrokerService service;
  private LocalBrokerFilter filter;

  LocalBroker(BrokerDefinition definition) {
    this.definition = definition;
  }

  public BrokerDefinition getDefinition() {
    return definition;
  }

  public String getName() {
    return definition.getName();
  }

  /** @return the running ActiveMQ broker */
  synchronized BrokerService getService() throws AdminException {
    if (!isRunning()) {
      throw new AdminException("Broker " + getName() + " is not running");
    }
    return service;
  }

  LocalBrokerFilter getFilter() {
    return filter;
  }

  /**
   * Starts the broker with the in-JVM listener vm://NAME and a default listener on the
   * definition's port, or on its TLS port where the keystore password is known.
   */
  public synchronized void start() throws AdminException {
    if (isRunning()) {
      return;
    }
    try {
      BrokerService broker = new BrokerService();
      broker.setBrokerName(getName());
      broker.setDataDirectoryFile(new File(definition.getDataDirectory()));
      broker.setUseJmx(false);
      broker.setUseShutdownHook(false);
      if (definition.getPersistenceDefinition().getPersistenceType() == 0) {
        broker.setPersistent(false);
      } else {
        KahaDBPersistenceAdapter kahaDB = new KahaDBPersistenceAdapter();
        kahaDB.setDirectory(new File(definition.getDataDirectory(), "kahadb"));
        broker.setPersistenceAdapter(kahaDB);
      }
      if (definition.getQueuingDefinition().isQueueExpiryEnabled()) {
        PolicyEntry expiry = new PolicyEntry();
        expiry.setQueue(">");
        expiry.setGcInactiveDestinations(true);
        PolicyMap policies = new PolicyMap();
        policies.setPolicyEntries(List.of(expiry));
        broker.setDestinationPolicy(policies);
      }
      broker.setPlugins(new BrokerPlugin[] { next -> filter = new LocalBrokerFilter(next, this) });
      communications.clear();
      broker.addConnector("vm://" + getName());
      if (definition.getTLSPort() > 0 && definition.hasTLSKeystorePassword()) {
        broker.setSslContext(definition.createSslContext());
        communications.addListener(broker.addConnector(definition.createTLSUri(definition.getTLSPort())), 0);
      } else if (definition.getPort() > 0) {
        communications.addListener(broker.addConnector("mqtt://0.0.0.0:" + definition.getPort()), 0);
      }
      broker.start();
      broker.waitUntilStarted();
      service = broker;
      LogManager.getInstance().log(LogManager.INFO, "Broker " + getName() + " started", null);
    }
    catch (Exception e) {
      LogManager.getInstance().log(LogManager.ERROR, "Broker " + getName() + " failed to start", e);
      throw new AdminException("Cannot start broker " + getName(), e);
    }
  }

  public synchronized boolean isRunning() throws AdminException {
    return service != null && service.isStarted();
  }

  /**
   * Stops the bridge's pipes and the broker. To quiesce, it first waits, up to the longest quiesce
   * timeout of its listeners, for the clients of its MQTT listeners to leave.
   */
  public synchronized void stop(boolean quiesce) throws AdminException {
    if (service == null) {
      return;
    }
    bridge.stopPipes();
    try {
      long end = System.currentTimeMillis() + (quiesce ? communications.getQuiesceTimeout() : 0);
      while (System.currentTimeMillis() < end && communications.hasClients()) {
        Thread.sleep(100);
      }
      service.stop();
      service.waitUntilStopped();
      LogManager.getInstance().log(LogManager.INFO, "Broker " + getName() + " stopped", null);
    }
    catch (Exception e) {
      throw new AdminException("Cannot stop broker " + getName(), e);
    }
    finally {
      service = null;
    }
  }

  public long getUptime() throws AdminException {
    return getService().getUptimeMillis();
  }

  public String getVersion() {
    // In this stub the version is the version of the ActiveMQ library in use, where the real
    // broker reports its own product version.
    return ActiveMQConnectionMetaData.PROVIDER_VERSION;
  }

  public long getBytesReceived() throws AdminException {
    getService();
    return filter.bytesReceived.get();
  }

  public long getBytesSent() throws AdminException {
    getService();
    return filter.bytesSent.get();
  }

  public long getMessagesReceived() throws AdminException {
    getService();
    return filter.messagesReceived.get();
  }

  public long getMessagesSent() throws AdminException {
    getService();
    return filter.messagesSent.get();
  }

  public MessagingEngine getMessagingEngine() {
    return new MessagingEngine(this);
  }

  public Bridge getBridge() {
    return bridge;
  }

  public Communications getCommunications() {
    return communications;
  }

  public Persistence getPersistence() {
    return new Persistence(this);
  }

  public Trace getTrace() {
    return trace;
  }

  @Override
  public String toString() {
    return "LocalBroker[" + getName() + "]";
  }
}
