package zero.messaging.broker.bridge;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.config.ConfigLoader;
import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;
import zero.messaging.broker.BrokerControl;
import zero.messaging.connection.config.MessagingConfigManager;
import zero.util.MapStack;

/**
 * Timer handler that watches the file containing the dynamic configuration
 * for the bridge pipes, reloads it whenever it gets updated and ensures the
 * PipeManager flows are started.
 */
public class PipeManagerHandler {

	/**
	 * The name of this class.
	 */
	private static String CLASS_NAME = 
		PipeManagerHandler.class.getCanonicalName();
	
	/**
	 * The logger for this class.
	 */
	private static Logger _logger =
		Logger.getLogger(CLASS_NAME, "zero.messaging.broker.messages");
	
	
	/**
	 * Flags recording which parts of onTimer have been reached.
	 */
	private static boolean hitInvoked;
	/**
	 * These flags are private and only ever set to true, so once reached they stay set for the
	 * life of the class. They are only read in the entry log.
	 */
	private static boolean hitDynamicCheck;	
	private static boolean hitDynamicChange;
	
	/**
	 * Called on each timer tick. Failures while reloading the configuration
	 * are logged rather than thrown.
	 */
	public void onTimer() {
		if (_logger.isLoggable(Level.FINER)) {
	    	LogHelper.log(_logger, Level.FINER, CLASS_NAME,
	    			"onTimer",  "ENTRY this:{0} hitInvoked:{1} hitDynamicCheck:{2} hitDynamicChange:{3}",
	    			new Object[]{this, hitInvoked, hitDynamicCheck, hitDynamicChange});	    		
	    }	

		// While the broker is down nothing else happens: no file check and no startFlows.
		if (BrokerControl.isLocalBrokerRunning()) {

			hitInvoked = true;

			// If we haven't got a dynamic bridge link configuration then don't
			// worry about checking the file to see if it has been changed. 

			String path = (String)GlobalContext.zget("/config/messaging/broker/configFile", null);
			if (_logger.isLoggable(Level.FINEST)) {
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME,
						"onTimer",  "this:{0} path:{1}",
						new Object[]{this, path});	    		
			}	

			// A null path means there is no dynamic configuration, but flows are still started
			// below.
			if (path != null) {
				hitDynamicCheck = true;

				File vfile = VDirectory.getVFile(path);

				// We have a dynamic link. We need to have the file watcher tell us if it has changed,
				// but if it no longer exists then don't attempt to reload the configuration.

				if (vfile != null) {
					boolean changed;
					try {
						// A missing file counts as unchanged, so the last loaded configuration
						// stays in place.
						changed = DynamicConfigFileWatcher.hasChanged(vfile);
					} catch (FileNotFoundException e) {
						changed = false;
					}

					if (_logger.isLoggable(Level.FINEST)) {
						LogHelper.log(_logger, Level.FINEST, CLASS_NAME,
								"onTimer",  "this:{0} path:{1} changed:{2}",
								new Object[]{this, path, changed});	    		
					}	

					if (changed) {
						hitDynamicChange = true;
						// Flows are stopped before the old configuration is deleted and reset, so
						// none runs while it is being replaced. startFlows below brings them back.
						PipeManager.stopFlows();
						GlobalContext.zdelete("/config/connection/messaging", true);
						MessagingConfigManager.resetConnectionConfigurations();
						try {
							String url = vfile.toURI().toString();
							Reader is = Connection.doGET(url).getResponseBodyReader("UTF-8");
							ConfigLoader.loadFile(is, vfile.getAbsolutePath(), GlobalContext.getContext(), new MapStack(2));
						} catch (Exception e) {
							LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, 
									"onTimer", "CWPZA5102",
									new Object[] {path, e}, e); 
							// Removes whatever was partly loaded. The watcher has already stored
							// the new modified time, so this file version is not retried until it
							// changes again.
							GlobalContext.zdelete("/config/connection/messaging", true);
						}
					}
				}
			}
			// And make sure everything is running fine.
			PipeManager.startFlows();
		} else {
			if (_logger.isLoggable(Level.FINE)) {
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "onTimer",
						"Pipe manager skipped because broker is not running.", this);
			}
		}

		if (_logger.isLoggable(Level.FINER)) {
	    	LogHelper.log(_logger, Level.FINER,
	    			CLASS_NAME, "onTimer", 
	    			"EXIT this:{0}",
	    			this);
	    }		
	}
}
