// Plain stand-in for the host framework: a connection could not be made or configured.
package zero.core.connection;

public class ConnectionException extends Exception {
  private static final long serialVersionUID = 1L;

  public ConnectionException(String message) {
    super(message);
  }

  public ConnectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
