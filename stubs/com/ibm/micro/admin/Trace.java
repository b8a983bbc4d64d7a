// Part of the working broker replacement on Apache ActiveMQ: the broker's trace level, kept for whoever asks.
package com.ibm.micro.admin;

public class Trace {
  private byte level;

  public byte getTraceLevel() {
    return level;
  }

  public void setTraceLevel(byte level) {
    this.level = level;
  }
}
