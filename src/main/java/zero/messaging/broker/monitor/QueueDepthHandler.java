/*
 * Answers queue-depth lookups against the local broker's dynamic queues. With no remaining value
 * path, get returns this handler when BrokerControl reports a positive port number and null
 * otherwise. With a value path, get treats the path as a queue name, moves the URI's value-path
 * offset past it, and returns the depth as an Integer. getQueueDepth scans for an exact name match
 * and returns 0 when the broker is absent, the queue is not found or an admin call fails.
 */
package zero.messaging.broker.monitor;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.LocalBroker;
import com.ibm.micro.admin.MessagingEngine;
import com.ibm.micro.admin.Queue;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.core.logging.LogHelper;
import zero.messaging.broker.BrokerControl;

public class QueueDepthHandler extends BaseCommandImpl
{

    private static final String CLASS_NAME = QueueDepthHandler.class.getName();

    private static Logger _logger = Logger.getLogger(CLASS_NAME);

    public QueueDepthHandler()
    {
        super();
    }

    @Override
    public void onGcMiss()
    {
        if (_logger.isLoggable(Level.FINER))
        {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onGcMiss",
                    "this:{0}", new Object[] { this });
        }
        GlobalContext.zput("/event/result", this);
    }

    @Override
    public <V> V get(ParsedURI parsedUri)
    {
        if (_logger.isLoggable(Level.FINER))
        {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "get",
                    "ENTRY this:{0} parsedUri:{1}",
                    new Object[] { this, parsedUri });
        }
        V result;
        if (!parsedUri.hasRemainingValuePath())
        {
            // A port of 0 or below yields null instead of the handler.
            result = (V) ((BrokerControl.getPortNumber() > 0) ? this : null);
        }
        else
        {
            String queueName = parsedUri.getValuePath();
            // The offset becomes the name length plus one, so "orders" gives 7.
            parsedUri.setValuePathOffset(queueName.length() + 1);
            // The depth is boxed so it fits the generic return type; a result of 0 can also mean
            // an unknown queue.
            result = (V) Integer.valueOf(getQueueDepth(queueName));
        }

        if (_logger.isLoggable(Level.FINER))
        {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "get",
                    "EXIT this:{0} result:{1}", new Object[] { this, result });
        }
        return result;
    }

    public int getQueueDepth(String queueName)
    {
        if (_logger.isLoggable(Level.FINER))
        {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getQueueDepth",
                    "ENTRY this:{0} queueName:{1}",
                    new Object[] { this, queueName });
        }
        LocalBroker broker = BrokerControl.getLocalBroker();
        if (broker != null)
        {
            MessagingEngine engine;
            Queue[] queues;
            try
            {
                engine = broker.getMessagingEngine();
                queues = engine.getDynamicQueues();

                // This is a linear scan where the first case-sensitive exact name match wins.
                for (Queue queue : queues)
                {
                    if (queueName.equals(queue.getName()))
                    {
                        int result = queue.getCurrentDepth();
                        if (_logger.isLoggable(Level.FINER))
                        {
                            LogHelper.log(_logger, Level.FINER, CLASS_NAME,
                                    "getQueueDepth",
                                    "EXIT this:{0} result:{1}",
                                    new Object[] { this, Integer.valueOf(result) });
                        }
                        return result;
                    }
                }
            }
            catch (AdminException e)
            {
                // The failure is logged at WARNING with the queue name and exception, then falls
                // through to return 0.
                LogHelper.log(_logger, Level.WARNING, CLASS_NAME,
                        "getQueueDepth", "CWPZA5170W",
                        new Object[] { queueName, e }, e);
            }
        }
        if (_logger.isLoggable(Level.FINER))
        {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getQueueDepth",
                    "EXIT this:{0} broker:{1} unknown",
                    new Object[] { this, broker });
        }

        // Reached when the broker is null, no queue matched, or an AdminException was caught;
        // callers cannot tell these cases apart from an empty queue.
        return 0;
    }
}
