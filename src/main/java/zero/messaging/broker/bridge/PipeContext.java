/*
 * A minimal JNDI Context that resolves only string names. lookup parses the name into a
 * StoreAndForwardName, fetches the messaging connection configuration for its broker, and returns
 * either the bridge connection factory or a JMS destination, depending on the resource type. The
 * environment is a private Hashtable filled at construction and handed out only as copies.
 * addToEnvironment and removeFromEnvironment edit it, but lookup never reads it. Every other
 * Context operation, lookup by Name included, throws a NamingException built by notImplemented,
 * and close only logs, so the context holds nothing that needs releasing.
 */
package zero.messaging.broker.bridge;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import zero.connection.jms.AbstractTransport;
import zero.core.connection.ConnectionException;
import zero.core.logging.LogHelper;
import zero.messaging.connection.config.MessagingConfigManager;
import zero.messaging.connection.config.StoreAndForwardName;

/**
 * PipeContext looks up connection factories, queues and topics from
 * store and forward names.
 * 
 */
public class PipeContext implements Context {

	/** 
	 * The name of this class 
	 */
	private static String CLASS_NAME = 
		PipeContext.class.getCanonicalName();
	
	/**
	 * The logger for this class. 
	 */
	private static Logger _logger = 
		Logger.getLogger(CLASS_NAME, "zero.messaging.broker.messages");
	
	/**
	 * Holds this context's own entries, so later changes to the table passed to the constructor do
	 * not show up here.
	 */
	private Hashtable<Object, Object> environment = 
		new Hashtable<Object, Object>();
	
	public PipeContext(Hashtable<?, ?> environment) {
		if (_logger.isLoggable(Level.FINER)) {	
			LogHelper.log(
				_logger, Level.FINER,
				CLASS_NAME,
				"PipeContext", "this:{0} environment:{1}",
				new Object[] {this, environment});
		}	
		// The entries are copied rather than the reference kept; a null environment makes putAll
		// throw NullPointerException.
		this.environment.putAll(environment);
	}
	
	/* (non-Javadoc)
	 * @see javax.naming.Context#addToEnvironment(java.lang.String, java.lang.Object)
	 */
	
