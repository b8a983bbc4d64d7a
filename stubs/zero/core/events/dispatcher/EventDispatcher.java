// Plain stand-in for the host framework: runs one event handler.
package zero.core.events.dispatcher;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import zero.core.events.HandlerInfo;

public class EventDispatcher {

  /**
   * Makes a new instance of the handler class and calls on + event on it.
   * 
   * @return true, so the next handler runs
   */
  public boolean invoke(HandlerInfo handler) throws FileNotFoundException, NoSuchMethodException {
    String event = handler.getEvent();
    String methodName = "on" + Character.toUpperCase(event.charAt(0)) + event.substring(1);
    try {
      Object instance = Class.forName(handler.getHandlerClass()).getConstructor().newInstance();
      Method method = instance.getClass().getMethod(methodName);
      method.invoke(instance);
    }
    catch (NoSuchMethodException e) {
      throw e;
    }
    catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      throw (cause instanceof RuntimeException) ? (RuntimeException) cause : new IllegalStateException(cause);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    return true;
  }
}
