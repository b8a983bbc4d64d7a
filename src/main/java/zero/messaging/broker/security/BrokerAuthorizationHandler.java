package zero.messaging.broker.security;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import zero.core.context.GlobalContext;
import zero.core.security.TokenService;
import zero.core.security.authorization.AuthorizationHandler;

/**
 * Broker extension of the AuthorizationHandler.  Adds the ability to populate subject
 * properties prior to invoking onAuthorize
 * 
 *
 */
public class BrokerAuthorizationHandler extends AuthorizationHandler
{
    private static final String CLASS_NAME = BrokerAuthorizationHandler.class.getCanonicalName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    
    public BrokerAuthorizationHandler()
    {
        super();
    }
    
    
    /**
     * Authorize a message where the subject is provided by the broker via the 
     * global context.  
     */
    public void onAuthorizeMessage()
    {
        if(logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, "onAuthorizeMessage");
        }
        
        //Get the client subject, which in the broker will be passed into the global context
        //under the /event path
        Subject clientSubject = (Subject) GlobalContext.zget("/event/subject");

        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CLASS_NAME, "onAuthorizeMessage", "populate subject info before calling parent authorize");
        }
        
        // Subject details must be filled in before onAuthorize runs, so the parent's checks see
        // the populated subject.
        TokenService.populateSubjectInfo(clientSubject);
        
        //fire the parent's authorization
        onAuthorize();
        
        if(logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, "onAuthorizeMessage");
        }
    }
}
