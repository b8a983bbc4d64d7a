// Part of the working broker replacement on Apache ActiveMQ: a TLS MQTT listener to add.
package com.ibm.micro.admin;

import java.util.Properties;

public class MQTTTLSListenerDefinition extends TLSDefinition {
  private final int port;
  private int quiesceTimeout;

  MQTTTLSListenerDefinition(int port) {
    super(new Properties());
    this.port = port;
  }

  public int getPort() {
    return port;
  }

  public int getQuiesceTimeout() {
    return quiesceTimeout;
  }

  public void setQuiesceTimeout(int timeout) {
    quiesceTimeout = timeout;
  }
}
