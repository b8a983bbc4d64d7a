/*
 * Collects a snapshot of the local broker's state into nested maps of strings to objects, which
 * get returns for the calling command to use. get reads broker-wide counters, persistence sizes
 * and limits, dynamic queues, bridge pipes with their outbound flow names, and listeners with
 * their connected clients, each group under its own top-level key. When the broker is not running,
 * the result holds only a "msg" entry. An admin failure partway through stores the exception
 * message under "msg" alongside whatever groups were already filled. onGcMiss registers this
 * instance itself as the event result in the global context.
 */
package zero.messaging.broker.monitor;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.Broker;
import com.ibm.micro.admin.Client;
import com.ibm.micro.admin.Communications;
import com.ibm.micro.admin.Listener;
import com.ibm.micro.admin.MessagingEngine;
import com.ibm.micro.admin.Persistence;
import com.ibm.micro.admin.Queue;
import com.ibm.micro.admin.ResourceNotFoundException;
import com.ibm.micro.admin.bridge.Bridge;
import com.ibm.micro.admin.bridge.Pipe;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.core.logging.LogHelper;
import zero.messaging.broker.BrokerControl;

/**
 * Handles fetching stats from the local broker and maps them into a Map a
 * command can return. The calling command can then use those stored stats as
 * it sees fit.
 * 
 */
public class BrokerStatsHandler extends BaseCommandImpl
{

    private static final String CLASS_NAME = BrokerStatsHandler.class.getName();

    /**
     * The logger is created with a named resource bundle, which java.util.logging uses to localize
     * message keys logged through it.
     */
    private static final Logger _logger = Logger.getLogger(CLASS_NAME,
            "zero.messaging.broker.messages");

    public BrokerStatsHandler()
    {
        super();
    }

    @Override
    public void onGcMiss()
    {
        // Stores this handler object, not a stats map, under /event/result in the global context.
        GlobalContext.zput("/event/result", this);
    }

    @Override
    public <V> V get(ParsedURI parsedUri)
    {
        if (_logger.isLoggable(Level.FINER))
        {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "get", "ENTRY");
        }

        // The same results map is returned on every path, so get never returns null.
        Map<String, Object> results = new HashMap<String, Object>();

