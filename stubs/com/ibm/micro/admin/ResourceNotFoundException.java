// Part of the working broker replacement on Apache ActiveMQ: the named broker, pipe or client does not exist.
package com.ibm.micro.admin;

public class ResourceNotFoundException extends AdminException {
  private static final long serialVersionUID = 1L;

  public ResourceNotFoundException(String message) {
    super(message);
  }
}
