/*
 * Runs the "zero broker" command-line task. runTask parses the arguments, takes the first one as a
 * sub command and hands the rest to list, destroy or help, showing the broker help when there is
 * no sub command or an unknown one. list and destroy work through the shared broker admin factory.
 * destroy compares the local broker's name and message store directory, read from the global
 * context, with the target broker's definition, then applies either the local or the remote rules
 * before deleting. Each sub command calls setCommand first, and AdminException failures are logged
 * and printed rather than thrown.
 */
package zero.messaging.broker.tasks;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.BrokerDefinition;
import com.ibm.micro.admin.BrokerFactory;
import com.ibm.micro.admin.ResourceNotFoundException;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.Help;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.core.logging.LogHelper;
import zero.management.appconfig.Application;
import zero.messaging.broker.BrokerControl;

public class BrokerCommandHandler extends ZeroBaseTask {
    private static String CLASS_NAME = BrokerCommandHandler.class.getCanonicalName();

    private static Logger _logger = Logger.getLogger(CLASS_NAME, "zero.messaging.broker.messages");

    /**
     * Package-private and non-final, so code in the same package can assign a different factory;
     * every sub command goes through this one field.
     */
    BrokerFactory _factory = BrokerFactory.INSTANCE;

    private static final String LIST_COMMAND = "zero broker list";
    private static final String DELETE_COMMAND = "zero broker destroy";
    private static final String HELP_COMMAND = "zero broker help";

    // Name of the sub command currently being run
    protected String _subCommandTaskName = "zero broker";

    /**
     * Returns the name recorded by the last sub command that ran, or "zero broker" before any has
     * run.
     */
    public String getCommand() {
        return _subCommandTaskName;
    }

    protected void setCommand(String command) {
        _subCommandTaskName = command;
    }

