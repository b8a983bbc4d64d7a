/*
 * Drives the local broker through the launcher's startDaemon and stop events by way of TestApp.
 * Each test gets a fresh temporary root, registry and free port in setUp and writes its config
 * before TestApp.start. The tests check the ordered message keys that BrokerControl logs, the
 * records of BrokerLog, and that MQTT clients can exchange messages over the started listener.
 * tearDown's TestApp.stop waits for the shutdown, so no broker outlives its test.
 */
package zero.messaging.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.fusesource.mqtt.client.MQTT;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.micro.admin.BrokerFactory;

/** The broker's start and stop from the application's config, as the launcher fires them. */
public class BrokerControlTest {
	/**
	 * Only known to be free when setUp probes it, since freePort closes its socket again.
	 */
	private int port;
	/**
	 * Holds the records that the logger gets from setUp on; TestApp.create detaches the handlers
	 * of earlier tests, so each test sees only its own.
	 */
	private List<LogRecord> log;
	private List<LogRecord> brokerLog;

	/** Counts messagingStart events. */
	public static class Started {
		/**
		 * Static, so it keeps counting across tests; the test compares it with its own value
		 * before start rather than with zero.
		 */
		static int count;

		/**
		 * Runs once for each messagingStart event that the test's /config/handlers entry routes to
		 * this class.
		 */
		public void onMessagingStart() {
			count++;
		}
	}

	@Before
	public void setUp() throws Exception {
		// Must come before capture, because create removes every handler that capture attached
		// earlier.
		TestApp.create();
		port = TestApp.freePort();
		log = TestApp.capture(BrokerControl.class);
		brokerLog = TestApp.capture(BrokerLog.class);
	}

	@After
	public void tearDown() throws Exception {
		TestApp.stop();
	}

	@Test
	public void startsFromConfigServesMqttAndStopFreesThePort() throws Exception {
		// The += line adds the handler entry to /config/handlers.
		TestApp.config(TestApp.broker("b1", port,
				"/config/handlers += [{\"events\": \"messagingStart\", \"handler\": \"" + Started.class.getName() + "\"}]"));
		int started = Started.count;
		TestApp.start();
		assertTrue(BrokerControl.isLocalBrokerRunning());
		assertEquals(started + 1, Started.count);
		// Exactly these three keys, in this order, for a first start with a fresh store.
		assertEquals(List.of("CWPZA5182", "CWPZA5184", "CWPZA5186"), TestApp.keys(log));
		// The $ROOT/b1 of the config ends up as the data directory of the registered broker b1.
		assertEquals(new File(TestApp.root, "b1").getPath(), BrokerFactory.INSTANCE.getByName("b1").getDefinition().getDataDirectory());
		assertEquals("hello", TestApp.exchange(TestApp.connect(port, "sub"), TestApp.connect(port, "pub"), "a/b", "hello"));
		assertTrue(TestApp.keys(brokerLog).contains("Broker b1 started"));
		assertEquals(Level.INFO, brokerLog.get(0).getLevel());

		TestApp.stop();
		assertFalse(BrokerControl.isLocalBrokerRunning());
		// Binding throws if the listener still held the port, so this line proves that stop
		// released it.
		new ServerSocket(port).close();
	}

	@Test
	public void startsTlsListenerWithXorPassword() throws Exception {
		File keyStore = new File(TestApp.root, "broker.p12");
		// Makes a PKCS12 store with a self-signed RSA key for localhost, using the keytool of the
		// running JVM, and shares the test's output.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "broker",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keyStore.getPath(), "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// The password goes into the config XORed byte by byte with '_' and Base64 encoded after
		// {xor}, so the broker has to undo both steps to open the store.
		byte[] password = "secret1".getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < password.length; i++) {
			password[i] ^= '_';
		}
		TestApp.config(TestApp.broker("tls", port, "/config/messaging/broker/sslconfig = {\"keyStore\": \"" + keyStore
				+ "\", \"keyStoreType\": \"PKCS12\", \"keyStorePassword\": \"{xor}" + Base64.getEncoder().encodeToString(password) + "\"}"));
		TestApp.start();

		// Loads the same store as the trust store, so the clients accept the broker's self-signed
		// certificate.
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			trusted.load(in, "secret1".toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		// One MQTT object per connection, because connect sets the client id and user on the
		// object it is given.
		MQTT[] clients = new MQTT[2];
		for (int i = 0; i < 2; i++) {
			clients[i] = new MQTT();
			clients[i].setHost("ssl://localhost:" + port);
			clients[i].setSslContext(context);
		}
		assertEquals("secure", TestApp.exchange(TestApp.connect(clients[0], "sub"), TestApp.connect(clients[1], "pub"), "s", "secure"));
	}

	@Test
	public void restartWarnsOnChangedSettingsUntilTheStoreIsDestroyed() throws Exception {
		// The first run makes the store of b2 with the default settings; clearing the log keeps
		// that run's keys out of the asserts below.
		TestApp.config(TestApp.broker("b2", port));
		TestApp.start();
		TestApp.stop();
		log.clear();

		TestApp.config(TestApp.broker("b2", port, "/config/messaging/broker/maxMessageSize = 1024"));
		TestApp.start();
		// CWPZA5187 takes the place of CWPZA5184 when the config differs from the existing store.
		assertEquals(List.of("CWPZA5182", "CWPZA5187", "CWPZA5186"), TestApp.keys(log));
		assertEquals(List.of("/config/messaging/broker/maxMessageSize", 1024, 512), List.of(log.get(1).getParameters()));
		// The stored 512 stays in effect, even though the config asks for 1024.
		assertEquals(512, BrokerControl.getLocalBroker().getDefinition().getMaximumMessageSize());
		TestApp.stop();
		log.clear();

		// With destroyCurrentMessageStore the store is made anew, which logs CWPZA5183 and applies
		// 1024.
		TestApp.config(TestApp.broker("b2", port, "/config/messaging/broker/maxMessageSize = 1024",
				"/config/messaging/broker/destroyCurrentMessageStore = true"));
		TestApp.start();
		assertEquals(List.of("CWPZA5182", "CWPZA5183", "CWPZA5184", "CWPZA5186"), TestApp.keys(log));
		assertEquals(1024, BrokerControl.getLocalBroker().getDefinition().getMaximumMessageSize());
	}

	@Test
	public void missingPortOrNameStartsNothing() throws Exception {
		// config rewrites the whole file, so the first start sees only a name and the second sees
		// only a port; each logs one key and starts no broker.
		TestApp.config("/config/messaging/broker/name = \"b3\"");
		TestApp.start();
		TestApp.config("/config/messaging/broker/port = " + port);
		TestApp.start();
		assertEquals(List.of("CWPZA5180", "CWPZA5181"), TestApp.keys(log));
		assertNull(BrokerControl.getLocalBroker());
	}

	@Test
	public void failedStartIsLoggedAsSevere() throws Exception {
		// The socket holds the port while the broker starts, so the start fails; it is closed when
		// the block ends.
		try (ServerSocket busy = new ServerSocket(port)) {
			TestApp.config(TestApp.broker("b4", port));
			TestApp.start();
		}
		assertTrue(TestApp.keys(log).contains("CWPZA5185"));
		assertFalse(BrokerControl.isLocalBrokerRunning());
		assertEquals(Level.SEVERE, brokerLog.get(brokerLog.size() - 1).getLevel());
	}
}
