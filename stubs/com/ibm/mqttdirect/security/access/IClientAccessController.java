// Part of the working broker replacement on Apache ActiveMQ: decides whether a client may use a destination.
package com.ibm.mqttdirect.security.access;

import javax.security.auth.Subject;

public interface IClientAccessController {

  /** @param operation 0 queue read, 1 queue write, 2 topic read, 3 topic write */
  boolean isOk(Subject clientSubject, String destination, int operation) throws AccessException;
}