    /**
     * @see zero.cli.tasks.commands.ZeroBaseTask#runTask(java.util.List)
     */
    @Override
    public void runTask(List<String> args) throws CliException {
        CommandLine parser = new CommandLine();
        parser.parse(args);
        List<String> parsedArgs = parser.getArguments();
        // With no arguments at all there is nothing to dispatch on, so the general broker help is
        // shown instead.
        if (parsedArgs.size() == 0) {
            runHelp();
            return;
        }
        // Removing the sub command leaves only its own arguments in the list, so destroy sees the
        // broker name first.
        String subCommand = parsedArgs.remove(0);
        // Matching ignores case, so "LIST" and "Destroy" are accepted too.
        if (subCommand.equalsIgnoreCase("destroy")) {
            destroy(parsedArgs, parser);
        } else if (subCommand.equalsIgnoreCase("list")) {
            list(parsedArgs, parser);
        } else if (subCommand.equalsIgnoreCase("help")) {
            help();
        } else {
            System.out.println(BrokerMessages.getString(BrokerMessages.Broker_UNKNOWN_OPTION, subCommand));
            runHelp();
        }
    }
    /**
     * Prints a table of the configured brokers and their message store directories.
     * @param args
     * @param parser
     */
    protected void list(List<String> args, CommandLine parser) {
        setCommand(LIST_COMMAND);
        try {
            String[] brokers = _factory.list();
            // Both a null array and an empty one print the "none defined" message, and no header
            // is printed.
            if (brokers == null || brokers.length == 0) {
                System.out.println(BrokerMessages.getString(BrokerMessages.Broker_NONE_DEFINED));
                return;
            }
            int maxLength = 0;
            // Table formatting - first get longest broker name
            List<String>brokerNames = new LinkedList<String>(); // makes printing easier
            List<String>dataDirectories = new LinkedList<String>(); // makes printing easier
            for (String broker : brokers) {
                // An AdminException from any lookup jumps to the catch below before anything is
                // printed, so a partial table never appears.
                BrokerDefinition def=_factory.getByName(broker).getDefinition();
                String dataDir = def.getDataDirectory();
                if (broker.length() > maxLength) {
                    maxLength = broker.length();
                }
                // build up the 2 lists to make printing easier
                brokerNames.add(broker);
                // Both lists are filled in the same order, which keeps each name paired with its
                // directory for the printing loop.
                dataDirectories.add(dataDir);
            }
            String nameHeader = BrokerMessages.getString(BrokerMessages.Broker_NAME);
            String dataDirHeader = BrokerMessages.getString(BrokerMessages.Broker_DATA_DIR);
            // The header can be wider than every broker name, so it also counts toward the column
            // width.
            if (nameHeader.length() > maxLength) {
                maxLength = nameHeader.length();
            }
            System.out.print(nameHeader);
            // pad with spaces to line up the second column
            int headerSpaces = maxLength - nameHeader.length() + 1;
            for (int i=0; i<headerSpaces; i++) {
                System.out.print(' ');
            }
            System.out.println(dataDirHeader);
            // now spit out the brokers match up broker with data dir
            for (String s : brokerNames) {
                int spaces = maxLength + 1 - s.length();
                System.out.print(s);
                for (int i=0; i<spaces; i++) {
                    System.out.print(' ');
                }
                // Taking the head of the list each time returns the directory that was added
                // together with this name.
                System.out.println(dataDirectories.remove(0));
            }
        }
        catch (AdminException e) {
            if (_logger.isLoggable(Level.SEVERE)) {
                LogHelper.log(_logger,
                        Level.SEVERE,
                        CLASS_NAME,
                        "list",
                        "factory.list threw:{0}",
                        new Object[] { e },
                        e);
            }
            System.out.println(BrokerMessages.getString(BrokerMessages.Broker_LIST_FAILED, e));
        }
    }
    /**
     * Deletes the named broker definition. The local broker can only be deleted while the
     * application is stopped; any other broker requires its message store directory.
     * @param args first the broker name, then optionally the message store directory
     * @param parser command line 
     */
    protected void destroy(List<String> args, CommandLine parser) {
        setCommand(DELETE_COMMAND);
        // First arg is the broker name which has to be here
        String brokerToDestroy = (args.size() > 0)? args.remove(0) : null;
        if (brokerToDestroy == null) {
            System.out.println(BrokerMessages.getString(BrokerMessages.Broker_MUST_BE_SPECIFIED));
            return;
        }
        // Ensure the broker exists
        try {
            // Checking existence first lets a missing broker get its own message instead of a
            // generic destroy failure.
            boolean brokerExists = _factory.exists(brokerToDestroy);
            if (!brokerExists) {
                System.out.println(BrokerMessages.getString(BrokerMessages.Broker_DOES_NOT_EXIST, brokerToDestroy));
                return;
            }
        } catch (AdminException e) {
            if (_logger.isLoggable(Level.SEVERE)) {
                LogHelper.log(_logger,
                        Level.SEVERE,
                        CLASS_NAME,
                        "destroy",
                        "_factory.exists threw:{0}",
                        new Object[] { e },
                        e);
            }
            System.out.println(BrokerMessages.getString(BrokerMessages.Broker_EXISTENCE_INDETERMINATE, brokerToDestroy, e));
            return;
        }
        String localDataDir = null;
        String destroyDataDir = null;
        // This is null when no local broker name is configured, and then destroyLocalBroker below
        // is false.
        String thisBrokerName = getLocalBrokerName();
        String messageStoreDirectory = (args.size() > 0)? args.remove(0) : null;
        boolean destroyLocalBroker = brokerToDestroy.equals(thisBrokerName);
        boolean destroyLocalApplicationsDataDirectory;
        boolean messageStoreMatchesDestroyDataDirectory;
        try {
            // The default is the relative path "messageStore", which sameFile resolves against the
            // current working directory.
            localDataDir = BrokerCommandHandler.getLocalBrokerDataDir();
            BrokerDefinition destroyBrokerDef=_factory.getByName(brokerToDestroy).getDefinition();
            destroyDataDir = destroyBrokerDef.getDataDirectory();
            // This is true only when the target broker's store is the same directory as the local
            // application's store.
            destroyLocalApplicationsDataDirectory = sameFile(localDataDir, destroyDataDir);
            // now test if the supplied message store matches the data directory of the broker
            messageStoreMatchesDestroyDataDirectory = sameFile(messageStoreDirectory, destroyDataDir);
        } catch (AdminException e) {
            if (_logger.isLoggable(Level.SEVERE)) {
                LogHelper.log(_logger,
                        Level.SEVERE,
                        CLASS_NAME,
                        "destroy",
                        "_factory.getByName() threw:{0}",
                        new Object[] { e },
                        e);
            }
            System.out.println(BrokerMessages.getString(BrokerMessages.Broker_DESTROY_FAILED, brokerToDestroy, e));
            return;
        } catch (IOException e) {
            if (_logger.isLoggable(Level.SEVERE)) {
                LogHelper.log(_logger,
                        Level.SEVERE,
                        CLASS_NAME,
                        "destroy",
                        "sameFile threw:{0}",
                        new Object[] { e },
                        e);
            }
            System.out.println(BrokerMessages.getString(BrokerMessages.Broker_DESTROY_FAILED, brokerToDestroy, e));
            return;
        }
        // local broker name but a different data directory: treat it as a remote broker
        if (destroyLocalBroker && !destroyLocalApplicationsDataDirectory) {
            if (messageStoreDirectory==null) {
                System.out.println(BrokerMessages.getString(BrokerMessages.Broker_LOCAL_REMOTE_CONFUSION, brokerToDestroy));
                return;
            }
            destroyLocalBroker=false;
        }
        // A broker not configured locally goes through the same directory checks.
        if (!destroyLocalBroker) { // might have changed above
            // a remote broker needs its message store directory
            if (messageStoreDirectory==null) {
                System.out.println(BrokerMessages.getString(BrokerMessages.Broker_MESSAGE_STORE_DIR_MUST_BE_SPECIFIED, brokerToDestroy));
                return;
            }
            // The given directory must resolve to the broker's own data directory. This stops a
            // broker from being destroyed when the store was named by mistake.
            if (!messageStoreMatchesDestroyDataDirectory) {
                System.out.println(BrokerMessages.getString(BrokerMessages.Broker_MESSAGE_STORE_WRONG, brokerToDestroy, messageStoreDirectory, destroyDataDir));
                return;
            }
        }
        // The local broker is only deleted after its application reports STOPPED. Any other status
        // is printed back to the user.
        if (destroyLocalBroker) {
            // the application using the local broker must be stopped
            File appHome = getResolvedAppRoot();
            Application app = Application.getApplication(appHome);
            Application.Status status = app.getStatus();
            if (status != Application.Status.STOPPED) {
                System.out.println(BrokerMessages.getString(BrokerMessages.Broker_STOP_BROKER_FIRST, status));
                return;
            }
        }
        try {
            // Reaching this point means all the checks above passed for this broker, whether it is
            // local or remote.
            _factory.delete(brokerToDestroy);
            System.out.println(BrokerMessages.getString(BrokerMessages.Broker_DELETED, brokerToDestroy));
        } catch(ResourceNotFoundException rnfe) {
            // not necessarily an error if the broker was deleted in the meantime
            System.out.println(BrokerMessages.getString(BrokerMessages.Broker_DOES_NOT_EXIST, brokerToDestroy));
        }catch (AdminException e) {
            if (_logger.isLoggable(Level.SEVERE)) {
                LogHelper.log(_logger,
                Level.SEVERE,
                        CLASS_NAME,
                        "destroy",
                        "factory.delete threw:{0}",
                        new Object[] { e },
                        e);
            }
            System.out.println(BrokerMessages.getString(BrokerMessages.Broker_DESTROY_FAILED, brokerToDestroy, e));
        }
    }
    /**
     * Records the help sub command name before printing the broker help.
     */
    protected void help() {
        setCommand(HELP_COMMAND);
        runHelp();
    }
    
