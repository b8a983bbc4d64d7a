package zero.messaging.broker.tasks;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zero.cli.tasks.Messages;

/**
 * Lists the message keys explicitly required by zero.messaging.broker.tasks
 * 
 */
public class BrokerMessages extends Messages {
    /**
     * The same bundle name is used for the logger in BrokerCommandHandler.
     */
    private static final String BUNDLE_NAME = "zero.messaging.broker.messages";
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    // Broker specific use messages
    public static final String Zero_CMD_BROKER = "ZeroCmd.broker";
    public static final String Zero_CMD_BROKER_LIST = "ZeroCmd.broker.list";
    public static final String Zero_CMD_BROKER_DESTROY = "ZeroCmd.broker.destroy";
    // Broker specific messages
    public static final String Broker_UNKNOWN_OPTION = "CWPZA5250";
    public static final String Broker_STOP_BROKER_FIRST = "CWPZA5251";
    public static final String Broker_DELETED = "CWPZA5252";
    public static final String Broker_DOES_NOT_EXIST = "CWPZA5253";
    public static final String Broker_DESTROY_FAILED = "CWPZA5254";
    public static final String Broker_MUST_BE_SPECIFIED = "CWPZA5255";
    public static final String Broker_NONE_DEFINED = "CWPZA5256";
    public static final String Broker_MESSAGE_STORE_DIR_MUST_BE_SPECIFIED = "CWPZA5257";
    public static final String Broker_LIST_FAILED = "CWPZA5258";
    public static final String Broker_EXISTENCE_INDETERMINATE = "CWPZA5259";
    public static final String Broker_LOCAL_REMOTE_CONFUSION = "CWPZA5260";
    public static final String Broker_MESSAGE_STORE_WRONG = "CWPZA5261";
    // Broker command line table
    public static final String Broker_NAME = "ZeroCmd.broker.brokerNameHeader";
    public static final String Broker_DATA_DIR = "ZeroCmd.broker.messageStoreDirectoryHeader";

    /**
     * Gets a string from a given bundle using zero.messaging.broker.tasks.BrokerMessages.BUNDLE_NAME as the bundle
     *
     * @param key - the key of the string
     * @return the string with the given key
     */
    public static String getString(String key) {
        // Calls that pass only a key resolve to this overload, so the text is returned without any
        // argument binding.
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key yields a marker such as "!CWPZA5250!" instead of an exception, so
            // absent text shows up in output.
            return '!' + key + '!';
        }
    }

    /**
     * Gets the formatted string
     *
     * @param key - the key of the string
     * @param args - the arguments for a parameterized string
     *
     * @return the string with params substituted
     */
    public static String getString(String key, Object... args) {
        // Used when arguments are passed. A missing key returns the same marker, and the arguments
        // are dropped.
        try {
            String message = RESOURCE_BUNDLE.getString(key);
            return bind(message, args);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
