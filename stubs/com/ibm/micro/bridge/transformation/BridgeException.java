// Part of the working broker replacement on Apache ActiveMQ: a message could not be passed on by a bridge flow.
package com.ibm.micro.bridge.transformation;

public class BridgeException extends Exception {
  private static final long serialVersionUID = 1L;

  public BridgeException(String message, Throwable cause) {
    super(message, cause);
  }
}
