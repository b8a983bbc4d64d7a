// Plain stand-in for the host framework: the global context of values by path.
package zero.core.context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.core.events.EventEngine;
import zero.core.events.HandlerInfo;

public class GlobalContext {
  private static final String EVENT = "/event/";
  private static final Map<String, Object> context = new ConcurrentHashMap<String, Object>();
  private static final ThreadLocal<Map<String, Object>> eventZone = ThreadLocal.withInitial(HashMap::new);

  /** @return the map that ConfigLoader fills, keyed by path */
  public static Map<String, Object> getContext() {
    return context;
  }

  /** @return this thread's /event zone, keyed without the /event/ prefix */
  public static Map<String, Object> getEventZone() {
    return eventZone.get();
  }

  public static void setEventZone(Map<String, Object> zone) {
    eventZone.set(zone);
  }

  public static Object zget(String path) {
    return zget(path, null);
  }

  public static Object zget(String path, Object defaultValue) {
    int hash = path.indexOf('#');
    if (hash >= 0) {
      Object map = zget(path.substring(0, hash), null);
      Object value = (map instanceof Map) ? ((Map<?, ?>) map).get(path.substring(hash + 1)) : null;
      return (value == null) ? defaultValue : value;
    }
    Object value = path.startsWith(EVENT) ? eventZone.get().get(path.substring(EVENT.length())) : context.get(path);
    if (value == null) {
      value = onMiss(path);
    }
    return (value == null) ? defaultValue : value;
  }

  public static void zput(String path, Object value) {
    if (path.startsWith(EVENT)) {
      eventZone.get().put(path.substring(EVENT.length()), value);
    } else if (value == null) {
      context.remove(path);
    } else {
      context.put(path, value);
    }
  }

  public static boolean zcontains(String path) {
    return zget(path, null) != null;
  }

  public static void zdelete(String path, boolean recursive) {
    Map<String, ?> zone = path.startsWith(EVENT) ? eventZone.get() : context;
    String key = path.startsWith(EVENT) ? path.substring(EVENT.length()) : path;
    zone.remove(key);
    if (recursive) {
      zone.keySet().removeIf(k -> k.startsWith(key + "/"));
    }
  }

  /** Fires gcMiss to the handler registered for a path above the missing one and asks it. */
  private static Object onMiss(String path) {
    List<HandlerInfo> handlers = EventEngine.getHandlers("gcMiss");
    for (HandlerInfo handler : handlers) {
      String handlerPath = handler.getPath();
      if (handlerPath != null && (path.equals(handlerPath) || path.startsWith(handlerPath + "/"))) {
        Map<String, Object> zone = EventEngine.fire(List.of(handler), null, null);
        BaseCommandImpl command = (BaseCommandImpl) zone.get("result");
        String valuePath = path.substring(Math.min(path.length(), handlerPath.length() + 1));
        return (command == null) ? null : command.get(new ParsedURI(valuePath));
      }
    }
    return null;
  }
}
