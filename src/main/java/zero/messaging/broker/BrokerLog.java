/*
 * Passes the broker event log to a java.util.logging Logger through LogHelper, and serves as the
 * LogDestination that BrokerControl registers with LogManager. Both logMessage forms go through
 * mapSeverityToLevel, which maps the broker's integer severity to INFO, WARNING or SEVERE, and
 * mapSeverity returns that level's intValue.
 */
package zero.messaging.broker;

import com.ibm.micro.eventlog.LogDestination;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * Purpose: Proxy broker log through zero.core.logging.LogHelper
 */
public class BrokerLog implements LogDestination {
  private static final String CLASS_NAME = BrokerLog.class.getName();
  private static Logger logger = Logger.getLogger(CLASS_NAME);

  /**
   * @see com.ibm.micro.eventlog.LogDestination#logMessage(int, java.lang.String, long)
   */
  public void logMessage(int severity, String msg, long timeInMillis) {
    // Delegates with a null throwable, so both overloads share one mapping and output path.
    logMessage(severity, msg, null, timeInMillis);
  }

  /**
   * @see com.ibm.micro.eventlog.LogDestination#logMessage(int, java.lang.String,
   *      java.lang.Throwable, long)
   */
  public void logMessage(int mfLevel, String msg, Throwable t, long timeInMillis) {
    Level level = mapSeverityToLevel(mfLevel);

    // A null throwable selects the LogHelper call without a throwable argument.
    if (t == null) {
      LogHelper.log(logger, level, CLASS_NAME, "logMessage", msg);
    } else {
      LogHelper.log(logger, level, CLASS_NAME, "logMessage", msg, t);
    }
  }

  /**
   * @see com.ibm.micro.eventlog.LogDestination#mapSeverity(int)
   */
  public int mapSeverity(int mfLevel) {
    // For example, 3 maps to INFO (800), 2 to WARNING (900), and any other value to SEVERE (1000).
    return mapSeverityToLevel(mfLevel).intValue();
  }

  private Level mapSeverityToLevel(int mfLevel) {
    Level level;
    // Only 3 and 2 are told apart, and every other severity is logged as SEVERE.
    if (mfLevel == 3) {
      level = Level.INFO;
    } else if (mfLevel == 2) {
      level = Level.WARNING;
    } else {
      level = Level.SEVERE;
    }
    return level;
  }

  /**
   * @see com.ibm.micro.eventlog.LogDestination#getName()
   */
  public String getName() {
    // getName and getType both return LogDestination.TYPE.
    return LogDestination.TYPE;
  }

  /**
   * @see com.ibm.micro.eventlog.LogDestination#getType()
   */
  public String getType() {
    return LogDestination.TYPE;
  }
}
