/*
 * Starts and stops one embedded MQTT broker held in static state, configured from global-context
 * keys under /config/messaging/broker, with built-in defaults for keys that are absent.
 * onStartDaemon calls the synchronized startBroker. It checks the port and name, creates or
 * reconnects the broker, and starts it. It then replaces the broker's non-local listeners with one
 * TCP or TLS listener on the configured port, sets the bridge retry policy and trace level, and
 * fires messagingStart. onStop runs quiesceBroker on a separate thread between the two
 * ShutdownCounter calls. localBroker and haveCompletedBrokerConfig are shared by these paths and
 * by the public queries, and each method that reads or writes them is static synchronized, so all
 * of them lock on the class.
 */
package zero.messaging.broker;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.BrokerDefinition;
import com.ibm.micro.admin.BrokerFactory;
import com.ibm.micro.admin.Communications;
import com.ibm.micro.admin.Listener;
import com.ibm.micro.admin.LocalBroker;
import com.ibm.micro.admin.MQTTLocalListener;
import com.ibm.micro.admin.MQTTTCPListenerDefinition;
import com.ibm.micro.admin.MQTTTLSListenerDefinition;
import com.ibm.micro.admin.PersistenceDefinition;
import com.ibm.micro.admin.Trace;
import com.ibm.micro.admin.bridge.Bridge;
import com.ibm.micro.admin.transmissionControl.ConnectionPolicyDefinition;
import com.ibm.micro.admin.transmissionControl.TransmissionControl;
import com.ibm.micro.bridge.transformation.TransformationRegistry;
import com.ibm.micro.eventlog.LogManager;
import com.ibm.micro.registry.AlreadyRegisteredException;
import com.ibm.micro.registry.RegistryException;
import com.ibm.mqttdirect.security.access.ClientAccessControllerFactory;

import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.ShutdownCounter;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.logging.LogHelper;
import zero.core.security.JAASConfig;
import zero.core.security.util.XOREncoder;
import zero.messaging.broker.bridge.PipeActivityMonitor;
import zero.messaging.broker.security.AccessControllerImpl;
import zero.network.internal.ssl.JSSEProvider;
import zero.network.internal.ssl.JSSEProviderFactory;
import zero.network.internal.ssl.provider.IBMJSSE2Provider;
import zero.network.internal.ssl.provider.SunJSSEProvider;

/**
 * Basic Broker monitor. Starts the embedded broker using configuration information from the
 * global context or with defaults.
 */
public class BrokerControl {
  private static final String CLASS_NAME = BrokerControl.class.getCanonicalName();
  /**
   * Bound to a resource bundle, which is where java.util.logging looks up message keys such as
   * CWPZA5180 when it formats a record.
   */
  private static Logger _logger = Logger.getLogger(CLASS_NAME, "zero.messaging.broker.messages");

  /**
   * Trust manager algorithm names, chosen by the class of the active JSSE provider for both the
   * secure broker definition and the TLS listener.
   */
  public static final String IBM_TRUST_MANAGER = "IbmX509";
  public static final String SUN_TRUST_MANAGER = "SunX509";

  /** Broker default settings. */
  private static String defaultIBMCipherSuites = "SSL_RSA_WITH_AES_128_CBC_SHA;SSL_RSA_WITH_3DES_EDE_CBC_SHA";
  /**
   * Applied to both the broker definition and the TLS listener.
   */
  private static String defaultTLSProtocol = "TLS";

  private static final boolean defaultforceNew = false;
  /**
   * Each default applies only when its context key is absent; a key that is present but not
   * numeric makes the typed getter throw NumberFormatException instead of falling back.
   */
  private static final int defaultMaximumMessageSize = 512;
  private static final long defaultMaxObjectStoreSize = Long.MAX_VALUE;
  private static final long defaultMinObjectStoreSize = 3000;
  private static final int defaultPersistenceLevel = 2;
  private static final byte defaultTraceLevel = 1;
  private static final long defaultTransactionLogSize = 20000;
  private static final int defaultMaxQueueDepth = 32768;
  private static final boolean defaultQueueExpiry = false;
  private static final int defaultRetryDuration = 0;
  /**
   * Passed unchanged to the bridge policy, whereas a retry duration of 0, the default above, is
   * turned into -2 before use.
   */
  private static final int defaultRetryInterval = 30;
  /** The minimum quiesce timeout. */
  private static final int minQuiesceTimeout = 3 * 1000;

