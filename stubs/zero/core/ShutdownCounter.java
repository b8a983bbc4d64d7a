// Plain stand-in for the host framework: counts shutdown work under way so the launcher can wait for it.
package zero.core;

public class ShutdownCounter {
  private static int pending;

  public static synchronized void startShutdown() {
    pending++;
  }

  public static synchronized void shutdownFinished() {
    pending--;
    ShutdownCounter.class.notifyAll();
  }

  /** Waits until every started shutdown has finished. */
  public static synchronized void awaitShutdown() throws InterruptedException {
    while (pending > 0) {
      ShutdownCounter.class.wait();
    }
  }
}
