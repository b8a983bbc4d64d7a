// Part of the working broker replacement on Apache ActiveMQ: one outbound flow of a pipe: a local source destination, the
// transformations, and the target and connection factory names its pipe's context looks up.
package com.ibm.micro.admin.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class FlowDefinition {
  private final String name;
  private final Map<String, Map<String, String>> transformations = new LinkedHashMap<String, Map<String, String>>();
  private String source;
  private boolean sourceTopic;
  private String target;
  private String connectionFactory;

  FlowDefinition(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** @param destination a local queue or topic name, topics as MQTT clients write them (a/b) */
  public void setSource(String destination, boolean topic) {
    source = destination;
    sourceTopic = topic;
  }

  public String getSource() {
    return source;
  }

  public boolean isSourceTopic() {
    return sourceTopic;
  }

  public String getTarget() {
    return target;
  }

  public void setTarget(String jndiName) {
    target = jndiName;
  }

  public String getConnectionFactory() {
    return connectionFactory;
  }

  public void setConnectionFactory(String jndiName) {
    connectionFactory = jndiName;
  }

  /** Adds the transformation of the named factory, with its properties. */
  public void addTransformation(String factoryName, Map<String, String> properties) {
    transformations.put(factoryName, properties);
  }

  Map<String, Map<String, String>> getTransformations() {
    return transformations;
  }
}
