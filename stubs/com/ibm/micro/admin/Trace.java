// Part of the broker replacement on Apache ActiveMQ, plain here: takes the trace level, which ActiveMQ does not use.
package com.ibm.micro.admin;

public class Trace {
  private byte level;

  public void setTraceLevel(byte level) {
    this.level = level;
  }
}
