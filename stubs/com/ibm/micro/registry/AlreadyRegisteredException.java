// Part of the working broker replacement on Apache ActiveMQ: a name was registered twice.
package com.ibm.micro.registry;

public class AlreadyRegisteredException extends RegistryException {
  private static final long serialVersionUID = 1L;

  public AlreadyRegisteredException(String name) {
    super(name + " is already registered");
  }
}
