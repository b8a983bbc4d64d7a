// Part of the working broker replacement on Apache ActiveMQ: a registry refused a call.
package com.ibm.micro.registry;

public class RegistryException extends Exception {
  private static final long serialVersionUID = 1L;

  public RegistryException(String message) {
    super(message);
  }
}
