// Part of the working broker replacement on Apache ActiveMQ: one step of a bridge flow, set up from its properties.
package com.ibm.micro.bridge.transformation;

import java.util.HashMap;
import java.util.Map;

public abstract class Transformation {
  private final Map<String, String> properties = new HashMap<String, String>();

  public Map<String, String> getProperties() {
    return properties;
  }

  /** Called once the properties are set, before the first message. */
  public void initialise() throws BridgeException {
  }

  public abstract BridgeMessage doTransformation(BridgeMessage message) throws BridgeException;
}
