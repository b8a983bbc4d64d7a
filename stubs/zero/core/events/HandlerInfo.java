// Plain stand-in for the host framework: one handler registered for one event in /config/handlers.
package zero.core.events;

public class HandlerInfo {
  private final String event;
  private final String handlerClass;
  private final String path;

  public HandlerInfo(String event, String handlerClass, String path) {
    this.event = event;
    this.handlerClass = handlerClass;
    this.path = path;
  }

  public String getEvent() {
    return event;
  }

  public String getHandlerClass() {
    return handlerClass;
  }

  /** @return the global context path a gcMiss handler serves, or null */
  public String getPath() {
    return path;
  }

  @Override
  public String toString() {
    return event + ":" + handlerClass + (path == null ? "" : ":" + path);
  }
}
