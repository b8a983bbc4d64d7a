// Part of the working broker replacement on Apache ActiveMQ: TLS settings, held as text as the broker registry stores them.
package com.ibm.micro.admin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.activemq.broker.SslContext;

public abstract class TLSDefinition {
  protected final Properties properties;

  protected TLSDefinition(Properties properties) {
    this.properties = properties;
  }

  protected String get(String key, Object defaultValue) {
    return properties.getProperty(key, (defaultValue == null) ? null : String.valueOf(defaultValue));
  }

  protected void set(String key, Object value) {
    properties.setProperty(key, String.valueOf(value));
  }

  public void setTLSKeystore(String keystore) {
    set("tlsKeystore", keystore);
  }

  public void setTLSKeystoreType(String type) {
    set("tlsKeystoreType", type);
  }

  public void setTLSKeystorePassword(String password) {
    set("tlsKeystorePassword", password);
  }

  public void setTLSKeyPassword(String password) {
    set("tlsKeyPassword", password);
  }

  public void setTLSProtocol(String protocol) {
    set("tlsProtocol", protocol);
  }

  public void setTLSTrustManagerAlgorithm(String algorithm) {
    set("tlsTrustManagerAlgorithm", algorithm);
  }

  public void setTLSCipherSuites(String suites) {
    set("tlsCipherSuites", suites);
  }

  public void setTLSRequireClientCertificate(boolean required) {
    set("tlsRequireClientCertificate", required);
  }

  /** @return true where the keystore password is known, so a TLS listener can be made */
  boolean hasTLSKeystorePassword() {
    return properties.containsKey("tlsKeystorePassword");
  }

  /** @return the SSL context of the keystore, serving as both key and trust store */
  SslContext createSslContext() throws Exception {
    String type = get("tlsKeystoreType", "");
    KeyStore keyStore = KeyStore.getInstance(type.isEmpty() ? KeyStore.getDefaultType() : type);
    try (InputStream in = new FileInputStream(get("tlsKeystore", ""))) {
      keyStore.load(in, get("tlsKeystorePassword", "").toCharArray());
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, get("tlsKeyPassword", "").toCharArray());
    String algorithm = get("tlsTrustManagerAlgorithm", "");
    TrustManagerFactory trust = TrustManagerFactory.getInstance(algorithm.isEmpty() ? TrustManagerFactory.getDefaultAlgorithm() : algorithm);
    trust.init(keyStore);
    SslContext context = new SslContext(keys.getKeyManagers(), trust.getTrustManagers(), null);
    context.setProtocol(get("tlsProtocol", "TLS"));
    return context;
  }

  /** @return the ActiveMQ connector URI of a TLS listener on the port */
  String createTLSUri(int port) {
    String suites = get("tlsCipherSuites", "").replace(';', ',');
    return "mqtt+ssl://0.0.0.0:" + port + "?needClientAuth=" + get("tlsRequireClientCertificate", false)
        + (suites.isEmpty() ? "" : "&transport.enabledCipherSuites=" + suites);
  }
}
