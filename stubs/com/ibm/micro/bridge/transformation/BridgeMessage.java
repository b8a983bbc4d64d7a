// Part of the working broker replacement on Apache ActiveMQ: a message on its way through a bridge flow.
package com.ibm.micro.bridge.transformation;

import javax.jms.Message;

public class BridgeMessage {
  private final Message message;

  public BridgeMessage(Message message) {
    this.message = message;
  }

  public Message getMessage() {
    return message;
  }
}
