// Part of the working messaging connections on the ActiveMQ client: a store-and-forward name, BROKER/connectionFactory,
// BROKER/syncQueue, BROKER/queue/NAME or BROKER/topic/NAME (a NAME may hold /).
package zero.messaging.connection.config;

public class StoreAndForwardName {
  public enum Type {
    CONNECTION_FACTORY, SYNC_QUEUE, QUEUE, TOPIC
  }

  private final String brokerName;
  private final Type resourceType;
  private final String resourceName;

  private StoreAndForwardName(String brokerName, Type resourceType, String resourceName) {
    this.brokerName = brokerName;
    this.resourceType = resourceType;
    this.resourceName = resourceName;
  }

  /** @throws IllegalArgumentException where the name has none of the four forms */
  public static StoreAndForwardName parse(String name) {
    String[] parts = (name == null) ? new String[0] : name.split("/", 3);
    if (parts.length == 2 && !parts[0].isEmpty() && parts[1].equals("connectionFactory")) {
      return new StoreAndForwardName(parts[0], Type.CONNECTION_FACTORY, null);
    } else if (parts.length == 2 && !parts[0].isEmpty() && parts[1].equals("syncQueue")) {
      return new StoreAndForwardName(parts[0], Type.SYNC_QUEUE, null);
    } else if (parts.length == 3 && !parts[0].isEmpty() && !parts[2].isEmpty() && (parts[1].equals("queue") || parts[1].equals("topic"))) {
      return new StoreAndForwardName(parts[0], parts[1].equals("queue") ? Type.QUEUE : Type.TOPIC, parts[2]);
    }
    throw new IllegalArgumentException("Not a store and forward name: " + name);
  }

  public String getBrokerName() {
    return brokerName;
  }

  public Type getResourceType() {
    return resourceType;
  }

  /** @return the queue or topic name; null for a connection factory or sync queue */
  public String getResourceName() {
    return resourceName;
  }

  @Override
  public String toString() {
    switch (resourceType) {
      case CONNECTION_FACTORY:
        return brokerName + "/connectionFactory";
      case SYNC_QUEUE:
        return brokerName + "/syncQueue";
      default:
        return brokerName + "/" + resourceType.name().toLowerCase() + "/" + resourceName;
    }
  }
}
