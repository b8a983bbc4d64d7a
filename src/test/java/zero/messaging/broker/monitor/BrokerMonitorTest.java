/*
 * Runs a broker from TestApp's config and reads what it reports through the global context: the
 * stats map at /app/messaging/broker/stats and queue depths under
 * /app/messaging/broker/queueDepth. The same tests show that /config/security/authorizedUsers
 * decides whose MQTT publishes reach a subscriber. They also show that AccessControllerImpl turns
 * each operation code into an authorizeMessage event that the Recorder handler records.
 */
package zero.messaging.broker.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.security.auth.Subject;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.fusesource.mqtt.client.BlockingConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import zero.core.context.GlobalContext;
import zero.messaging.broker.TestApp;
import zero.messaging.broker.security.AccessControllerImpl;

/** Statistics, queue depths and client authorization of the running broker. */
public class BrokerMonitorTest {
	private int port;

	/** Records the method, queue and topic of each authorizeMessage event. */
	public static class Recorder {
		/**
		 * Static and shared by all tests; the test that reads it clears it first.
		 */
		static final List<String> seen = new ArrayList<String>();

		/**
		 * Writes one line per event: method, queue, topic, and whether a subject was set.
		 */
		public void onAuthorizeMessage() {
			seen.add(GlobalContext.zget("/event/method") + " " + GlobalContext.zget("/event/queue") + " "
					+ GlobalContext.zget("/event/topic") + " " + (GlobalContext.zget("/event/subject") != null));
		}
	}

	@Before
	public void setUp() throws Exception {
		TestApp.create();
		port = TestApp.freePort();
	}

	@After
	public void tearDown() throws Exception {
		TestApp.stop();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void statsAndQueueDepthComeFromTheRunningBroker() throws Exception {
		TestApp.config(TestApp.broker("stats", port));
		// Before startDaemon there is no broker, and the stats path returns only a msg entry.
		assertEquals(Map.of("msg", "no broker found"), GlobalContext.zget("/app/messaging/broker/stats"));
		TestApp.start();
		BlockingConnection client = TestApp.connect(port, "client1");
		// Sends over the in-process transport of the broker named stats, so the three messages
		// count as received and stay on orders.
		Connection jms = new ActiveMQConnectionFactory("vm://stats?create=false").createConnection();
		Session session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer producer = session.createProducer(session.createQueue("orders"));
		for (int i = 0; i < 3; i++) {
			producer.send(session.createTextMessage("order " + i));
		}

		Map<String, Object> stats = (Map<String, Object>) GlobalContext.zget("/app/messaging/broker/stats");
		assertEquals("stats", stats.get("name"));
		assertEquals(3L, ((Map<String, Object>) stats.get("stats")).get("messagesReceived"));
		assertEquals(2, ((Map<String, Object>) stats.get("persistence")).get("persistenceType"));
		Map<String, Object> orders = ((Map<String, Map<String, Object>>) stats.get("queues")).get("orders");
		assertEquals(3, orders.get("currentDepth"));
		assertEquals(-1L, orders.get("expiryTimeRemaining"));
		boolean listed = false;
		for (Object listener : ((Map<String, Object>) stats.get("listeners")).values()) {
			Map<String, Object> clients = (Map<String, Object>) ((Map<String, Object>) listener).get("clients");
			// Finds an mqtt listener with a client whose id starts with client1., since
			// TestApp.connect adds a running number to the user name.
			listed |= "mqtt".equals(((Map<String, Object>) listener).get("type"))
					&& clients.keySet().stream().anyMatch(name -> name.startsWith("client1."));
		}
		assertTrue(listed);

		assertEquals(3, GlobalContext.zget("/app/messaging/broker/queueDepth/orders"));
		// A queue that does not exist reads as depth 0 instead of failing.
		assertEquals(0, GlobalContext.zget("/app/messaging/broker/queueDepth/unknown"));
		jms.close();
		client.disconnect();
	}

	@Test
	public void authorizedUsersDecideWhosePublishIsDelivered() throws Exception {
		TestApp.config(TestApp.broker("auth", port, "/config/security/authorizedUsers = [\"alice\"]"));
		TestApp.start();
		BlockingConnection alice = TestApp.connect(port, "alice");
		// alice subscribes once; a second alice connection publishes, and the broker delivers it.
		assertEquals("from alice", TestApp.exchange(alice, TestApp.connect(port, "alice"), "t", "from alice"));
		// bob is not listed, so nothing arrives and exchange returns null after its one second
		// wait.
		assertNull(TestApp.exchange(alice, TestApp.connect(port, "bob"), "t", "from bob"));

		// Removing the list lets every user publish, on the running broker, without a restart.
		GlobalContext.zdelete("/config/security/authorizedUsers", false);
		assertEquals("from bob", TestApp.exchange(alice, TestApp.connect(port, "bob"), "t", "from bob"));
	}

	@Test
	public void accessControllerMapsTheOperationCodes() throws Exception {
		// An empty authorizedUsers list denies each operation below, and each denial still fires
		// authorizeMessage.
		TestApp.config("/config/security/authorizedUsers = []",
				"/config/handlers += [{\"events\": \"authorizeMessage\", \"handler\": \"" + Recorder.class.getName() + "\"}]");
		Recorder.seen.clear();
		AccessControllerImpl controller = new AccessControllerImpl();
		for (int operation = 0; operation < 4; operation++) {
			assertFalse(controller.isOk(new Subject(), "d", operation));
		}
		// Codes 0 to 3 become GET and POST on a queue, then GET and POST on a topic, each with a
		// subject.
		assertEquals(List.of("GET d null true", "POST d null true", "GET null d true", "POST null d true"), Recorder.seen);
	}
}
