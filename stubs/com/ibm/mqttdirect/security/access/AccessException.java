// Part of the working broker replacement on Apache ActiveMQ: an access check could not be made.
package com.ibm.mqttdirect.security.access;

public class AccessException extends Exception {
  private static final long serialVersionUID = 1L;

  public AccessException(String message) {
    super(message);
  }
}
