// Plain stand-in for the host framework: reads the config's {xor} password format.
package zero.core.security.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class XOREncoder {
  private static final String PREFIX = "{xor}";

  /** @return the text of an {xor}-prefixed base64 value whose bytes were XOR-ed with '_'; other text as it is */
  public static String decode(String value) {
    if (value == null || !value.startsWith(PREFIX)) {
      return value;
    }
    byte[] bytes = Base64.getDecoder().decode(value.substring(PREFIX.length()));
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] ^= '_';
    }
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
