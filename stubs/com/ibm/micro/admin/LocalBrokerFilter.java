// Part of the working broker replacement on Apache ActiveMQ: the plugin of a LocalBroker. It counts the messages and bytes that
// clients send and receive, notes each connection's last activity, and has the access controller
// check every publish, send, subscribe and consume of a client of an MQTT listener.
package com.ibm.micro.admin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.Subject;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.Connection;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.ConsumerBrokerExchange;
import org.apache.activemq.broker.ProducerBrokerExchange;
import org.apache.activemq.broker.region.Subscription;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ConnectionInfo;
import org.apache.activemq.command.ConsumerInfo;
import org.apache.activemq.command.Message;
import org.apache.activemq.command.MessageAck;
import org.apache.activemq.command.MessageDispatch;
import org.apache.activemq.transport.mqtt.MQTTProtocolSupport;

import com.ibm.mqttdirect.security.access.ClientAccessControllerFactory;
import com.ibm.mqttdirect.security.access.IClientAccessController;
import com.sun.security.auth.UserPrincipal;

/**
 * Wraps the next ActiveMQ broker to count traffic, note each connection's last activity and check
 * access; a send is counted only after the wrapped send returns, so a rejected or failed one is
 * not.
 */
class LocalBrokerFilter extends BrokerFilter {
  final AtomicLong bytesReceived = new AtomicLong();
  final AtomicLong bytesSent = new AtomicLong();
  final AtomicLong messagesReceived = new AtomicLong();
  final AtomicLong messagesSent = new AtomicLong();
  private final Map<Connection, Long> lastActivity = new ConcurrentHashMap<Connection, Long>();
  private final LocalBroker broker;
  private IClientAccessController controller;

  LocalBrokerFilter(Broker next, LocalBroker broker) {
    super(next);
    this.broker = broker;
  }

  /** @return the time of the connection's last message, or null */
  Long getLastActivity(Connection connection) {
    return lastActivity.get(connection);
  }

  @Override
  public void start() throws Exception {
    controller = ClientAccessControllerFactory.createClientAccessController();
    super.start();
  }

  @Override
  public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception {
    super.addConnection(context, info);
    lastActivity.put(context.getConnection(), System.currentTimeMillis());
  }

  @Override
  public void removeConnection(ConnectionContext context, ConnectionInfo info, Throwable error) throws Exception {
    lastActivity.remove(context.getConnection());
    super.removeConnection(context, info, error);
  }

  @Override
  public void send(ProducerBrokerExchange exchange, Message message) throws Exception {
    ConnectionContext context = exchange.getConnectionContext();
    checkAccess(context, message.getDestination(), true);
    super.send(exchange, message);
    messagesReceived.incrementAndGet();
    bytesReceived.addAndGet(message.getSize());
    // computeIfPresent never re-adds a connection that removeConnection has dropped.
    lastActivity.computeIfPresent(context.getConnection(), (connection, time) -> System.currentTimeMillis());
  }

  @Override
  public Subscription addConsumer(ConnectionContext context, ConsumerInfo info) throws Exception {
    checkAccess(context, info.getDestination(), false);
    return super.addConsumer(context, info);
  }

  @Override
  public void acknowledge(ConsumerBrokerExchange exchange, MessageAck ack) throws Exception {
    super.acknowledge(exchange, ack);
    lastActivity.computeIfPresent(exchange.getConnectionContext().getConnection(), (connection, time) -> System.currentTimeMillis());
  }

  @Override
  public void postProcessDispatch(MessageDispatch dispatch) {
    super.postProcessDispatch(dispatch);
    if (dispatch.getMessage() != null) {
      messagesSent.incrementAndGet();
      bytesSent.addAndGet(dispatch.getMessage().getSize());
    }
  }

  /**
   * Asks the access controller about a client of an MQTT listener: operation 0 queue consume, 1
   * queue send, 2 topic subscribe, 3 topic publish; the subject holds the client's user name.
   */
  private void checkAccess(ConnectionContext context, ActiveMQDestination destination, boolean write) throws Exception {
    // Checks are skipped before start and for connections not on a tracked MQTT listener.
    if (controller == null || !broker.getCommunications().isClientListener(context.getConnector())) {
      return;
    }
    Subject subject = new Subject();
    if (context.getUserName() != null) {
      subject.getPrincipals().add(new UserPrincipal(context.getUserName()));
    }
    String name = MQTTProtocolSupport.convertActiveMQToMQTT(destination.getPhysicalName());
    // A topic publish gives 2 + 1 = 3, and a queue consume gives 0.
    int operation = (destination.isQueue() ? 0 : 2) + (write ? 1 : 0);
    if (!controller.isOk(subject, name, operation)) {
      throw new SecurityException("User " + context.getUserName() + " is not authorized for operation " + operation + " on " + name);
    }
  }
}
