package zero.messaging.broker.bridge;

import com.ibm.micro.bridge.transformation.AbstractTransformationFactory;
import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.bridge.transformation.BridgeMessage;
import com.ibm.micro.bridge.transformation.Transformation;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.messaging.connection.config.StoreAndForwardName;

/**
 * Implements a BridgeMessage transformation factory for the flow pipe activity
 * monitoring. Each transformation it creates records a pulse for its
 * store and forward name each time a BridgeMessage passes through it.
 * 
 */
public class PipeActivityMonitor extends AbstractTransformationFactory {

	/**
	 * The name used for logging and as the factory name (that of PipeManager).
	 */
	public static final String CLASS_NAME = PipeManager.class.getCanonicalName();

	/**
	 * The logger used by this class.
	 */
	private static Logger _logger =
		Logger.getLogger(CLASS_NAME, "zero.messaging.broker.messages");

	/**
	 * Property key that initialise reads to find the store and forward name this transformation
	 * pulses.
	 */
	public static final String STORE_AND_FORWARD_NAME = "storeAndForwardName";
	
	/**
	 * Passes every message through unchanged. Its only effect is a pulse for its flow.
	 */
	public static class ActivityTransformation extends Transformation {
		
		private String storeAndForwardName;
			
		public BridgeMessage doTransformation(BridgeMessage message) throws BridgeException {
			
			if (_logger.isLoggable(Level.FINER)) {
		    	LogHelper.log(_logger, Level.FINER, CLASS_NAME,
		    			"doTransformation", "this:{0} storeAndForwardName:{1}",
		    			new Object[]{this, storeAndForwardName});	    		    	
		    }

			// The pulse is keyed by this string as given. getLastPulse and reset look up
			// name.toString(), so the property value must equal that form to be found.
			recordPulse(storeAndForwardName);
			return message;
		}
		
		@Override
		public void initialise() throws BridgeException {
			// If the property is absent this is null, and pulses are then recorded under a null
			// key.
			storeAndForwardName = (String)getProperties().get(STORE_AND_FORWARD_NAME);
			if (_logger.isLoggable(Level.FINER)) {
		    	LogHelper.log(_logger, Level.FINER, CLASS_NAME,
		    			"initialise", "this:{0} storeAndForwardName:{1}",
		    			new Object[]{this, storeAndForwardName});	    		    	
		    }
		}
	}
	
	/**
	 * Last pulse time of each flow, keyed by store and forward name.
	 */
	private static Map<String, Long> timestamps = new HashMap<String, Long>();
	/**
	 * Returned for flows with no recorded pulse. It is 0 until the first PipeActivityMonitor is
	 * built, and each new instance moves it to the current time for every such flow.
	 */
	private static long defaultTimestamp;
	
	/** 
	 * Updates the last pulse time of the pipe specified by the StoreAndForwardName
	 * to the system's current time.
	 * 
	 * @see PipeActivityMonitor#reset(StoreAndForwardName)
	 * @see PipeActivityMonitor#getLastPulse(StoreAndForwardName)
	 * 
	 * @param name The StoreAndForwardName of the flow to be pulsed. 
	 */
	protected synchronized static void recordPulse(StoreAndForwardName name) {
		recordPulse(name.toString());
	}	
	
	/**
	 * All access to timestamps goes through synchronized static methods, which share the class
	 * lock, because HashMap is not safe for concurrent updates.
	 */
	private synchronized static void recordPulse(String name) {
		Long timestamp = System.currentTimeMillis();
		if (_logger.isLoggable(Level.FINER)) {
	    	LogHelper.log(_logger, Level.FINER, CLASS_NAME,
	    			"recordPulse", "name:{0} timestamp:{1}",
	    			new Object[]{name, timestamp});	    		    	
	    }
		
		timestamps.put(name, timestamp);
	}
	
	/** 
	 * Removes any existing knowledge of the specified flow from the map of 
	 * pipes, so that its last pulse falls back to the default timestamp
	 * until a pulse is recorded.
	 * 
	 * @see PipeActivityMonitor#recordPulse(StoreAndForwardName)
	 * @see PipeActivityMonitor#getLastPulse(StoreAndForwardName)
	 * 
	 * @param name The StoreAndForwardName of the flow to be reset. 
	 */
	
	protected synchronized static void reset(StoreAndForwardName name) {
		reset(name.toString());
	}
	
	/**
	 * After this, getLastPulse gives defaultTimestamp for the flow until the next pulse.
	 */
	private synchronized static void reset(String name) {
		if (_logger.isLoggable(Level.FINER)) {
	    	LogHelper.log(_logger, Level.FINER, CLASS_NAME,
	    			"reset", "name:{0}",
	    			new Object[]{name});	    		    	
	    }
		timestamps.remove(name);
	}
	
	/** 
	 * Returns the last pulse time of the pipe specified by the StoreAndForwardName.
	 * If no recordPulse has been received for this pipe then the defaultTimestamp
	 * is returned.
	 * 
	 * @see PipeActivityMonitor#recordPulse(StoreAndForwardName)
	 * @see PipeActivityMonitor#reset(StoreAndForwardName)
	 * 
	 * @param name The StoreAndForwardName of the flow to be checked. 
	 */
	protected synchronized static long getLastPulse(StoreAndForwardName name) {
		return getLastPulse(name.toString());
	}
	
	private synchronized static long getLastPulse(String name) {
		Long flowTimestamp = timestamps.get(name);
		if (_logger.isLoggable(Level.FINER)) {
	    	LogHelper.log(_logger, Level.FINER, CLASS_NAME,
	    			"getLastPulse", "name:{0} flowTimestamp:{1} defaultTimestamp:{2}",
	    			new Object[]{name, flowTimestamp, defaultTimestamp});	    		    	
	    }
		// For example, a flow reset after a pulse at 5000 reports defaultTimestamp, not 5000.
		return (flowTimestamp == null)
			? defaultTimestamp
			: flowTimestamp;
	}
	
	private synchronized static void resetDefaultTimestamp() {
		defaultTimestamp = System.currentTimeMillis();
	}
	
	public PipeActivityMonitor() {
		if (_logger.isLoggable(Level.FINER)) {
	    	LogHelper.log(_logger, Level.FINER, CLASS_NAME,
	    			"PipeActivityMonitor", "this:{0}",
	    			new Object[]{this});	    		    	
	    }
		
		resetDefaultTimestamp();
	}

	public Transformation getTransformation() {
		Transformation result = new ActivityTransformation();
		if (_logger.isLoggable(Level.FINER)) {
	    	LogHelper.log(_logger, Level.FINER, CLASS_NAME,
	    			"getTransformation", "this:{0} result:{1}",
	    			new Object[]{this, result});	    		    	
	    }
		return result;
	}

	/**
	 * The factory is named after PipeManager, not after this class.
	 */
	public String getName() {
		return CLASS_NAME;
	}
}
