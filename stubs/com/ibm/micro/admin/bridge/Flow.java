// Part of the working broker replacement on Apache ActiveMQ: the thread of one outbound flow. It consumes the local source over
// vm://, passes each message through the flow's transformations and sends it to the target, in a
// local transaction, so a message that cannot be sent stays on the local broker. A refused or lost
// remote connection is retried as the bridge's connection policy says.
package com.ibm.micro.admin.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.transport.mqtt.MQTTProtocolSupport;

import com.ibm.micro.admin.transmissionControl.ConnectionPolicyDefinition;
import com.ibm.micro.bridge.transformation.AbstractTransformationFactory;
import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.bridge.transformation.BridgeMessage;
import com.ibm.micro.bridge.transformation.Transformation;
import com.ibm.micro.bridge.transformation.TransformationRegistry;
import com.ibm.micro.eventlog.LogManager;

/**
 * Each run builds the transformations once, then loops: it connects to the remote side when it has
 * no connection, and waits up to 500 ms for a local message. An exception listener sets lost, and
 * the next pass turns that into a failure. The first failure in a row fixes a retry deadline from
 * the policy; a negative duration means no deadline, and a successful connect clears it. For
 * example, with a duration of 60 and an interval of 30, tries come about 30 s apart, and a failure
 * 60 s after the first ends the flow. shutdown clears running, wakes the wait and joins for up to
 * 10 s.
 */
class Flow extends Thread {
  private final Pipe pipe;
  private final FlowDefinition definition;
  private final Object lock = new Object();
  private volatile boolean running = true;
  private volatile boolean connected;
  private volatile boolean lost;

  Flow(Pipe pipe, FlowDefinition definition) {
    super("bridge " + pipe.getName() + " " + definition.getName());
    setDaemon(true);
    this.pipe = pipe;
    this.definition = definition;
  }

  boolean isConnected() {
    return connected;
  }

  void shutdown() {
    running = false;
    synchronized (lock) {
      lock.notifyAll();
    }
    try {
      join(10000);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private List<Transformation> createTransformations() throws BridgeException {
    List<Transformation> result = new ArrayList<Transformation>();
    for (Map.Entry<String, Map<String, String>> entry : definition.getTransformations().entrySet()) {
      AbstractTransformationFactory factory = TransformationRegistry.INSTANCE.getTransformationFactory(entry.getKey());
      if (factory == null) {
        throw new BridgeException("No transformation factory " + entry.getKey(), null);
      }
      Transformation transformation = factory.getTransformation();
      transformation.getProperties().putAll(entry.getValue());
      transformation.initialise();
      result.add(transformation);
    }
    return result;
  }

  @Override
  public void run() {
    String name = "Pipe " + pipe.getName() + " flow " + definition.getName();
    Connection local = null;
    Connection remote = null;
    try {
      List<Transformation> transformations = createTransformations();
      local = new ActiveMQConnectionFactory("vm://" + pipe.getBridge().getBroker().getName() + "?create=false").createConnection();
      local.start();
      Session session = local.createSession(true, Session.SESSION_TRANSACTED);
      String source = definition.getSource();
      MessageConsumer consumer = session.createConsumer(definition.isSourceTopic()
          ? new ActiveMQTopic(MQTTProtocolSupport.convertMQTTToActiveMQ(source)) : new ActiveMQQueue(source));
      MessageProducer producer = null;
      long retryEnd = 0;
      while (running) {
        try {
          if (remote == null) {
            Context context = pipe.getDefinition().getContext();
            remote = ((ConnectionFactory) context.lookup(definition.getConnectionFactory())).createConnection();
            lost = false;
            remote.setExceptionListener(e -> lost = true);
            remote.start();
            producer = remote.createSession(false, Session.AUTO_ACKNOWLEDGE).createProducer((Destination) context.lookup(definition.getTarget()));
            connected = true;
            retryEnd = 0;
            LogManager.getInstance().log(LogManager.INFO, name + " connected", null);
          }
          if (lost) {
            throw new JMSException("The remote connection was lost");
          }
          Message message = consumer.receive(500);
          if (message != null) {
            BridgeMessage bridged = new BridgeMessage(message);
            for (Transformation transformation : transformations) {
              bridged = transformation.doTransformation(bridged);
            }
            producer.send(bridged.getMessage());
            session.commit();
          }
        }
        catch (Exception e) {
          session.rollback();
          close(remote);
          remote = null;
          if (connected) {
            connected = false;
            LogManager.getInstance().log(LogManager.WARNING, name + " lost its connection", e);
          }
          ConnectionPolicyDefinition policy = pipe.getBridge().createTransmissionControl().getConnectionPolicy();
          long now = System.currentTimeMillis();
          if (retryEnd == 0) {
            retryEnd = (policy.getConnectionRetryDuration() < 0) ? Long.MAX_VALUE : now + policy.getConnectionRetryDuration() * 1000L;
          }
          if (now >= retryEnd) {
            LogManager.getInstance().log(LogManager.ERROR, name + " stopped retrying its connection", e);
            break;
          }
          synchronized (lock) {
            if (running) {
              lock.wait(policy.getConnectionRetryInterval() * 1000L);
            }
          }
        }
      }
    }
    catch (Exception e) {
      if (running) {
        LogManager.getInstance().log(LogManager.ERROR, name + " failed", e);
      }
    }
    finally {
      connected = false;
      close(remote);
      close(local);
    }
  }

  private static void close(Connection connection) {
    try {
      if (connection != null) {
        connection.close();
      }
    }
    catch (JMSException e) {
      // already broken
    }
  }
}
