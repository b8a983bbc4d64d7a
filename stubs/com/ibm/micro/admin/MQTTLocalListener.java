// Part of the working broker replacement on Apache ActiveMQ: the in-JVM listener vm://NAME of a LocalBroker.
package com.ibm.micro.admin;

import org.apache.activemq.broker.TransportConnector;

public class MQTTLocalListener extends Listener {

  MQTTLocalListener(LocalBroker broker, TransportConnector connector) {
    super(broker, connector);
  }
}
