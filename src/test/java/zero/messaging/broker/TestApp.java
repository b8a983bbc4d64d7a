package zero.messaging.broker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

import zero.cli.Zero;
import zero.core.ShutdownCounter;
import zero.core.events.EventEngine;

/**
 * Test helper: an application whose root and broker registry lie in a temporary folder, with its
 * config loaded and its events fired as the launcher does.
 */
public class TestApp {
	public static File root;
	/** The loggers of capture, held so that they are not collected, and their handlers. */
	private static final List<Logger> loggers = new ArrayList<Logger>();
	private static final List<Handler> handlers = new ArrayList<Handler>();
	private static int clients;

	/** Makes a new application root and registry. */
	public static void create() throws IOException {
		root = Files.createTempDirectory("zero-app").toFile();
		System.setProperty("zero.app.root", root.getPath());
		System.setProperty("broker.registry", new File(root, "registry").getPath());
		for (int i = 0; i < loggers.size(); i++) {
			loggers.get(i).removeHandler(handlers.get(i));
		}
		loggers.clear();
		handlers.clear();
	}

	/** Writes the application's config, $ROOT standing for its root, and loads it. */
	public static void config(String... lines) throws IOException {
		File file = new File(root, "config/zero.config");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), String.join("\n", lines).replace("$ROOT", root.getPath()).getBytes(StandardCharsets.UTF_8));
		Zero.loadConfig();
	}

	/** @return the config lines of a broker NAME on the port with its message store under the root */
	public static String[] broker(String name, int port, String... more) {
		List<String> lines = new ArrayList<String>();
		lines.add("/config/messaging/broker/name = \"" + name + "\"");
		lines.add("/config/messaging/broker/port = " + port);
		lines.add("/config/messaging/broker/messageStore = \"$ROOT/" + name + "\"");
		Collections.addAll(lines, more);
		return lines.toArray(new String[lines.size()]);
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static void start() {
		EventEngine.fire("startDaemon", null);
	}

	/** Fires stop and waits for the shutdown, as the launcher does before it exits. */
	public static void stop() throws InterruptedException {
		EventEngine.fire("stop", null);
		ShutdownCounter.awaitShutdown();
	}

	/** @return what the launcher prints for the task */
	public static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			Zero.run(System.in, args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString("UTF-8");
	}

	/** @return the records of the logger, from now on */
	public static List<LogRecord> capture(Class<?> logged) {
		final List<LogRecord> records = Collections.synchronizedList(new ArrayList<LogRecord>());
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				records.add(record);
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger logger = Logger.getLogger(logged.getName());
		logger.addHandler(handler);
		loggers.add(logger);
		handlers.add(handler);
		return records;
	}

	/** @return the message keys of the records */
	public static List<String> keys(List<LogRecord> records) {
		List<String> keys = new ArrayList<String>();
		synchronized (records) {
			for (LogRecord record : records) {
				keys.add(record.getMessage());
			}
		}
		return keys;
	}

	/** Connects as the user, with the client id USER.N. */
	public static BlockingConnection connect(MQTT mqtt, String user) throws Exception {
		mqtt.setClientId(user + "." + (++clients));
		mqtt.setUserName(user);
		mqtt.setConnectAttemptsMax(0);
		mqtt.setReconnectAttemptsMax(0);
		BlockingConnection connection = mqtt.blockingConnection();
		connection.connect();
		return connection;
	}

	public static BlockingConnection connect(int port, String user) throws Exception {
		MQTT mqtt = new MQTT();
		mqtt.setHost("tcp://127.0.0.1:" + port);
		return connect(mqtt, user);
	}

	/** Subscribes the subscriber to the topic, has the publisher publish the text, and returns what arrives within a second. */
	public static String exchange(BlockingConnection subscriber, BlockingConnection publisher, String topic, String text) throws Exception {
		subscriber.subscribe(new Topic[] { new Topic(topic, QoS.AT_LEAST_ONCE) });
		publisher.publish(topic, text.getBytes(StandardCharsets.UTF_8), QoS.AT_MOST_ONCE, false);
		Message message = subscriber.receive(1, TimeUnit.SECONDS);
		if (message == null) {
			return null;
		}
		message.ack();
		return new String(message.getPayload(), StandardCharsets.UTF_8);
	}
}
