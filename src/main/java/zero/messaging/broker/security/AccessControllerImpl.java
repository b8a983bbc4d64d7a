package zero.messaging.broker.security;

import com.ibm.mqttdirect.security.access.AccessException;
import com.ibm.mqttdirect.security.access.IClientAccessController;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.HandlerInfo;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.logging.LogHelper;

/**
 *  Implementation of the client access controller used by the broker 
 *  custom access controller plugin
 *
 */
public final class AccessControllerImpl implements IClientAccessController 
{
	private static final String CLASS_NAME = AccessControllerImpl.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	private static final String READ = "GET";
	private static final String WRITE = "POST";
	private static final String QUEUE = "queue";
	private static final String TOPIC = "topic";
			
	public AccessControllerImpl()
	{
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(CLASS_NAME, "AccessControllerImpl");
		}
		
		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(CLASS_NAME, "AccessControllerImpl");
		}
	}
	
	
	/**
	 * Return true if the given subject is allowed to perform the requested
	 * operation
	 * 
	 * @param clientSubject
	 * @param destination
	 * @param operation 0 queue read, 1 queue write, 2 topic read, 3 topic write
	 * @return true if subject is allowed to perform the requested operation
	 * 
	 * @exception com.ibm.mqttdirect.security.access.AccessException
	 *       might be raised
	 */
	@SuppressWarnings("unchecked")
    public boolean isOk(Subject clientSubject, String destination, int operation)
			throws AccessException 
	{
		if(logger.isLoggable(Level.FINER))
		{
			logger.entering(CLASS_NAME, "isOk", new Object[]{clientSubject, destination, operation});
		}
		
		HashMap<String, Object> instanceData = new HashMap<String, Object>();

		// An operation outside 0 to 3 adds neither method nor destination. The event is still
		// fired, carrying only the subject.
		switch(operation)
		{
			case 0: // queue read
				instanceData.put("method", READ);
				instanceData.put(QUEUE, destination);
				break;
				
			case 1: // queue write
				instanceData.put("method", WRITE);
				instanceData.put(QUEUE, destination);
				break;
				
			case 2: // topic read
				instanceData.put("method", READ);
				instanceData.put(TOPIC, destination);
				break;
				
			case 3: // topic write
				instanceData.put("method", WRITE);
				instanceData.put(TOPIC, destination);
				break;
		}
		
		// Add the subject to the context
		instanceData.put("subject", clientSubject);

		boolean isAuthorized = false;
		
		try
		{	
			// Perform a fire and return so we get the latest authorization
			// results.  These are stored on the /event path 
			Map<String, Object> returnedEventData = EventEngine.fire("authorizeMessage", instanceData, new AuthorizationDispatcher());
			
			// Get the latest authorization results 
            isAuthorized = returnedEventData.containsKey("isAuthorized") ? (Boolean) returnedEventData
                    .get("isAuthorized") : false;
		}
		catch(Exception e)
		{
			// Any failure while firing or reading the result leaves isAuthorized false, so errors
			// deny access.
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "isOk", "CWPZA5150", e, e);
		}
		
		logger.exiting(CLASS_NAME, "isOk", "isAuthorized =[" + isAuthorized + "]");
		
		return isAuthorized;
	}

	/**
     * Custom dispatcher to fire authorization events.  This dispatcher allows 
     * populating subject details and authorization results on the global context, 
     * which this access controller then reads in order to return an authorization 
     * result to the calling process in the broker.  
     */
    private  static class AuthorizationDispatcher extends EventDispatcher
    {
        /**
         * These fields are per instance, and a new dispatcher is created for every isOk call.
         */
        private String CLASS_NAME = AuthorizationDispatcher.class.getCanonicalName();

        private Logger logger = Logger.getLogger(CLASS_NAME);
        
        private static final String eventKey = "/event/isAuthorized";
        
        public AuthorizationDispatcher()
        {
            super();
        }

        /**
         * @param handler
         *        the instance of the handler to fire
         * @return false if we should signal to STOP the firing of any further
         *         event handlers.
         */
        @Override
        public boolean invoke(HandlerInfo handler) throws FileNotFoundException,
                NoSuchMethodException
        {
            
            // Once an earlier handler has set /event/isAuthorized to true, the remaining handlers
            // are skipped. Returning false stops the firing.
            if (isAuthorized(handler))
            {
                //Already authorized, don't continue authorizing
                return false;
            }
            
            super.invoke(handler);
            
            //If authorized is true, then tell the event engine to stop
            return !isAuthorized(handler);
        }
        
        /**
         * Return the latest authorization state
         * 
         * @param handler
         * @return the authorization state stored on the global context
         */
        private boolean isAuthorized(HandlerInfo handler)
        {
            // An absent value counts as not authorized.
            boolean isAuthorized = (Boolean) GlobalContext.zget(eventKey, Boolean.FALSE);

            if (logger.isLoggable(Level.FINE))
            {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "isAuthorized", "handler [" + handler + "] isAuthorized =[" + isAuthorized + "]");
            }
            
            return isAuthorized;
        }
    }

}
