// Part of the working broker replacement on Apache ActiveMQ: the queue settings of a broker.
package com.ibm.micro.admin;

import java.util.Properties;

public class QueuingDefinition {
  private final Properties properties;

  QueuingDefinition(Properties properties) {
    this.properties = properties;
  }

  public int getMaximumDepthDefault() {
    return Integer.parseInt(properties.getProperty("maximumDepthDefault", "0"));
  }

  public void setMaximumDepthDefault(int depth) {
    properties.setProperty("maximumDepthDefault", String.valueOf(depth));
  }

  public boolean isQueueExpiryEnabled() {
    return Boolean.parseBoolean(properties.getProperty("queueExpiryEnabled"));
  }

  public void setQueueExpiryEnabled(boolean enabled) {
    properties.setProperty("queueExpiryEnabled", String.valueOf(enabled));
  }
}