    /**
     * Two nulls count as the same file and one null counts as different. Otherwise the canonical
     * paths are compared, which resolves relative paths, "." and ".." segments and symbolic links.
     * getCanonicalPath can throw IOException, which destroy reports as a failure.
     */
    protected boolean sameFile(String fileName1, String fileName2) throws IOException{
        if (fileName1 == null && fileName2 == null) {
            return true;
        } else if (fileName1 == null || fileName2 == null) {
            return false;
        } else {
            // could be soft links, etc...
            String f1c= new File(fileName1).getCanonicalPath();
            String f2c = new File(fileName2).getCanonicalPath();
            return f1c.equals(f2c);
        }
    }
    
    protected void runHelp() {
        // Delegates to the general help task with the "broker" topic, so the text comes from that
        // task.
        Help h = new Help();
        List<String> helpArgs = new LinkedList<String>();
        helpArgs.add("broker");
        h.runTask(helpArgs);
    }
    
    protected static String getLocalBrokerName(){
        // Returns null when the global context has no configured broker name.
        return BrokerControl.getStringGlobalContextValue("/config/messaging/broker/name",null);
    }
    
    protected static String getLocalBrokerDataDir(){
        // Falls back to "messageStore" when no message store directory is configured.
        return BrokerControl.getStringGlobalContextValue("/config/messaging/broker/messageStore", "messageStore");
    }
}