	public Object addToEnvironment(String propName, Object propVal) throws NamingException {
		if (_logger.isLoggable(Level.FINER)) {	
			LogHelper.log(
				_logger, Level.FINER,
				CLASS_NAME,
				"addToEnvironment", "ENTRY this:{0} propName:{1} propVal:{2}",
				new Object[] {this, propName, propVal});
		}	
		
		// The previous value, or null if the property was unset, is returned as Context requires.
		// A null propVal makes Hashtable.put throw NullPointerException.
		Object old = environment.get(propName);
		environment.put(propName, propVal);
		if (_logger.isLoggable(Level.FINER)) {	
			LogHelper.log(
				_logger, Level.FINER,
				CLASS_NAME,
				"addToEnvironment", "EXIT this:{0} old:{1}",
				new Object[] {this, old});
		}	
		return old;
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#removeFromEnvironment(java.lang.String)
	 */
	public Object removeFromEnvironment(String propName) throws NamingException {
		
		if (_logger.isLoggable(Level.FINER)) {	
			LogHelper.log(
				_logger, Level.FINER,
				CLASS_NAME,
				"removeFromEnvironment", "ENTRY this:{0} propName:{1}",
				new Object[] {this, propName});
		}
		
		// Hashtable.remove returns null when the property was absent, so callers get null rather
		// than an error.
		Object old = environment.remove(propName);
		if (_logger.isLoggable(Level.FINER)) {	
			LogHelper.log(
				_logger, Level.FINER,
				CLASS_NAME,
				"removeFromEnvironment", "EXIT this:{0} old:{1}",
				new Object[] {this, old});
		}
		return old;
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#getEnvironment()
	 */
	public Hashtable<?,?> getEnvironment() throws NamingException {
		// A fresh copy is returned so callers cannot alter this context's environment through the
		// result.
		Hashtable<Object, Object> result = new Hashtable<Object, Object>();
		result.putAll(environment);
		if (_logger.isLoggable(Level.FINER)) {	
			LogHelper.log(
				_logger, Level.FINER,
				CLASS_NAME,
				"getEnvironment", "this:{0} result:{1}",
				new Object[] {this, result});
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see javax.naming.Context#close()
	 */
	public void close() throws NamingException {
		if (_logger.isLoggable(Level.FINER)) {	
			LogHelper.log(
				_logger, Level.FINER,
				CLASS_NAME,
				"close", "this:{0}",
				new Object[] {this});
		}
	}
	
	public Object lookup(String name) throws NamingException {
		if (_logger.isLoggable(Level.FINER)) {	
			LogHelper.log(
				_logger, Level.FINER,
				CLASS_NAME,
				"lookup", "ENTRY this:{0} name:{1}",
				new Object[] {this, name});
		}
		
		StoreAndForwardName storeAndForwardName;
		try {
			// A name that parse rejects with IllegalArgumentException is logged and rethrown as a
			// NamingException with the original as its cause, so JNDI callers only ever see
			// NamingException.
			storeAndForwardName = StoreAndForwardName.parse(name);
		} catch (IllegalArgumentException e) {
			LogHelper.log(
				_logger, Level.SEVERE,
				CLASS_NAME,
				"lookup", "CWPZA5100",
				new Object[] {name, e}, 
				e);
			NamingException namingException =
				new NamingException("Unexpected exception processing name: " + name);
			namingException.initCause(e);
			throw namingException;
		}
		
		// resourceName is used only for QUEUE and TOPIC; CONNECTION_FACTORY and SYNC_QUEUE ignore
		// it.
		String brokerName = storeAndForwardName.getBrokerName();
		String resourceName = storeAndForwardName.getResourceName();
		StoreAndForwardName.Type resourceType = storeAndForwardName.getResourceType();
		
		if (_logger.isLoggable(Level.FINEST)) {	
			LogHelper.log(
				_logger, Level.FINEST,
				CLASS_NAME, "lookup",
				"ENTRY this:{0} brokerName:{1} resourceName:{2} resourceType:{3}",
				new Object[] {this, brokerName, resourceName, resourceType});
		}
		
		Object result = null;
		try {
			// The configuration is chosen by the broker name embedded in the lookup name; failures
			// here surface as JMSException or ConnectionException and are mapped to
			// NamingException below.
			MessagingConfigManager.MessagingConnectionConfig config = 
				MessagingConfigManager.getConnectionConfigManager().getConnectionConfig(brokerName);
			
			// A resource type outside these four cases leaves result null, and null is what lookup
			// then returns.
			switch (resourceType) {
				case CONNECTION_FACTORY:
					result = config.getBridgeConnectionFactory();
					break;
					
				case SYNC_QUEUE:
					// The sync queue always resolves to the fixed destination name given here,
					// whatever resourceName holds; this is the only call that passes a third
					// argument.
					result = config.getDestination("storeAndForwardSyncQueue", false, true);
					break;
					
				case QUEUE:
					// The second argument of getDestination is false for a queue and true for a
					// topic; otherwise the two branches are identical.
					result = config.getDestination(resourceName, false);
					break;
					
				case TOPIC	:
					result = config.getDestination(resourceName, true);
					break;
			}
		} catch (JMSException e) {
			LogHelper.log(
				_logger, Level.SEVERE,
				CLASS_NAME,
				"lookup", "CWPZA5101",
				new Object[] {name,  e}, 
				e);
			// The linked exception carried by the JMSException is logged as well, which the
			// ConnectionException branch does not do.
			AbstractTransport.logLinkedException(
				Level.SEVERE, CLASS_NAME, "lookup", e);
			NamingException namingException =
				new NamingException("Unexpected exception processing name: " + name);
			namingException.initCause(e);
			throw namingException;
		} catch (ConnectionException e) {
			// Uses the same message code as the JMSException branch and wraps the cause the same
			// way.
			LogHelper.log(
				_logger, Level.SEVERE,
				CLASS_NAME,
				"lookup", "CWPZA5101",
				new Object[] {name,  e}, 
				e);
			NamingException namingException =
				new NamingException("Unexpected exception processing name: " + name);
			namingException.initCause(e);
			throw namingException;
		}
		
	    if (_logger.isLoggable(Level.FINER)) {	
			LogHelper.log(_logger, Level.FINER,
					CLASS_NAME, "lookup",
					"EXIT this:{0} result:{1}",
					new Object[] {this, result});
		}
		return result;
	}
	
	/**
	 * It returns rather than throws the exception, so each caller writes throw notImplemented(...)
	 * and the compiler sees the method end there. Arrays.toString renders the arguments: for
	 * example, bind("a", x) yields "Not implemented: bind: [a, " followed by x's toString and "]".
	 */
	private NamingException notImplemented(String method, Object ...args) throws NamingException {
		if (_logger.isLoggable(Level.FINE)) {	
			LogHelper.log(_logger, Level.FINE,
					CLASS_NAME, "notImplemented",
					"this:{0} method:{1} args:{2}",
					new Object[] {this, method, args});
		}
		return new NamingException("Not implemented: " + method + ": " + Arrays.toString(args));
	}

	public void bind(Name name, Object obj) throws NamingException {
		throw notImplemented("bind", name, obj);
	}

	public void bind(String name, Object obj) throws NamingException {
		throw notImplemented("bind", name, obj);
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		throw notImplemented("composeName", name, prefix);
	}

	public String composeName(String name, String prefix) throws NamingException {
		throw notImplemented("composeName", name, prefix);
	}

	public Context createSubcontext(Name name) throws NamingException {
		throw notImplemented("createSubcontext", name);
	}

	public Context createSubcontext(String name) throws NamingException {
		throw notImplemented("createSubcontext", name);
	}

	public void destroySubcontext(Name name) throws NamingException {
		throw notImplemented("destroySubcontext", name);
	}

	public void destroySubcontext(String name) throws NamingException {
		throw notImplemented("destroySubcontext", name);
	}

	public String getNameInNamespace() throws NamingException {
		throw notImplemented("getNameInNamespace");
	}

	public NameParser getNameParser(Name name) throws NamingException {
		throw notImplemented("getNameParser", name);
	}

	public NameParser getNameParser(String name) throws NamingException {
		throw notImplemented("getNameParser", name);
	}

	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
		throw notImplemented("list", name);
	}

	public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
		throw notImplemented("list", name);
	}

	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
		throw notImplemented("listBindings", name);
	}

	public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
		throw notImplemented("listBindings", name);
	}

	/**
	 * Only the String overload parses store and forward names; lookup by a structured Name is
	 * rejected.
	 */
	public Object lookup(Name name) throws NamingException {
		throw notImplemented("lookup", name);
	}

	public Object lookupLink(Name name) throws NamingException {
		throw notImplemented("lookupLink", name);
	}

	public Object lookupLink(String name) throws NamingException {
		throw notImplemented("lookupLink", name);
	}

	public void rebind(Name name, Object obj) throws NamingException {
		throw notImplemented("rebind", name, obj);
	}

	public void rebind(String name, Object obj) throws NamingException {
		throw notImplemented("rebind", name, obj);
	}

	public void rename(Name oldName, Name newName) throws NamingException {
		throw notImplemented("rename", oldName, newName);
	}

	public void rename(String oldName, String newName) throws NamingException {
		throw notImplemented("rename", oldName, newName);
	}

	public void unbind(Name name) throws NamingException {
		throw notImplemented("unbind", name);		
	}

	public void unbind(String name) throws NamingException {
		throw notImplemented("unbind", name);
	}
}
