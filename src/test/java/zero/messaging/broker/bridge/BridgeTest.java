/*
 * Tests store-and-forward bridging from the local broker to an in-process ActiveMQ broker named
 * remote. The local broker's configFile, bridge.config, holds one
 * /config/connection/messaging/remote entry whose storeAndForward list names the flows. Each timer
 * event makes the application read that file, so after each rewrite the tests fire timer and then
 * check the pipe named remote. A JMS message sent on the local side shows that a flow forwards.
 * The last test calls PipeContext directly, with no broker.
 */
package zero.messaging.broker.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.micro.admin.bridge.Bridge;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.NamingException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.After;
import org.junit.Test;

import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.messaging.broker.BrokerControl;
import zero.messaging.broker.BrokerLog;
import zero.messaging.broker.TestApp;
import zero.messaging.connection.config.StoreAndForwardName;

/** Bridge pipes from the dynamic config file to a remote broker, and the PipeContext they look up through. */
public class BridgeTest {
	/**
	 * Stopped in tearDown when set; it stays null in the test that starts no remote broker.
	 */
	private BrokerService remote;
	private File bridgeFile;

	@After
	public void tearDown() throws Exception {
		TestApp.stop();
		if (remote != null) {
			remote.stop();
		}
	}

	private void startRemote(String url) throws Exception {
		remote = new BrokerService();
		remote.setBrokerName("remote");
		remote.setPersistent(false);
		remote.setUseJmx(false);
		remote.addConnector(url);
		remote.start();
	}

	/** Starts the remote broker and the application, whose bridge file lists the entries. */
	private void start(String... entries) throws Exception {
		// Port 0 lets the transport pick a free port; writeBridgeFile reads the resolved address
		// from the connector.
		startRemote("tcp://127.0.0.1:0");
		TestApp.create();
		bridgeFile = new File(TestApp.root, "bridge.config");
		writeBridgeFile(0, entries);
		TestApp.config(TestApp.broker("local", TestApp.freePort(),
				"/config/messaging/broker/configFile = \"bridge.config\"",
				"/config/messaging/broker/bridgeRetryInterval = 1"));
		TestApp.start();
	}

	private void writeBridgeFile(int version, String... entries) throws Exception {
		String url = remote.getTransportConnectors().get(0).getPublishableConnectString();
		// Quotes each entry and joins them with commas; no entries give an empty list, [].
		String list = entries.length == 0 ? "" : "\"" + String.join("\", \"", entries) + "\"";
		Files.write(bridgeFile.toPath(), ("/config/connection/messaging/remote = {\"url\": \"" + url
				+ "\", \"storeAndForward\": [" + list + "]}\n").getBytes(StandardCharsets.UTF_8));
		// Each version gets its own, later modification time, 10 seconds apart, whatever the speed
		// of the test.
		bridgeFile.setLastModified(1000000000000L + version * 10000L);
	}

	/** Fires timer and waits until the pipe to the remote broker is connected. */
	private Bridge timer() throws Exception {
		EventEngine.fire("timer", null);
		Bridge bridge = BrokerControl.getLocalBroker().getBridge();
		// Polls up to 100 times at 100 ms, so it waits about 10 seconds before the assert fails.
		for (int i = 0; i < 100 && !bridge.getPipe("remote").isConnected(); i++) {
			Thread.sleep(100);
		}
		assertTrue(bridge.getPipe("remote").isConnected());
		return bridge;
	}

