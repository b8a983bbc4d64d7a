// Part of the working broker replacement on Apache ActiveMQ: sends the broker's own events to each registered destination.
package com.ibm.micro.eventlog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogManager {
  public static final int INFO = 3;
  public static final int WARNING = 2;
  public static final int ERROR = 1;

  private static final LogManager INSTANCE = new LogManager();

  private final Map<String, LogDestination> destinations = new ConcurrentHashMap<String, LogDestination>();

  public static LogManager getInstance() {
    return INSTANCE;
  }

  /** Registers the destination under its name, replacing one of the same name. */
  public void serviceRegistered(LogDestination destination) {
    destinations.put(destination.getName(), destination);
  }

  public void log(int severity, String msg, Throwable t) {
    long now = System.currentTimeMillis();
    for (LogDestination destination : destinations.values()) {
      if (t == null) {
        destination.logMessage(severity, msg, now);
      } else {
        destination.logMessage(severity, msg, t, now);
      }
    }
  }
}