  /** Source of the generated admin credentials. */
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Null until startBroker creates or finds a broker, and set back to null by quiesceBroker.
   */
  private static LocalBroker localBroker;
  /**
   * Set only when startBroker reaches the end of configuration, and cleared by quiesceBroker;
   * isLocalBrokerRunning needs it as well as a running broker.
   */
  private static boolean haveCompletedBrokerConfig;

  /**
   * Broker name.
   * 
   * @return the Broker name to use, or null if not configured.
   */
  private static String getBrokerName() {
    // Null when unset, which canBrokerBeStarted rejects before any broker work is done.
    return getStringGlobalContextValue("/config/messaging/broker/name", null);
  }

  /** @return the configured broker port number or 0 if not configured. */
  public static int getPortNumber() {
    // The same port serves as the plain port or the TLS port, depending on isSecure.
    return getIntGlobalContextValue("/config/messaging/broker/port", 0);
  }

  /** @return true, if SSL enabled */
  public static boolean isSecure() {
    // Only the presence of the key selects TLS; the settings themselves come from its sub-keys
    // such as sslconfig#keyStore.
    return GlobalContext.zcontains("/config/messaging/broker/sslconfig");
  }

  /** @return true, if the broker can be started. Issue an informative log message, otherwise. */
  private static boolean canBrokerBeStarted() {
    int port = getPortNumber();
    String name = getBrokerName();

    // The port is checked first, so with both port and name unset only the port warning is logged;
    // an unset port reads as 0 and fails here.
    if (port <= 0) {
      LogHelper.log(_logger, Level.WARNING, CLASS_NAME, "canBrokerBeStarted", "CWPZA5180", new Object[] { "/config/messaging/broker/port" });
      return false;
    } else if (name == null) {
      LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "canBrokerBeStarted", "CWPZA5181", new Object[] { "/config/messaging/broker/name" });
      return false;
    } else {
      LogHelper.log(_logger, Level.INFO, CLASS_NAME, "canBrokerBeStarted", "CWPZA5182", new Object[] { name, String.valueOf(port) });
      return true;
    }
  }

  /**
   * Start up messaging broker
   */
  public void onStartDaemon() {
    // The level check avoids building the log arguments when FINER is off.
    if (_logger.isLoggable(Level.FINER)) {
      LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onStartDaemon", "ENTRY this:{0}", this);
    }

    startBroker();

    if (_logger.isLoggable(Level.FINER)) {
      LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onStartDaemon", "EXIT this:{0}", this);
    }
  }

  /**
   * Stop messaging broker
   */
  public void onStop() {
    if (_logger.isLoggable(Level.FINER)) {
      LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onStop", "ENTRY this:{0}", this);
    }

    // Counted before the thread starts, and matched by shutdownFinished in the thread once
    // quiesceBroker returns, so the counter is balanced even though onStop itself does not wait.
    ShutdownCounter.startShutdown();
    // this could take some time, so don't do it in this thread.
    Thread shutdownThread = new Thread("shutdown broker") {
      @Override
      public void run() {
        if (_logger.isLoggable(Level.FINER)) {
          LogHelper.log(_logger, Level.FINER, CLASS_NAME, "run", "Shutdown broker");
        }
        quiesceBroker();
        ShutdownCounter.shutdownFinished();
      }
    };
    shutdownThread.start();

    if (_logger.isLoggable(Level.FINER)) {
      LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onStop", "EXIT this:{0}", this);
    }
  }

  /** Start the messaging broker. This method blocks. */
  private static synchronized void startBroker() {
    try {
      if (_logger.isLoggable(Level.FINER)) {
        LogHelper.log(_logger, Level.FINER, CLASS_NAME, "startBroker", "ENTRY localBroker:{0}", new Object[] { localBroker });
      }

      // start or restart server?
      if (localBroker == null || !localBroker.isRunning()) {
        // Reached only when no broker exists yet or the current one is not running, so calling
        // this again on a running broker changes nothing. Any RegistryException, AdminException or
        // RuntimeException below, including a NumberFormatException from a malformed config value,
        // is logged as SEVERE and the method returns normally; a broker it leaves partly set up is
        // stopped again.
        if (canBrokerBeStarted()) {

          // add hook to track activity
          try {
            // A restart in the same JVM registers again and gets AlreadyRegisteredException, which
            // is expected and only logged at FINE.
            TransformationRegistry.INSTANCE.registerTransformationFactory(new PipeActivityMonitor());
          }
          catch (AlreadyRegisteredException e) {
            if (_logger.isLoggable(Level.FINE)) {
              LogHelper.log(_logger, Level.FINE, CLASS_NAME, "startBroker", "e:{0}", new Object[] { e }, e);
            }
          }

          LogManager lm = LogManager.getInstance();
          // Routes the broker's own log output through BrokerLog into this application's logging.
          lm.serviceRegistered(new BrokerLog());

          // fetch broker name from config
          String brokerName = getBrokerName();

          // Now we have a handle on the BrokerFactory
          BrokerFactory factory = BrokerFactory.INSTANCE;
          // does broker exist already?
          boolean brokerExists = factory.exists(brokerName);
          if (_logger.isLoggable(Level.FINEST)) {
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "startBroker", "brokerName:{0} brokerExists:{1}", new Object[] { brokerName, brokerExists });
          }

          // do we need to kill the old messageStore?
          if (brokerExists && getBooleanGlobalContextValue("/config/messaging/broker/destroyCurrentMessageStore", false)) {
            // Only an existing broker is affected: its files are deleted and, with brokerExists
            // now false, a new broker is created below from the current config.
            LogHelper.log(_logger, Level.WARNING, CLASS_NAME, "onStartDaemon", "CWPZA5183",
                new Object[] { "/config/messaging/broker/destroyCurrentMessageStore" });
            // delete the files that make up the messageStore
            factory.delete(brokerName);
            // we've destroyed the messageStore so we should pretend that we never found it
            brokerExists = false;
          }

          /**
           * Assertion. Up to this point, the broker name (config) should either represent an
           * existing broker, or we're about to create a broker with this name.
           */

          // Build a BrokerDefinition object based on config parameters and default values
          BrokerDefinition model = factory.createBrokerDefinition(brokerName);

          // security
          model.setAdminUser(getRandomName(16));
          // Fresh 16-character credentials are drawn on every start, but they reach the broker
          // only on the create path below, because a reconnected broker keeps its stored
          // definition.
          model.setAdminPassword(getRandomName(16));

          // basics
          model.setDataDirectory(
              getStringGlobalContextValue("/config/messaging/broker/messageStore", "messageStore"));
          // The data directory defaults to "messageStore" when its key is unset.
          model.setMaximumMessageSize(
              getIntGlobalContextValue("/config/messaging/broker/maxMessageSize", defaultMaximumMessageSize));

          // queuing
          model.getQueuingDefinition()
              .setMaximumDepthDefault(getIntGlobalContextValue("/config/messaging/broker/maxQueueDepth", defaultMaxQueueDepth));
          model.getQueuingDefinition()
              .setQueueExpiryEnabled(getBooleanGlobalContextValue("/config/messaging/broker/queueExpiry", defaultQueueExpiry));

          // persistence
          PersistenceDefinition pd = model.getPersistenceDefinition();
          pd.setPersistenceType(getIntGlobalContextValue("/config/messaging/broker/persistence", defaultPersistenceLevel));
          pd.setMaxObjectStoreSize(getLongGlobalContextValue("/config/messaging/broker/maxObjectStoreSize", defaultMaxObjectStoreSize));
          pd.setMinObjectStoreSize(getLongGlobalContextValue("/config/messaging/broker/minObjectStoreSize", defaultMinObjectStoreSize));
          pd.setLogSize(getLongGlobalContextValue("/config/messaging/broker/transactionLogSize", defaultTransactionLogSize));

          // pd came from the model, and it is set back so that the model holds the updated
          // persistence values.
          model.setPersistenceDefinition(pd);

          // On reconnect, the model is used only to compare against the stored definition; changed
          // config values are not applied and only produce CWPZA5187 warnings.
          if (brokerExists) {
            // reconnect to the existing broker.
            localBroker = factory.getByName(brokerName);

            if (_logger.isLoggable(Level.FINEST)) {
              LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "startBroker", "found localBroker:{0}", new Object[] { localBroker });
            }

            // check some of the settings
            BrokerDefinition actual = localBroker.getDefinition();
            // Primitive values are boxed for the comparison, so for example a configured
            // maxMessageSize of 1024 against a stored 512 compares Integer 1024 with Integer 512
            // and logs a warning.
            warnIfBrokerConfigMismatch("/config/messaging/broker/maxMessageSize",
                model.getMaximumMessageSize(), actual.getMaximumMessageSize());
            warnIfBrokerConfigMismatch("/config/messaging/broker/maxQueueDepth", model.getQueuingDefinition().getMaximumDepthDefault(),
                actual.getQueuingDefinition().getMaximumDepthDefault());
            warnIfBrokerConfigMismatch("/config/messaging/broker/persistence", model.getPersistenceDefinition().getPersistenceType(),
                actual.getPersistenceDefinition().getPersistenceType());
            warnIfBrokerConfigMismatch("/config/messaging/broker/maxObjectStoreSize", model.getPersistenceDefinition().getMaxObjectStoreSize(),
                actual.getPersistenceDefinition().getMaxObjectStoreSize());
            warnIfBrokerConfigMismatch("/config/messaging/broker/minObjectStoreSize", model.getPersistenceDefinition().getMinObjectStoreSize(),
                actual.getPersistenceDefinition().getMinObjectStoreSize());
            warnIfBrokerConfigMismatch("/config/messaging/broker/transactionLogSize", model.getPersistenceDefinition().getMaxLogSize(),
                actual.getPersistenceDefinition().getMaxLogSize());
            warnIfBrokerConfigMismatch("/config/messaging/broker/queueExpiry", model.getQueuingDefinition().isQueueExpiryEnabled(),
                actual.getQueuingDefinition().isQueueExpiryEnabled());

          } else {
            // create a new broker
            LogHelper.log(_logger, Level.INFO, CLASS_NAME, "onStartDaemon", "CWPZA5184", new Object[] { brokerName });

            // Building a secure broker needs the keystore, password, protocol, trust manager and
            // cipher suites in the definition before createSecureBroker is called.
            if (isSecure()) {
              if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "startBroker", "creating secure broker");
              }

              // keystore config
              model.setTLSPort(getPortNumber());
              model.setTLSKeystore(getStringGlobalContextValue("/config/messaging/broker/sslconfig#keyStore", ""));
              model.setTLSKeystoreType(getStringGlobalContextValue("/config/messaging/broker/sslconfig#keyStoreType", ""));
              // The keystore password is held encoded in config and decoded with XOREncoder, and
              // the same decoded value is used as both keystore and key password; an unset key is
              // passed to decode as "".
              String pwd = XOREncoder.decode(getStringGlobalContextValue("/config/messaging/broker/sslconfig#keyStorePassword", ""));
              model.setTLSKeystorePassword(pwd);
              model.setTLSKeyPassword(pwd);
              model.setTLSProtocol(defaultTLSProtocol);
              String defaultSuites = "";

              JSSEProvider provider = JSSEProviderFactory.getInstance();
              // Only the IBM provider gets the built-in cipher suite default; with any other
              // provider the suites stay "" unless sslconfig#cypherSuites is set.
              if (provider instanceof SunJSSEProvider) {
                model.setTLSTrustManagerAlgorithm(SUN_TRUST_MANAGER);

              } else if (provider instanceof IBMJSSE2Provider) {
                model.setTLSTrustManagerAlgorithm(IBM_TRUST_MANAGER);
                defaultSuites = defaultIBMCipherSuites;

              } else {
                // assume that any other implementation of JSSE uses sun.net.ssl.x509.TrustManager
                model.setTLSTrustManagerAlgorithm(SUN_TRUST_MANAGER);
              }

              model.setTLSCipherSuites(getStringGlobalContextValue("/config/messaging/broker/sslconfig#cypherSuites", defaultSuites));
              // Clients are not asked for certificates, so TLS here authenticates the broker only.
              model.setTLSRequireClientCertificate(false);
              model.setTLSProtocol(defaultTLSProtocol);

              // create the broker
              localBroker = factory.createSecureBroker(model, "");

            } else {
              if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "startBroker", "creating broker");
              }

              // non-secure setup
              model.setPort(getPortNumber());
              // The plain broker needs only the port on top of the shared model settings.
              localBroker = factory.create(model);
            }

            if (_logger.isLoggable(Level.FINEST)) {
              LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "startBroker", "created localBroker:{0}", new Object[] { localBroker });
            }
          }

          // Values come from the broker's actual definition, so after a reconnect this shows the
          // stored settings rather than the configured ones.
          if (_logger.isLoggable(Level.FINE)) {
            LogHelper.log(_logger, Level.FINE, CLASS_NAME, "startBroker",
                "maxMessageSize:{0} maxQueueDepth:{1} persistence:{2} minObjectStoreSize:{3} maxObjectStoreSize:{4} transactionLogSize:{5}",
                new Object[] { localBroker.getDefinition().getMaximumMessageSize(),
                    localBroker.getDefinition().getQueuingDefinition().getMaximumDepthDefault(),
                    localBroker.getDefinition().getPersistenceDefinition().getPersistenceType(),
                    localBroker.getDefinition().getPersistenceDefinition().getMinObjectStoreSize(),
                    localBroker.getDefinition().getPersistenceDefinition().getMaxObjectStoreSize(),
                    localBroker.getDefinition().getPersistenceDefinition().getMaxLogSize() });
          }

          LogHelper.log(_logger, Level.INFO, CLASS_NAME, "onStartDaemon", "CWPZA5186",
              new Object[] { brokerName, localBroker.getDefinition().getDataDirectory() });

          // initialize JAAS for the secure broker
          if (isSecure()) {
            // JAAS is set up only in secure mode, and before the broker starts.
            JAASConfig.initialize();
          }

          // register my AccessController
          ClientAccessControllerFactory.setClientAccessControllerClass(AccessControllerImpl.class.getName());

          if (_logger.isLoggable(Level.FINEST)) {
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "startBroker", "starting broker");
          }
          // The broker must be running before its listeners can be read and replaced below.
          localBroker.start();
          boolean haveRemoveListeners = false;
          try {
            // remove the default listeners
            Communications c = localBroker.getCommunications();
            // Every listener except MQTTLocalListener is removed, so in-JVM clients keep their
            // connection and remote clients can connect only through the listener added below.
            Listener[] listeners = c.getListeners();
            for (int i = 0; i < listeners.length; i++) {
              // don't remove in-jvm listener
              boolean local = listeners[i] instanceof MQTTLocalListener;
              if (!local) {
                listeners[i].remove();
              }
            }
            // The flag is set only when the loop finishes; if a removal throws, the finally block
            // stops the broker and the exception reaches the outer catch blocks.
            haveRemoveListeners = true;
          }
          finally {
            if (!haveRemoveListeners) {
              localBroker.stop(false);
            }
          }

          // enforce a minimum quiesce timeout
          int quiesceTimeout = Math.max(getIntGlobalContextValue("/config/messaging/broker/quiesceTimeout", minQuiesceTimeout), minQuiesceTimeout);

          // add listener
          if (isSecure()) {
            if (_logger.isLoggable(Level.FINEST)) {
              LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "startBroker", "configuring secure listener");
            }

            // confirm/update Listener setup
            Communications c = localBroker.getCommunications();
            // The TLS settings are repeated on the listener because the broker's own listeners
            // were just removed; this listener is rebuilt from the same keys on every start,
            // reconnects included.
            MQTTTLSListenerDefinition secListener = c.createMQTTTLSListenerDefinition(getPortNumber());

            secListener.setTLSKeystore(getStringGlobalContextValue("/config/messaging/broker/sslconfig#keyStore", ""));
            secListener.setTLSKeystoreType(getStringGlobalContextValue("/config/messaging/broker/sslconfig#keyStoreType", ""));
            String pwd = XOREncoder.decode(getStringGlobalContextValue("/config/messaging/broker/sslconfig#keyStorePassword", ""));
            secListener.setTLSKeystorePassword(pwd);
            secListener.setTLSKeyPassword(pwd);
            secListener.setTLSProtocol(defaultTLSProtocol);
            String defaultSuites = "";

            JSSEProvider provider = JSSEProviderFactory.getInstance();
            if (provider instanceof SunJSSEProvider) {
              secListener.setTLSTrustManagerAlgorithm(SUN_TRUST_MANAGER);

            } else if (provider instanceof IBMJSSE2Provider) {
              secListener.setTLSTrustManagerAlgorithm(IBM_TRUST_MANAGER);
              defaultSuites = defaultIBMCipherSuites;

            } else {
              // assume that any other implementation of JSSE uses sun.net.ssl.x509.TrustManager
              secListener.setTLSTrustManagerAlgorithm(SUN_TRUST_MANAGER);
            }

            secListener.setTLSCipherSuites(getStringGlobalContextValue("/config/messaging/broker/sslconfig#cypherSuites", defaultSuites));
            secListener.setTLSRequireClientCertificate(false);
            // quiesceTimeout is never below 3000: a configured 1000 gives max(1000, 3000) = 3000,
            // 10000 stays 10000, and an unset key gives 3000.
            secListener.setQuiesceTimeout(quiesceTimeout);

            c.addTLSListener(secListener);
            // finally we're up and running

          } else {
            if (_logger.isLoggable(Level.FINEST)) {
              LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "startBroker", "configuring listener");
            }

            // confirm/update Listener setup
            Communications c = localBroker.getCommunications();
            // The plain TCP listener uses the same configured port and only needs the quiesce
            // timeout.
            MQTTTCPListenerDefinition ourListener = c.createMQTTTCPListenerDefinition(getPortNumber());
            ourListener.setQuiesceTimeout(quiesceTimeout);

            c.addTCPListener(ourListener);
            // finally we're up and running
          }

          // Configure Bridge Transmission Control policy
          Bridge bridge = localBroker.getBridge();
          // An always-connected policy is built, given the configured retry values, and then
          // installed with setConnectionPolicy.
          TransmissionControl transmissionControl = bridge.createTransmissionControl();

          ConnectionPolicyDefinition policy = transmissionControl.createAlwaysConnectedConnectionPolicyDefinition();

          // reset the retry duration, -2 if none configured
          int retryDuration = getIntGlobalContextValue("/config/messaging/broker/bridgeRetryDuration", defaultRetryDuration);
          // For example, unset gives 0 and becomes -2, any negative value also becomes -2, and 60
          // stays 60.
          policy.setConnectionRetryDuration((retryDuration <= 0) ? -2 : retryDuration);

          int retryInterval = getIntGlobalContextValue("/config/messaging/broker/bridgeRetryInterval", defaultRetryInterval);
          policy.setConnectionRetryInterval(retryInterval);
          if (_logger.isLoggable(Level.FINE)) {
            LogHelper.log(_logger, Level.FINE, CLASS_NAME, "startBroker", "retryDuration:{0} retryInterval:{1}", new Object[] { policy.getConnectionRetryDuration(), policy.getConnectionRetryInterval() });
          }

          // Set the policy
          transmissionControl.setConnectionPolicy(policy);

          Trace trace = localBroker.getTrace();
          // Byte.parseByte rejects values outside -128..127, for example "200"; the
          // NumberFormatException is caught as a RuntimeException, and configuration is left
          // incomplete, so the finally block stops the broker.
          trace.setTraceLevel(getByteGlobalContextValue("/config/messaging/broker/trace", defaultTraceLevel));

          // indicate that the broker configuration is complete
          haveCompletedBrokerConfig = true;

          // broker up and running so fire this event.
          try {
            // Fired after the completion flag is set, so an exception from an event handler is
            // only logged at FINE and does not lead to the broker being stopped.
            EventEngine.fire("messagingStart", null);
          }
          catch (Exception e) {
            if (_logger.isLoggable(Level.FINE)) {
              LogHelper.log(_logger, Level.FINE, CLASS_NAME, "startBroker", "e:{0}", new Object[] { e }, e);
            }
          }
        }
      }

    }
    catch (RegistryException e) {
      // Each of the three failure types is logged the same way as CWPZA5185, and the finally block
      // below then decides whether to stop the broker.
      LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "startBroker", "CWPZA5185", new Object[] { e }, e);
    }
    catch (AdminException e) {
      LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "startBroker", "CWPZA5185", new Object[] { e }, e);
    }
    catch (RuntimeException e) {
      LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "startBroker", "CWPZA5185", new Object[] { e }, e);
    }
    finally {
      // a broker started without completing its configuration has no listener: stop it, so the
      // next start sets it up again
      if (!haveCompletedBrokerConfig) {
        // When canBrokerBeStarted fails and no broker is held, quiesceBroker finds localBroker
        // null and only logs its entry and exit.
        quiesceBroker();
      }
    }

    if (_logger.isLoggable(Level.FINER)) {
      LogHelper.log(_logger, Level.FINER, CLASS_NAME, "startBroker", "EXIT localBroker:{0}", new Object[] { localBroker });
    }
  }

  /** Stop the internal messaging broker */
  private static synchronized void quiesceBroker() {
    if (_logger.isLoggable(Level.FINER)) {
      LogHelper.log(_logger, Level.FINER, CLASS_NAME, "quiesceBroker", "ENTRY localBroker:{0}", new Object[] { localBroker });
    }

    // With no broker held, the method only logs its entry and exit and changes no state.
    if (localBroker != null) {
      try {
        LogHelper.log(_logger, Level.INFO, CLASS_NAME, "quiesceBroker", "CWPZA5188", new Object[] { localBroker.getName() });
        // This path passes true to stop, whereas the listener-removal failure in startBroker
        // passes false.
        localBroker.stop(true);
      }
      catch (AdminException e) {
        LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "quiesceBroker", "CWPZA5189", new Object[] { e }, e);
      }
      // Cleared even when stop fails, so the next start always builds or reconnects to a broker
      // instead of reusing this one, and completes its configuration again.
      localBroker = null;
      haveCompletedBrokerConfig = false;
    }

    if (_logger.isLoggable(Level.FINER)) {
      LogHelper.log(_logger, Level.FINER, CLASS_NAME, "quiesceBroker", "EXIT localBroker:{0}", new Object[] { localBroker });
    }
  }

  /**
   * Compare a configured broker setting with the actual one. Issue a log
   * message only if a mismatch was detected.
   */
  private static void warnIfBrokerConfigMismatch(String key, Object model, Object actual) {
    // model must not be null; actual may be null, which counts as a mismatch.
    if (!model.equals(actual)) {
      LogHelper.log(_logger, Level.WARNING, CLASS_NAME, "warnIfBrokerConfigMismatch",
          "CWPZA5187", new Object[] { key, model, actual });
    }
  }

  /**
   * Purpose: Generate usernames and passwords from a-z A-Z 0-9
   */
  private static String getRandomName(int length) {
    // The pool has 62 characters, so nextInt returns an index from 0 to 61 for each position; a
    // length of 16 gives 16 characters, and a length of 0 gives "".
    String chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    StringBuilder result = new StringBuilder();

    for (int i = 0; i < length; i++) {
      result.append(chars.charAt(RANDOM.nextInt(chars.length())));
    }

    return result.toString();
  }

  /**
   * @return the local broker, or null if it has not been started
   */
  public synchronized static LocalBroker getLocalBroker() {
    // Returns the shared reference, which is null before a start and after quiesceBroker.
    return localBroker;
  }

  /**
   * @return true, if MQTT broker is running
   */
  public synchronized static boolean isLocalBrokerRunning() {
    if (localBroker != null) {
      try {
        // Both conditions are needed, so a broker that started but failed before its listener was
        // added reports false; an AdminException from isRunning also ends in false.
        return localBroker.isRunning() && haveCompletedBrokerConfig;
      }
      catch (AdminException e) {
        if (_logger.isLoggable(Level.FINE)) {
          LogHelper.log(_logger, Level.FINE, CLASS_NAME, "isBrokerRunning", "e:{0}", new Object[] { e }, e);
        }
      }
    }
    return false;
  }

  public static String getStringGlobalContextValue(String gcKey, String defaultValue) {
    Object value = GlobalContext.zget(gcKey, null);
    // Any non-null context value is turned into its toString form, so for example an Integer 1883
    // becomes "1883", which the typed getters parse back.
    return (value == null) ? defaultValue : value.toString();
  }

  public static boolean getBooleanGlobalContextValue(String gcKey, boolean defaultValue) {
    String value = getStringGlobalContextValue(gcKey, null);
    // Boolean.parseBoolean returns true only for "true" in any case; "yes" or "1" give false
    // without an exception.
    return (value == null) ? defaultValue : Boolean.parseBoolean(value);
  }

  public static byte getByteGlobalContextValue(String gcKey, byte defaultValue) {
    String value = getStringGlobalContextValue(gcKey, null);
    // Unlike the boolean getter, a malformed or out-of-range value such as "200" throws
    // NumberFormatException.
    return (value == null) ? defaultValue : Byte.parseByte(value);
  }

  public static int getIntGlobalContextValue(String gcKey, int defaultValue) {
    String value = getStringGlobalContextValue(gcKey, null);
    // A non-numeric value such as "abc" throws NumberFormatException, which startBroker catches as
    // a RuntimeException.
    return (value == null) ? defaultValue : Integer.parseInt(value);
  }

  public static long getLongGlobalContextValue(String gcKey, long defaultValue) {
    String value = getStringGlobalContextValue(gcKey, null);
    // Same parsing rule as the int getter, with the full long range.
    return (value == null) ? defaultValue : Long.parseLong(value);
  }
}
