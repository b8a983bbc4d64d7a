// Plain stand-in for the host framework: fires events to the handlers of /config/handlers.
package zero.core.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.events.dispatcher.EventDispatcher;

public class EventEngine {

  /** @return the handlers registered for the event, in the order of /config/handlers */
  public static List<HandlerInfo> getHandlers(String event) {
    List<HandlerInfo> result = new ArrayList<HandlerInfo>();
    Object handlers = GlobalContext.getContext().get("/config/handlers");
    if (handlers instanceof List) {
      for (Object entry : (List<?>) handlers) {
        Map<?, ?> handler = (Map<?, ?>) entry;
        Object events = handler.get("events");
        if (event.equals(events) || (events instanceof List && ((List<?>) events).contains(event))) {
          result.add(new HandlerInfo(event, (String) handler.get("handler"), (String) handler.get("path")));
        }
      }
    }
    return result;
  }

  public static Map<String, Object> fire(String event, Map<String, ?> data) {
    return fire(getHandlers(event), data, null);
  }

  public static Map<String, Object> fire(String event, Map<String, ?> data, EventDispatcher dispatcher) {
    return fire(getHandlers(event), data, dispatcher);
  }

  /**
   * Makes the data this thread's /event zone, runs each handler through the dispatcher until one
   * returns false, and gives back the zone.
   */
  public static Map<String, Object> fire(List<HandlerInfo> handlers, Map<String, ?> data, EventDispatcher dispatcher) {
    Map<String, Object> previous = GlobalContext.getEventZone();
    Map<String, Object> zone = (data == null) ? new HashMap<String, Object>() : new HashMap<String, Object>(data);
    GlobalContext.setEventZone(zone);
    try {
      EventDispatcher d = (dispatcher == null) ? new EventDispatcher() : dispatcher;
      for (HandlerInfo handler : handlers) {
        if (!d.invoke(handler)) {
          break;
        }
      }
      return zone;
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
    finally {
      GlobalContext.setEventZone(previous);
    }
  }
}
