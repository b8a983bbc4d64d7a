// Part of the working broker replacement on Apache ActiveMQ: transformation factories by name.
package com.ibm.micro.bridge.transformation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.micro.registry.AlreadyRegisteredException;
import com.ibm.micro.registry.RegistryException;

public class TransformationRegistry {
  public static final TransformationRegistry INSTANCE = new TransformationRegistry();

  private final Map<String, AbstractTransformationFactory> factories = new ConcurrentHashMap<String, AbstractTransformationFactory>();

  public void registerTransformationFactory(AbstractTransformationFactory factory) throws RegistryException {
    if (factories.putIfAbsent(factory.getName(), factory) != null) {
      throw new AlreadyRegisteredException(factory.getName());
    }
  }

  /** @return the factory registered under the name, or null */
  public AbstractTransformationFactory getTransformationFactory(String name) {
    return factories.get(name);
  }
}
