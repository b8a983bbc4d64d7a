// Part of the working broker replacement on Apache ActiveMQ: a broker and its figures.
package com.ibm.micro.admin;

import com.ibm.micro.admin.bridge.Bridge;

public interface Broker {

  String getName() throws AdminException;

  /** @return the time since the broker started, in milliseconds */
  long getUptime() throws AdminException;

  String getVersion() throws AdminException;

  long getBytesReceived() throws AdminException;

  long getBytesSent() throws AdminException;

  long getMessagesReceived() throws AdminException;

  long getMessagesSent() throws AdminException;

  MessagingEngine getMessagingEngine() throws AdminException;

  Bridge getBridge() throws AdminException;

  Communications getCommunications() throws AdminException;

  Persistence getPersistence() throws AdminException;
}
