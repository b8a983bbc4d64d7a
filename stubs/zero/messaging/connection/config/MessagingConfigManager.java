// Part of the working messaging connections on the ActiveMQ client: the messaging connections of
// /config/connection/messaging/BROKER = {"url": ..., "storeAndForward": [...]}.
package zero.messaging.connection.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;

import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;

public class MessagingConfigManager {
  private static final String CONFIG = "/config/connection/messaging/";

  private static final MessagingConfigManager INSTANCE = new MessagingConfigManager();

  private static final Map<String, MessagingConnectionConfig> configs = new ConcurrentHashMap<String, MessagingConnectionConfig>();

  /** The connection to one broker. */
  public static class MessagingConnectionConfig {
    private final String url;

    MessagingConnectionConfig(String url) {
      this.url = url;
    }

    /** @return a connection factory on the broker's url */
    public ConnectionFactory getBridgeConnectionFactory() throws JMSException {
      try {
        return new ActiveMQConnectionFactory(url);
      }
      catch (IllegalArgumentException e) {
        JMSException jmsException = new JMSException("Invalid url: " + url);
        jmsException.setLinkedException(e);
        throw jmsException;
      }
    }

    public Destination getDestination(String name, boolean topic) {
      return getDestination(name, topic, false);
    }

    /** @return the topic or queue of that name; ActiveMQ makes it on first use */
    public Destination getDestination(String name, boolean topic, boolean sync) {
      return topic ? new ActiveMQTopic(name) : new ActiveMQQueue(name);
    }
  }

  public static MessagingConfigManager getConnectionConfigManager() {
    return INSTANCE;
  }

  /** @throws ConnectionException where no connection is configured for the broker */
  public MessagingConnectionConfig getConnectionConfig(String brokerName) throws ConnectionException {
    MessagingConnectionConfig config = configs.get(brokerName);
    if (config == null) {
      Object url = GlobalContext.zget(CONFIG + brokerName + "#url", null);
      if (url == null) {
        throw new ConnectionException("No messaging connection configured for " + brokerName);
      }
      config = new MessagingConnectionConfig(url.toString());
      configs.put(brokerName, config);
    }
    return config;
  }

  public static void resetConnectionConfigurations() {
    configs.clear();
  }
}
