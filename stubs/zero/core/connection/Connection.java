// Plain stand-in for the host framework: reads a URL.
package zero.core.connection;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

public class Connection {
  private final String url;

  private Connection(String url) {
    this.url = url;
  }

  public static Connection doGET(String url) {
    return new Connection(url);
  }

  public Reader getResponseBodyReader(String charset) throws ConnectionException {
    try {
      return new InputStreamReader(new URL(url).openStream(), charset);
    }
    catch (IOException e) {
      throw new ConnectionException(url, e);
    }
  }
}