	/** Sends the text to the local destination and returns what the remote one receives. */
	private String forward(Destination local, Destination target, String text) throws Exception {
		Connection remoteConnection = new ActiveMQConnectionFactory("vm://remote?create=false").createConnection();
		Connection localConnection = new ActiveMQConnectionFactory("vm://local?create=false").createConnection();
		try {
			remoteConnection.start();
			// The consumer exists before the send, since a topic message reaches only subscribers
			// that are already present.
			MessageConsumer consumer = remoteConnection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(target);
			Session session = localConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createProducer(local).send(session.createTextMessage(text));
			TextMessage received = (TextMessage) consumer.receive(10000);
			return (received == null) ? null : received.getText();
		} finally {
			remoteConnection.close();
			localConnection.close();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void timerStartsFlowsThatForwardAndPulse() throws Exception {
		start("queue/orders", "topic/prices");
		timer();
		StoreAndForwardName orders = StoreAndForwardName.parse("remote/queue/orders");
		StoreAndForwardName prices = StoreAndForwardName.parse("remote/topic/prices");
		// Taken after the flows start, when startFlows has reset each pulse; the 10 ms sleep lets
		// a later pulse be strictly greater even with a coarse clock.
		long ordersPulse = PipeActivityMonitor.getLastPulse(orders);
		long pricesPulse = PipeActivityMonitor.getLastPulse(prices);
		Thread.sleep(10);

		assertEquals("order", forward(new ActiveMQQueue("orders"), new ActiveMQQueue("orders"), "order"));
		assertEquals("price", forward(new ActiveMQTopic("prices"), new ActiveMQTopic("prices"), "price"));
		assertTrue(PipeActivityMonitor.getLastPulse(orders) > ordersPulse);
		assertTrue(PipeActivityMonitor.getLastPulse(prices) > pricesPulse);

		// Reads the stats of the pipe named remote from the map at /app/messaging/broker/stats.
		Map<String, Object> pipe = ((Map<String, Map<String, Object>>) ((Map<String, Object>) GlobalContext
				.zget("/app/messaging/broker/stats")).get("pipes")).get("remote");
		assertEquals(true, pipe.get("isRunning"));
		assertEquals(true, pipe.get("isConnected"));
		// The flow names are the storeAndForward entries, each with an empty map.
		assertEquals(Map.of("queue/orders", Map.of(), "topic/prices", Map.of()), pipe.get("outboundFlows"));
	}

	@Test
	public void changedFileMovesTheFlowsAndAFileThatFailsLeavesNoConnection() throws Exception {
		start("queue/orders");
		Bridge bridge = timer();
		// The next timer replaces the orders flow with invoices in the same Bridge, without a new
		// pipe name.
		writeBridgeFile(1, "queue/invoices");
		timer();
		assertEquals(List.of("queue/invoices"), List.of(bridge.getPipe("remote").getDefinition().getOutboundFlowNames()));
		assertEquals("invoice", forward(new ActiveMQQueue("invoices"), new ActiveMQQueue("invoices"), "invoice"));

		// Captured only now, so the single key asserted below comes from the broken file alone.
		List<LogRecord> log = TestApp.capture(PipeManagerHandler.class);
		Files.write(bridgeFile.toPath(), "not a config line\n".getBytes(StandardCharsets.UTF_8));
		// Version 2 in writeBridgeFile's scheme, so the unreadable file counts as changed.
		bridgeFile.setLastModified(1000000000000L + 20000L);
		EventEngine.fire("timer", null);
		// One CWPZA5102 record, then the remote connection is removed from the global context and
		// no pipe is left.
		assertEquals(List.of("CWPZA5102"), TestApp.keys(log));
		assertFalse(GlobalContext.zcontains("/config/connection/messaging/remote"));
		assertEquals(0, bridge.getPipeNames().length);
	}

	@Test
	public void remoteThatGoesAwayIsReconnected() throws Exception {
		start("queue/orders");
		Bridge bridge = timer();
		// Captured after the pipe connects, so the first record is the warning about the lost
		// connection.
		List<LogRecord> brokerLog = TestApp.capture(BrokerLog.class);
		// Saved before the stop, so the remote broker comes back on the same resolved port.
		String url = remote.getTransportConnectors().get(0).getPublishableConnectString();
		remote.stop();
		remote.waitUntilStopped();
		for (int i = 0; i < 100 && bridge.getPipe("remote").isConnected(); i++) {
			Thread.sleep(100);
		}
		assertFalse(bridge.getPipe("remote").isConnected());
		assertEquals("Pipe remote flow queue/orders lost its connection", brokerLog.get(0).getMessage());
		assertEquals(Level.WARNING, brokerLog.get(0).getLevel());
		// With bridgeRetryInterval 1 the pipe reconnects by itself; the forward below succeeds
		// only once it has.
		startRemote(url);
		assertEquals("order", forward(new ActiveMQQueue("orders"), new ActiveMQQueue("orders"), "order"));
		assertTrue(bridge.getPipe("remote").isConnected());
	}

	@Test
	public void pipeContextLooksUpEachResourceAndWrapsFailures() throws Exception {
		TestApp.create();
		// The URL only has to exist in the config; the lookups below do not connect to it.
		TestApp.config("/config/connection/messaging/remote = {\"url\": \"tcp://127.0.0.1:1\"}");
		PipeContext context = new PipeContext(new Hashtable<Object, Object>());
		assertTrue(context.lookup("remote/connectionFactory") instanceof ConnectionFactory);
		// syncQueue resolves to the queue storeAndForwardSyncQueue.
		assertEquals(new ActiveMQQueue("storeAndForwardSyncQueue"), context.lookup("remote/syncQueue"));
		assertEquals(new ActiveMQQueue("orders"), context.lookup("remote/queue/orders"));
		// Everything after topic/ is the topic name, so a/b keeps its slash.
		assertEquals(new ActiveMQTopic("a/b"), context.lookup("remote/topic/a/b"));
		// A type other than queue or topic becomes a NamingException caused by an
		// IllegalArgumentException.
		NamingException malformed = assertThrows(NamingException.class, () -> context.lookup("remote/table/x"));
		assertTrue(malformed.getCause() instanceof IllegalArgumentException);
		// A broker with no connection entry becomes a NamingException caused by a
		// ConnectionException.
		NamingException unknown = assertThrows(NamingException.class, () -> context.lookup("unknown/queue/x"));
		assertTrue(unknown.getCause() instanceof ConnectionException);
	}
}
