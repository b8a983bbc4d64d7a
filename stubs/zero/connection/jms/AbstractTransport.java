// Plain stand-in for the host framework: logs what a JMSException links to.
package zero.connection.jms;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;

import zero.core.logging.LogHelper;

public abstract class AbstractTransport {
  private static final Logger _logger = Logger.getLogger(AbstractTransport.class.getName());

  public static void logLinkedException(Level level, String className, String method, JMSException e) {
    Exception linked = e.getLinkedException();
    if (linked != null) {
      LogHelper.log(_logger, level, className, method, "linked exception:{0}", new Object[] { linked }, linked);
    }
  }
}
