/*
 * Runs zero broker list, destroy and help through TestApp.run, which returns what the launcher
 * prints. The broker definitions live in the temporary registry that TestApp.create sets up.
 * define registers names and store directories there to set up each case. The application's lock
 * file stands for a running application.
 */
package zero.messaging.broker.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.micro.admin.BrokerDefinition;
import com.ibm.micro.admin.BrokerFactory;

import java.io.File;
import java.nio.channels.FileLock;

import org.junit.Before;
import org.junit.Test;

import zero.management.appconfig.Application;
import zero.messaging.broker.TestApp;

/**
 * zero broker list, destroy and help, run by the launcher from an application whose broker is
 * "local" with its message store in ROOT/local.
 */
public class BrokerCommandHandlerTest {

	@Before
	public void setUp() throws Exception {
		// No port is configured and no startDaemon is fired, so the tests do not start a broker.
		TestApp.create();
		TestApp.config("/config/messaging/broker/name = \"local\"",
				"/config/messaging/broker/messageStore = \"$ROOT/local\"");
	}

	/**
	 * Makes the directory, registers a broker with that data directory, and returns the path for
	 * the expected output.
	 */
	private static String define(String name, String directory) throws Exception {
		File store = new File(TestApp.root, directory);
		store.mkdirs();
		BrokerDefinition definition = BrokerFactory.INSTANCE.createBrokerDefinition(name);
		definition.setDataDirectory(store.getPath());
		BrokerFactory.INSTANCE.create(definition);
		return store.getPath();
	}

	@Test
	public void listPrintsNoneDefinedThenAlignedTable() throws Exception {
		// Checked before define runs, while the registry is still empty.
		assertEquals("CWPZA5256I: No broker is defined.\n", TestApp.run("broker", "list"));
		String queue1 = define("queue1", "q");
		String a = define("a", "a");
		// Rows are sorted by name, and the first column is as wide as the longest name, queue1,
		// plus one space.
		assertEquals("Name   Message Store Directory\n"
				+ "a      " + a + "\n"
				+ "queue1 " + queue1 + "\n", TestApp.run("broker", "list"));
	}

	@Test
	public void destroyAnswersEachBranch() throws Exception {
		assertEquals("CWPZA5255E: The name of the broker to destroy must be specified.\n", TestApp.run("broker", "destroy"));
		assertEquals("CWPZA5253E: Broker nope does not exist.\n", TestApp.run("broker", "destroy", "nope"));

		String local = define("local", "local");
		// Holding the application lock makes destroy refuse and report the state as STARTED.
		FileLock lock = Application.getApplication(TestApp.root).lock();
		assertTrue(TestApp.run("broker", "destroy", "local").startsWith("CWPZA5251E: The application must be stopped"));
		assertTrue(TestApp.run("broker", "destroy", "local").endsWith("The application is STARTED.\n"));
		lock.release();
		// Closing the channel as well as releasing the lock leaves the application stopped for the
		// next destroy.
		lock.channel().close();
		assertEquals("CWPZA5252I: Broker local was destroyed.\n", TestApp.run("broker", "destroy", "local"));
		assertFalse(new File(local).exists());

		String other = define("other", "other");
		// A broker other than the configured local one is destroyed only when its store directory
		// is given and matches the one registered.
		assertTrue(TestApp.run("broker", "destroy", "other").startsWith("CWPZA5257E: Broker other is not the broker"));
		String wrong = new File(TestApp.root, "wrong").getPath();
		assertEquals("CWPZA5261E: " + wrong + " is not the message store directory of broker other, which is " + other + ".\n",
				TestApp.run("broker", "destroy", "other", wrong));
		assertEquals("CWPZA5252I: Broker other was destroyed.\n", TestApp.run("broker", "destroy", "other", other));
		assertFalse(BrokerFactory.INSTANCE.exists("other"));

		String elsewhere = define("local", "elsewhere");
		// The configured name with a different store directory also needs that directory given
		// explicitly.
		assertTrue(TestApp.run("broker", "destroy", "local").startsWith("CWPZA5260E: Broker local has the name"));
		assertEquals("CWPZA5252I: Broker local was destroyed.\n", TestApp.run("broker", "destroy", "local", elsewhere));

		// no messageStore configured: the own broker's store is the default, messageStore
		TestApp.config("/config/messaging/broker/name = \"plain\"");
		BrokerDefinition plain = BrokerFactory.INSTANCE.createBrokerDefinition("plain");
		// A relative messageStore, matching the default store of the configured broker, which is
		// still refused while the lock is held, with or without the directory.
		plain.setDataDirectory("messageStore");
		BrokerFactory.INSTANCE.create(plain);
		lock = Application.getApplication(TestApp.root).lock();
		assertTrue(TestApp.run("broker", "destroy", "plain").startsWith("CWPZA5251E"));
		assertTrue(TestApp.run("broker", "destroy", "plain", "messageStore").startsWith("CWPZA5251E"));
		lock.release();
		lock.channel().close();
		assertEquals("CWPZA5252I: Broker plain was destroyed.\n", TestApp.run("broker", "destroy", "plain"));
		assertFalse(BrokerFactory.INSTANCE.exists("plain"));
	}

	@Test
	public void helpNoCommandAndUnknownCommandPrintUsage() throws Exception {
		String usage = TestApp.run("broker", "help");
		assertTrue(usage.startsWith("zero broker COMMAND"));
		assertTrue(usage.contains("\n  zero broker list: ") && usage.contains("\n  zero broker destroy NAME [MESSAGE_STORE_DIR]: "));
		assertEquals(usage, TestApp.run("broker"));
		// An unknown command prints its error line first, then the same usage as help.
		assertEquals("CWPZA5250E: Unknown option: foo\n" + usage, TestApp.run("broker", "foo"));
	}
}
