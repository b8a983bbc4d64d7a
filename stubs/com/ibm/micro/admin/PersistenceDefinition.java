// Part of the working broker replacement on Apache ActiveMQ: the store settings of a broker; type 0 is not persistent, any other KahaDB.
package com.ibm.micro.admin;

import java.util.Properties;

public class PersistenceDefinition {
  final Properties properties;

  PersistenceDefinition(Properties properties) {
    this.properties = properties;
  }

  private long get(String key) {
    return Long.parseLong(properties.getProperty(key, "0"));
  }

  private void set(String key, long value) {
    properties.setProperty(key, String.valueOf(value));
  }

  public int getPersistenceType() {
    return (int) get("persistenceType");
  }

  public void setPersistenceType(int type) {
    set("persistenceType", type);
  }

  public long getMaxObjectStoreSize() {
    return get("maxObjectStoreSize");
  }

  public void setMaxObjectStoreSize(long size) {
    set("maxObjectStoreSize", size);
  }

  public long getMinObjectStoreSize() {
    return get("minObjectStoreSize");
  }

  public void setMinObjectStoreSize(long size) {
    set("minObjectStoreSize", size);
  }

  public long getMaxLogSize() {
    return get("maxLogSize");
  }

  public void setLogSize(long size) {
    set("maxLogSize", size);
  }
}
