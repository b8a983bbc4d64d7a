// Part of the working broker replacement on Apache ActiveMQ: names the access controller class the broker makes at each start.
package com.ibm.mqttdirect.security.access;

public class ClientAccessControllerFactory {
  private static volatile String controllerClass;

  public static void setClientAccessControllerClass(String className) {
    controllerClass = className;
  }

  /** @return a new controller of the named class, or null where none is named */
  public static IClientAccessController createClientAccessController() throws ReflectiveOperationException {
    String className = controllerClass;
    return (className == null) ? null : (IClientAccessController) Class.forName(className).getConstructor().newInstance();
  }
}
