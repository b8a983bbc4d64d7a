package zero.messaging.broker.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.LocalBroker;
import com.ibm.micro.admin.bridge.Bridge;
import com.ibm.micro.admin.bridge.FlowDefinition;
import com.ibm.micro.admin.bridge.Pipe;
import com.ibm.micro.admin.bridge.PipeDefinition;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.messaging.broker.BrokerControl;
import zero.messaging.connection.config.StoreAndForwardName;

/**
 * Keeps the bridge pipes of the local broker in line with the messaging connections: one pipe
 * per broker under /config/connection/messaging that lists storeAndForward entries, with one
 * outbound flow per entry from the local destination to the same destination of that broker.
 */
public class PipeManager {

	/**
	 * The name of this class.
	 */
	private static final String CLASS_NAME = PipeManager.class.getCanonicalName();

	/**
	 * The logger for this class.
	 */
	private static Logger _logger =
		Logger.getLogger(CLASS_NAME, "zero.messaging.broker.messages");

	/**
	 * Global context path of the messaging connections, one entry per broker.
	 */
	private static final String CONNECTIONS = "/config/connection/messaging/";

	/**
	 * Makes the missing pipes and starts those that are not running, resetting the pulse of each
	 * flow it starts. A pipe that cannot be made is logged and left out.
	 */
	public static synchronized void startFlows() {
		LocalBroker broker = BrokerControl.getLocalBroker();
		if (broker == null) {
			return;
		}
		Bridge bridge = broker.getBridge();
		for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(GlobalContext.getContext()).entrySet()) {
			String brokerName = entry.getKey().startsWith(CONNECTIONS)
				? entry.getKey().substring(CONNECTIONS.length()) : "";
			Object entries = (entry.getValue() instanceof Map)
				? ((Map<?, ?>) entry.getValue()).get("storeAndForward") : null;
			if (brokerName.isEmpty() || brokerName.contains("/")
					|| !(entries instanceof List) || ((List<?>) entries).isEmpty()) {
				continue;
			}
			try {
				Pipe pipe = (Arrays.asList(bridge.getPipeNames()).contains(brokerName))
					? bridge.getPipe(brokerName) : createPipe(bridge, brokerName, (List<?>) entries);
				if (!pipe.isRunning()) {
					if (_logger.isLoggable(Level.FINE)) {
						LogHelper.log(_logger, Level.FINE, CLASS_NAME, "startFlows",
								"starting pipe:{0}", new Object[] {brokerName});
					}
					for (String flowName : pipe.getDefinition().getOutboundFlowNames()) {
						PipeActivityMonitor.reset(StoreAndForwardName.parse(brokerName + "/" + flowName));
					}
					pipe.start();
				}
			} catch (PipeException e) {
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "startFlows", "CWPZA5103",
						new Object[] {brokerName, e}, e);
			} catch (AdminException e) {
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "startFlows", "CWPZA5103",
						new Object[] {brokerName, e}, e);
			}
		}
	}

	/**
	 * Stops and removes every pipe of the local broker.
	 */
	public static synchronized void stopFlows() {
		LocalBroker broker = BrokerControl.getLocalBroker();
		if (broker == null) {
			return;
		}
		Bridge bridge = broker.getBridge();
		for (String pipeName : bridge.getPipeNames()) {
			try {
				bridge.removePipe(pipeName);
			} catch (AdminException e) {
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "stopFlows", "CWPZA5104",
						new Object[] {pipeName, e}, e);
			}
		}
	}

	/**
	 * Makes the pipe to one broker, with an outbound flow per storeAndForward entry, such as
	 * queue/orders: from the local queue orders to BROKER/queue/orders.
	 */
	private static Pipe createPipe(Bridge bridge, String brokerName, List<?> entries) throws PipeException {
		PipeDefinition definition = bridge.createPipeDefinition(brokerName);
		definition.setContext(new PipeContext(new Hashtable<Object, Object>()));
		try {
			for (Object entry : entries) {
				StoreAndForwardName target = StoreAndForwardName.parse(brokerName + "/" + entry);
				if (target.getResourceName() == null) {
					throw new PipeException("Not a queue or topic: " + entry);
				}
				FlowDefinition flow = definition.createOutboundFlowDefinition(entry.toString());
				flow.setSource(target.getResourceName(),
						target.getResourceType() == StoreAndForwardName.Type.TOPIC);
				flow.setTarget(target.toString());
				flow.setConnectionFactory(brokerName + "/connectionFactory");
				Map<String, String> properties = new HashMap<String, String>();
				properties.put(PipeActivityMonitor.STORE_AND_FORWARD_NAME, target.toString());
				flow.addTransformation(PipeActivityMonitor.CLASS_NAME, properties);
				definition.addOutboundFlow(flow);
			}
			return bridge.addPipe(definition);
		} catch (IllegalArgumentException e) {
			throw new PipeException("Cannot make pipe " + brokerName, e);
		} catch (AdminException e) {
			throw new PipeException("Cannot make pipe " + brokerName, e);
		}
	}
}
