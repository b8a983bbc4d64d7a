// Plain stand-in for the host framework: logs through java.util.logging with the logger's own bundle.
package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogHelper {

  public static void log(Logger logger, Level level, String className, String method, String msg, Object... params) {
    log(logger, level, className, method, msg, params, null);
  }

  public static void log(Logger logger, Level level, String className, String method, String msg, Throwable t) {
    log(logger, level, className, method, msg, null, t);
  }

  public static void log(Logger logger, Level level, String className, String method, String msg, Object param, Throwable t) {
    log(logger, level, className, method, msg, new Object[] { param }, t);
  }

  public static void log(Logger logger, Level level, String className, String method, String msg, Object[] params, Throwable t) {
    if (!logger.isLoggable(level)) {
      return;
    }
    LogRecord record = new LogRecord(level, msg);
    record.setLoggerName(logger.getName());
    record.setSourceClassName(className);
    record.setSourceMethodName(method);
    record.setParameters(params);
    record.setThrown(t);
    record.setResourceBundleName(logger.getResourceBundleName());
    record.setResourceBundle(logger.getResourceBundle());
    logger.log(record);
  }
}
