// Part of the working broker replacement on Apache ActiveMQ: a destination of the broker's log events.
package com.ibm.micro.eventlog;

public interface LogDestination {
  String TYPE = "LogDestination";

  /** @param severity 3 info, 2 warning, 1 error */
  void logMessage(int severity, String msg, long timeInMillis);

  void logMessage(int severity, String msg, Throwable t, long timeInMillis);

  String getName();
}
