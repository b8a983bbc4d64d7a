// Part of the working broker replacement on Apache ActiveMQ: the store of a LocalBroker.
package com.ibm.micro.admin;

import java.io.IOException;

import org.apache.activemq.store.PersistenceAdapter;
import org.apache.activemq.store.kahadb.KahaDBPersistenceAdapter;

public class Persistence {
  private final LocalBroker broker;

  Persistence(LocalBroker broker) {
    this.broker = broker;
  }

  /** @return the size of the store, in bytes */
  public long getCurrentObjectStoreSize() throws AdminException {
    try {
      return broker.getService().getPersistenceAdapter().size();
    }
    catch (IOException e) {
      throw new AdminException("Cannot read the store size", e);
    }
  }

  /** @return the size of the store's journal, in bytes; 0 for a broker that is not persistent */
  public long getLogSize() throws AdminException {
    try {
      PersistenceAdapter adapter = broker.getService().getPersistenceAdapter();
      return (adapter instanceof KahaDBPersistenceAdapter) ? ((KahaDBPersistenceAdapter) adapter).getStore().getJournal().getDiskSize() : 0;
    }
    catch (IOException e) {
      throw new AdminException("Cannot read the log size", e);
    }
  }

  public PersistenceDefinition getDefinition() {
    return broker.getDefinition().getPersistenceDefinition();
  }
}
