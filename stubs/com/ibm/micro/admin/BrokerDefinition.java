// Part of the working broker replacement on Apache ActiveMQ: the settings of one broker.
package com.ibm.micro.admin;

import java.util.Properties;

/**
 * Keeps broker settings as properties; setPersistenceDefinition merges the given entries into
 * them, while getPersistenceDefinition still returns the object made in the constructor.
 */
public class BrokerDefinition extends TLSDefinition {
  private final QueuingDefinition queuing;
  private final PersistenceDefinition persistence;

  BrokerDefinition(Properties properties) {
    super(properties);
    queuing = new QueuingDefinition(properties);
    persistence = new PersistenceDefinition(properties);
  }

  public String getName() {
    return get("name", null);
  }

  public void setAdminUser(String user) {
    set("adminUser", user);
  }

  public void setAdminPassword(String password) {
    set("adminPassword", password);
  }

  public String getDataDirectory() {
    return get("dataDirectory", null);
  }

  public void setDataDirectory(String dataDirectory) {
    set("dataDirectory", dataDirectory);
  }

  public int getMaximumMessageSize() {
    return Integer.parseInt(get("maximumMessageSize", 0));
  }

  public void setMaximumMessageSize(int size) {
    set("maximumMessageSize", size);
  }

  public int getPort() {
    return Integer.parseInt(get("port", 0));
  }

  public void setPort(int port) {
    set("port", port);
  }

  public int getTLSPort() {
    return Integer.parseInt(get("tlsPort", 0));
  }

  public void setTLSPort(int port) {
    set("tlsPort", port);
  }

  public QueuingDefinition getQueuingDefinition() {
    return queuing;
  }

  public PersistenceDefinition getPersistenceDefinition() {
    return persistence;
  }

  public void setPersistenceDefinition(PersistenceDefinition definition) {
    properties.putAll(definition.properties);
  }

  /** @return the settings as the registry stores them: no passwords */
  Properties toStoredProperties() {
    Properties stored = new Properties();
    stored.putAll(properties);
    stored.keySet().removeIf(key -> key.toString().endsWith("Password"));
    return stored;
  }
}
