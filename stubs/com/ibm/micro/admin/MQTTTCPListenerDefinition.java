// Part of the working broker replacement on Apache ActiveMQ: a plain MQTT listener to add.
package com.ibm.micro.admin;

public class MQTTTCPListenerDefinition {
  private final int port;
  private int quiesceTimeout;

  MQTTTCPListenerDefinition(int port) {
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
