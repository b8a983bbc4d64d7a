// Plain stand-in for the host framework: loads config lines "PATH = JSON" and "PATH += JSON-LIST".
package zero.core.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import zero.util.MapStack;

public class ConfigLoader {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  public static void loadFile(Reader reader, String name, Map<String, Object> context, MapStack stack) throws IOException {
    BufferedReader in = new BufferedReader(reader);
    try {
      int lineNumber = 0;
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        lineNumber++;
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
          continue;
        }
        int eq = line.indexOf('=');
        if (eq <= 0 || !line.startsWith("/")) {
          throw new IOException(name + ":" + lineNumber + ": expected PATH = VALUE");
        }
        boolean append = line.charAt(eq - 1) == '+';
        String path = line.substring(0, append ? eq - 1 : eq).trim();
        Object value = MAPPER.readValue(line.substring(eq + 1).trim(), Object.class);
        if (append) {
          List<Object> list = new ArrayList<Object>();
          Object old = context.get(path);
          if (old instanceof List) {
            list.addAll((List<?>) old);
          }
          list.addAll((List<?>) value);
          value = list;
        }
        context.put(path, value);
      }
    }
    finally {
      in.close();
    }
  }
}