        // The broker is fetched before the running check but is only used in the else branch,
        // after that check has passed.
        Broker broker = BrokerControl.getLocalBroker();
        if (!BrokerControl.isLocalBrokerRunning())
        {
            results.put("msg", "no broker found");
        }
        else
        {
            try
            {

                // All four sub-objects are fetched before anything is put, so an AdminException
                // here skips every group and leaves results holding only "msg".
                MessagingEngine me = broker.getMessagingEngine();
                Bridge bridge = broker.getBridge();
                Communications communications = broker.getCommunications();
                Persistence persistence = broker.getPersistence();

                results.put("name", broker.getName());

                Map<String, Object> stats = new HashMap<String, Object>();
                // These flat counters sit one level down, for example
                // results.get("stats").get("messagesSent").
                stats.put("uptime", broker.getUptime());
                stats.put("version", broker.getVersion());
                stats.put("bytesReceived", broker.getBytesReceived());
                stats.put("bytesSent", broker.getBytesSent());
                stats.put("messagesReceived", broker.getMessagesReceived());
                stats.put("messagesSent", broker.getMessagesSent());
                results.put("stats", stats);

                Map<String, Object> pers = new HashMap<String, Object>();
                pers.put("currentObjectStoreSize",
                        persistence.getCurrentObjectStoreSize());
                pers.put("logSize", persistence.getLogSize());
                // Limits come from the persistence definition, current sizes from persistence
                // itself, and the definition is requested again for each of the four entries.
                pers.put("maxLogSize", persistence.getDefinition()
                        .getMaxLogSize());
                pers.put("minObjectStoreSize", persistence.getDefinition()
                        .getMinObjectStoreSize());
                pers.put("maxObjectStoreSize", persistence.getDefinition()
                        .getMaxObjectStoreSize());
                pers.put("persistenceType", persistence.getDefinition()
                        .getPersistenceType());
                results.put("persistence", pers);

                // Queues are keyed by name, so a later queue with a duplicate name overwrites the
                // earlier entry; this array is iterated without the null check that pipes and
                // listeners get.
                Queue[] queues = me.getDynamicQueues();
                Map<String, Map<String, Object>> allQueues = new HashMap<String, Map<String, Object>>();
                for (Queue queue : queues)
                {
                    Map<String, Object> queueStat = new HashMap<String, Object>();
                    queueStat.put("currentDepth", queue.getCurrentDepth());
                    queueStat.put("consumerCount", queue.getConsumerCount());
                    queueStat.put("expiryTimeRemaining",
                            queue.getExpiryTimeRemaining());
                    queueStat.put("lifecycle", queue.getLifecycle());
                    queueStat.put("maxQueueDepth", queue.getMaximumDepth());
                    queueStat.put("maxMessageSize",
                            queue.getMaximumMessageSize());

                    allQueues.put(queue.getName(), queueStat);
                }
                results.put("queues", allQueues);

                Map<String, Object> pipes = new HashMap<String, Object>();
                String[] pipeNames = bridge.getPipeNames();
                // A null list of pipe names is treated as no pipes, leaving an empty "pipes" map.
                if (pipeNames == null)
                {
                    pipeNames = new String[0];
                }
                for (String pipeName : pipeNames)
                {
                    // Only the outbound-flow lookup below has its own catch; any other
                    // AdminException in this loop reaches the outer catch and ends collection.
                    Pipe pipe = bridge.getPipe(pipeName);

                    Map<String, Object> pipeDetails = new HashMap<String, Object>();
                    pipeDetails.put("isRunning", pipe.isRunning());
                    pipeDetails.put("isConnected", pipe.isConnected());

                    Map<String, Object> ofs = new HashMap<String, Object>();
                    String[] ofNames = null;
                    // If reading flow names fails, the failure is logged at FINE and the pipe is
                    // still recorded, with an empty outboundFlows map.
                    try
                    {
                        ofNames = pipe.getDefinition().getOutboundFlowNames();

                    }
                    catch (AdminException ae)
                    {
                        if (_logger.isLoggable(Level.FINE))
                        {
                            LogHelper.log(_logger, Level.FINE, CLASS_NAME,
                                    "get", "ae:{0}", ae, ae);
                        }
                    }
                    if (ofNames != null)
                    {
                        for (String ofName : ofNames)
                        {
                            // Each flow name maps to an empty map, so only names are reported;
                            // flows A and B give {A={}, B={}}.
                            ofs.put(ofName, new HashMap<String, Object>());
                        }
                    }
                    pipeDetails.put("outboundFlows", ofs);

                    pipes.put(pipeName, pipeDetails);
                }
                results.put("pipes", pipes);

                Map<String, Object> listns = new HashMap<String, Object>();
                Listener[] listeners = communications.getListeners();
                // A null listener array leaves "listeners" as an empty map rather than omitting
                // the key.
                if (listeners != null)
                {
                    for (Listener listener : listeners)
                    {
                        Map<String, Object> details = new HashMap<String, Object>();
                        details.put("type", listener.getType());

                        Map<String, Object> listenerClients = new HashMap<String, Object>();
                        Client[] clients = listener.getClients();
                        if (clients != null)
                        {
                            for (Client client : clients)
                            {
                                // This per-client try drops only the client whose lookup throws
                                // ResourceNotFoundException; the put comes last, so partly filled
                                // details are never stored, and the other clients and the listener
                                // are kept.
                                try
                                {
                                    Map<String, Object> clientDetails = new HashMap<String, Object>();
                                    clientDetails.put("connectionTime",
                                            client.getConnectionTime());
                                    clientDetails.put("lastActivityTime",
                                            client.getLastActivityTime());
                                    clientDetails.put(
                                            "numberOfInFlightMessages",
                                            client.getNumberOfInFlightMessages());
                                    clientDetails.put(
                                            "numberOfQueuedMessages",
                                            client.getNumberOfQueuedMessages());
                                    clientDetails.put("numberOfSubscriptions",
                                            client.getNumberOfSubscriptions());
                                    clientDetails.put("protocol",
                                            client.getProtocol());
                                    clientDetails.put("protocolVersion",
                                            client.getProtocolVersion());

                                    listenerClients.put(client.getName(),
                                            clientDetails);
                                }
                                catch (ResourceNotFoundException e)
                                {
                                    if (_logger.isLoggable(Level.FINE))
                                    {
                                        LogHelper.log(_logger, Level.FINE,
                                                CLASS_NAME, "get", "e:{0}", e,
                                                e);
                                    }
                                }

                            }
                        }
                        // The clients map is put even when empty or when every client was skipped.
                        details.put("clients", listenerClients);

                        listns.put(listener.getName(), details);
                    }
                }
                results.put("listeners", listns);
            }
            catch (AdminException e)
            {
                // Any AdminException not caught by the inner handlers lands here and is logged at
                // SEVERE. Groups already put stay in results, so callers can receive a partial
                // result together with "msg".
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "get",
                        "CWPZA5171", e, e);
                results.put("msg", e.getMessage());
            }
        }

        if (_logger.isLoggable(Level.FINER))
        {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "get",
                    "EXIT results:{0}", results);
        }

        // This cast is unchecked, so the caller's V must accept a Map<String, Object>.
        return (V) results;
    }

}
