// Part of the working broker replacement on Apache ActiveMQ: the registry of broker definitions, one properties file per broker in the folder named by the
// system property broker.registry (default: .brokers in the user's home folder).
package com.ibm.micro.admin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

public class BrokerFactory {
  public static final BrokerFactory INSTANCE = new BrokerFactory();

  private static final String SUFFIX = ".properties";

  /** The brokers this JVM holds, by definition file. */
  private final Map<File, LocalBroker> brokers = new HashMap<File, LocalBroker>();

  private File getDefinitionFile(String name) {
    File registry = new File(System.getProperty("broker.registry", new File(System.getProperty("user.home"), ".brokers").getPath()));
    return new File(registry, name + SUFFIX).getAbsoluteFile();
  }

  /** @return the names of the defined brokers, sorted */
  public synchronized String[] list() throws AdminException {
    String[] files = getDefinitionFile("").getParentFile().list((dir, file) -> file.endsWith(SUFFIX));
    if (files == null) {
      return new String[0];
    }
    Arrays.sort(files);
    for (int i = 0; i < files.length; i++) {
      files[i] = files[i].substring(0, files[i].length() - SUFFIX.length());
    }
    return files;
  }

  public synchronized boolean exists(String name) throws AdminException {
    return getDefinitionFile(name).isFile();
  }

  /** @return a new definition, not stored until a broker is created from it */
  public BrokerDefinition createBrokerDefinition(String name) {
    Properties properties = new Properties();
    properties.setProperty("name", name);
    return new BrokerDefinition(properties);
  }

  /** Stores the definition, with its data directory made absolute, and returns its broker, not started. */
  public synchronized LocalBroker create(BrokerDefinition definition) throws AdminException {
    File file = getDefinitionFile(definition.getName());
    if (file.exists()) {
      throw new AdminException("Broker " + definition.getName() + " already exists");
    }
    definition.setDataDirectory(new File(definition.getDataDirectory()).getAbsolutePath());
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      definition.toStoredProperties().store(out, "broker definition");
    }
    catch (IOException e) {
      throw new AdminException("Cannot store broker " + definition.getName(), e);
    }
    LocalBroker broker = new LocalBroker(definition);
    brokers.put(file, broker);
    return broker;
  }

  public LocalBroker createSecureBroker(BrokerDefinition definition, String unused) throws AdminException {
    return create(definition);
  }

  public synchronized LocalBroker getByName(String name) throws AdminException {
    File file = getDefinitionFile(name);
    if (!file.isFile()) {
      brokers.remove(file);
      throw new ResourceNotFoundException("Broker " + name + " does not exist");
    }
    LocalBroker broker = brokers.get(file);
    if (broker == null) {
      Properties properties = new Properties();
      try (InputStream in = new FileInputStream(file)) {
        properties.load(in);
      }
      catch (IOException e) {
        throw new AdminException("Cannot read broker " + name, e);
      }
      broker = new LocalBroker(new BrokerDefinition(properties));
      brokers.put(file, broker);
    }
    return broker;
  }

  /** Deletes the definition and the broker's data directory. */
  public synchronized void delete(String name) throws AdminException {
    File dataDirectory = new File(getByName(name).getDefinition().getDataDirectory());
    File file = getDefinitionFile(name);
    brokers.remove(file);
    try {
      Files.delete(file.toPath());
      if (dataDirectory.exists()) {
        try (Stream<File> files = Files.walk(dataDirectory.toPath()).map(path -> path.toFile())) {
          files.sorted(Comparator.reverseOrder()).forEach(File::delete);
        }
      }
    }
    catch (IOException e) {
      throw new AdminException("Cannot delete broker " + name, e);
    }
  }
}
